/*
 * Replaces the players sample in the server's status response with a title, a separator and one
 * line per world taken from the tab list. The replacement is built as a new ServerStatus and
 * written into the server through a reflected field. Nothing happens if that field was not found
 * or the server-list option is off.
 */
package poe.cross_server_chat.tab;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;

import poe.cross_server_chat.Config;

final class ServerListHover {
    /**
     * Resolved once at class load; null when the field is absent, which turns apply into a no-op.
     */
    private static final Field STATUS = statusField();

    private ServerListHover() {}

    static void apply(MinecraftServer server, NetworkTabList tabList) {
        if (server == null || tabList == null || STATUS == null || !Config.serverListEnabled)
            return;
        ServerStatus current = server.m_129928_();
        if (current == null)
            return;
        List<GameProfile> sample = sample(tabList.worldCounts(server));
        ServerStatus.Players oldPlayers = current.f_134901_().orElse(null);
        // Online and max counts come from the existing status and fall back to the server's own
        // values only when that status has no players section.
        int online = oldPlayers == null ? server.m_7416_() : oldPlayers.f_271178_();
        int max = oldPlayers == null ? server.m_7418_() : oldPlayers.f_271503_();
        // All status fields other than the players section are carried over unchanged.
        ServerStatus next = new ServerStatus(current.f_134900_(),
                Optional.of(new ServerStatus.Players(max, online, sample)), current.f_134902_(),
                current.f_134903_(), current.f_242955_(), current.forgeData());
        // An access failure leaves the previous status in place.
        try { STATUS.set(server, next); } catch (IllegalAccessException ignored) {}
    }

    private static List<GameProfile> sample(List<NetworkTabList.WorldCount> worlds) {
        List<GameProfile> sample = new ArrayList<>();
        if (!Config.serverListTitle.isBlank()) { sample.add(profile(color(Config.serverListTitle))); sample.add(profile("---------------")); }
        for (NetworkTabList.WorldCount world : worlds) sample.add(profile(color(format(world))));
        return sample;
    }

    private static String format(NetworkTabList.WorldCount world) {
        if (!world.up())
            return world.name() + ": offline";
        // A non-positive max prints as "?"; with the format "%world% %online%/%max%", world
        // "lobby" with 3 online and max 0 gives "lobby 3/?".
        String max = world.max() > 0 ? Integer.toString(world.max()) : "?";
        return Config.serverListLineFormat
                .replace("%world%", world.name())
                .replace("%online%", Integer.toString(world.online()))
                .replace("%max%", max);
    }

    /**
     * Turns & codes into section-sign codes; null becomes an empty string.
     */
    private static String color(String raw) { return raw == null ? "" : raw.replace('&', '§'); }

    private static GameProfile profile(String name) {
        String safe = name == null ? "" : name;
        // The name is cut to 40 characters after colour conversion, so code pairs count toward the
        // limit. The name-based UUID is then derived from the cut text, so identical lines always
        // get identical ids.
        if (safe.length() > 40) safe = safe.substring(0, 40);
        UUID id = UUID.nameUUIDFromBytes(safe.getBytes(StandardCharsets.UTF_8));
        return new GameProfile(id, safe);
    }

    private static Field statusField() {
        try { Field field = MinecraftServer.class.getDeclaredField("f_129757_"); field.setAccessible(true); return field; }
        catch (ReflectiveOperationException ignored) { return null; }
    }
}
