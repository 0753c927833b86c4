// Stand-in for Minecraft's PlayerList (not the real class): the players and ops of the stand-in
// server.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public void add(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public void op(UUID id) {
        ops.add(id);
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayer */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    /** isOp */
    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    /** broadcastSystemMessage */
    public void m_240416_(Component message, boolean overlay) {
        // The overlay flag is ignored and nothing reaches the console here, unlike the real list,
        // which logs the message and shows overlay text above the hotbar.
        for (ServerPlayer player : players) player.m_213846_(message);
    }

    /** broadcastChatMessage */
    public void m_243049_(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound bound) {
        OutgoingChatMessage outgoing = OutgoingChatMessage.m_247282_(message);
        for (ServerPlayer player : players) player.m_245069_(outgoing, false, bound);
    }
}
