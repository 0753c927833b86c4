// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real class): prints each packet in a
// readable line for its player.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        MinecraftServer.print(player.m_36316_().getName(), packet.toString());
    }
}
