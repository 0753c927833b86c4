/*
 * Keeps placeholder tab-list entries for players on other servers, so local clients see their
 * names and profile properties without those players being here. remember and forget maintain a
 * bounded cache of remote names plus their property lists. sync merges the live remote list with
 * that cache and compares the result with the set it injected last round. It then sends add
 * packets for new entries and remove packets for entries no longer wanted to every player in the
 * server's list. sendTo does the same adding for one player without touching that set, and clear
 * withdraws all injected entries; players online locally are skipped in every case.
 */
package poe.cross_server_chat.tab;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class RemoteSkinSync {
    private static final int REMEMBER_CAP = 128;
    /**
     * UUIDs whose add packet went to all players through sync and have not been withdrawn since;
     * sendTo never changes this set.
     */
    private final Set<UUID> injected = new HashSet<>();
    // Access-ordered; the least recently used entry and its textures are dropped past REMEMBER_CAP.
    private final Map<UUID, NetworkTabList.RemotePlayer> remembered = new LinkedHashMap<>(16, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, NetworkTabList.RemotePlayer> eldest) {
            // Dropping the texture entry together with the evicted player keeps both maps bounded;
            // the 129th distinct UUID evicts the least recently used one.
            if (size() > REMEMBER_CAP) { textures.remove(eldest.getKey()); return true; }
            return false;
        }
    };
    /**
     * Holds only non-empty property lists; a missing key makes addPacket write zero properties for
     * that player.
     */
    private final Map<UUID, List<Property>> textures = new LinkedHashMap<>();

    void remember(ServerPlayer player) {
        if (player == null) return;
        GameProfile profile = player.m_36316_();
        remember(profile.getName(), player.m_20148_(), List.copyOf(profile.getProperties().values()));
    }

    void remember(String name, UUID uuid) {
        // Passing an empty list makes the three-argument remember delete any properties stored
        // earlier for this UUID.
        remember(name, uuid, List.of());
    }

    private void remember(String name, UUID uuid, List<Property> props) {
        // validName limits names to non-blank strings of at most 16 characters, the same limit
        // addPacket writes with.
        if (uuid == null || !validName(name)) return;
        // put counts as an access on this access-ordered map, so remembering a player again moves
        // it to the most recently used end.
        remembered.put(uuid, new NetworkTabList.RemotePlayer(name, uuid));
        if (props != null && !props.isEmpty()) textures.put(uuid, props); else textures.remove(uuid);
    }

    void forget(UUID uuid) {
        if (uuid != null) { remembered.remove(uuid); textures.remove(uuid); }
    }

    UUID uuidOf(String name) {
        if (name == null || name.isBlank()) return null;
        // Linear, case-insensitive scan that returns the first match, or null when nothing
        // matches; iterating values() does not reorder the map.
        for (NetworkTabList.RemotePlayer player : remembered.values())
            if (name.equalsIgnoreCase(player.name())) return player.uuid();
        return null;
    }

    void sendTo(ServerPlayer player, List<NetworkTabList.RemotePlayer> remotes) {
        // Passing null for wanted makes append include entries that are already injected, so a
        // newly joined player receives every valid remote.
        List<NetworkTabList.RemotePlayer> add = collect(remotes, localIds(player.f_8924_), null);
        if (!add.isEmpty()) player.f_8906_.m_9829_(addPacket(add));
    }

    void sync(MinecraftServer server, List<NetworkTabList.RemotePlayer> remotes) {
        Set<UUID> local = localIds(server);
        Set<UUID> wanted = new HashSet<>();
        List<NetworkTabList.RemotePlayer> add = collect(remotes, local, wanted);
        List<UUID> remove = new ArrayList<>();
        // Ids that just became local are kept out of the remove packet, because that UUID now
        // belongs to the real player's own entry.
        for (UUID id : injected)
            if (!wanted.contains(id) && !local.contains(id)) remove.add(id);
        // The injected set becomes exactly this round's wanted set, which is what the next sync
        // compares against.
        injected.clear(); injected.addAll(wanted);
        if (!add.isEmpty()) {
            ClientboundPlayerInfoUpdatePacket packet = addPacket(add);
            for (ServerPlayer player : server.m_6846_().m_11314_()) player.f_8906_.m_9829_(packet);
        }
        if (!remove.isEmpty()) {
            ClientboundPlayerInfoRemovePacket packet = new ClientboundPlayerInfoRemovePacket(remove);
            for (ServerPlayer player : server.m_6846_().m_11314_()) player.f_8906_.m_9829_(packet);
        }
    }

    void clear(MinecraftServer server) {
        if (injected.isEmpty()) return;
        // The ids are copied before injected is cleared, so the packet does not hold a list that
        // the clear would empty.
        ClientboundPlayerInfoRemovePacket packet = new ClientboundPlayerInfoRemovePacket(new ArrayList<>(injected));
        injected.clear();
        for (ServerPlayer player : server.m_6846_().m_11314_()) player.f_8906_.m_9829_(packet);
    }

    private List<NetworkTabList.RemotePlayer> collect(List<NetworkTabList.RemotePlayer> remotes, Set<UUID> local, Set<UUID> wanted) {
        List<NetworkTabList.RemotePlayer> add = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        // Live remotes come first, so a remembered entry with the same UUID is used only if no
        // valid live one was taken.
        append(add, seen, remotes, local, wanted);
        append(add, seen, remembered.values(), local, wanted);
        return add;
    }

    private void append(List<NetworkTabList.RemotePlayer> add, Set<UUID> seen, Iterable<NetworkTabList.RemotePlayer> players, Set<UUID> local, Set<UUID> wanted) {
        for (NetworkTabList.RemotePlayer player : players) {
            // seen.add is tested last, so a live entry rejected for a bad name does not block a
            // valid remembered entry with the same UUID.
            if (player.uuid() == null || local.contains(player.uuid()) || !validName(player.name()) || !seen.add(player.uuid())) continue;
            if (wanted != null) wanted.add(player.uuid());
            // During sync, already injected ids still count as wanted, which prevents their
            // removal, but they are not sent again.
            if (wanted != null && injected.contains(player.uuid())) continue;
            add.add(player);
        }
    }

    private static Set<UUID> localIds(MinecraftServer server) {
        Set<UUID> ids = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) ids.add(player.m_20148_());
        return ids;
    }

    private static boolean validName(String name) { return name != null && !name.isBlank() && name.length() <= 16; }

    /**
     * Writes raw bytes for the packet's buffer constructor: the action set, the entry count, then
     * for each entry its UUID, its name, its properties (name, value, optional signature) and a
     * listed flag.
     */
    private ClientboundPlayerInfoUpdatePacket addPacket(List<NetworkTabList.RemotePlayer> players) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions =
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER, ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED);
        buf.m_245616_(actions, ClientboundPlayerInfoUpdatePacket.Action.class);
        buf.m_130130_(players.size());
        for (NetworkTabList.RemotePlayer player : players) {
            buf.m_130077_(player.uuid());
            buf.m_130072_(player.name(), 16);
            List<Property> props = textures.getOrDefault(player.uuid(), List.of());
            buf.m_130130_(props.size());
            for (Property property : props) {
                buf.m_130070_(property.getName());
                buf.m_130070_(property.getValue());
                if (property.getSignature() != null) { buf.writeBoolean(true); buf.m_130070_(property.getSignature()); }
                else buf.writeBoolean(false);
            }
            // UPDATE_LISTED value: the entry is not listed
            buf.writeBoolean(false);
        }
        // Decoding must start at the first written byte.
        buf.readerIndex(0);
        return new ClientboundPlayerInfoUpdatePacket(buf);
    }
}
