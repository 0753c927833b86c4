// Stand-in for Minecraft's ServerPlayer (not the real class): a connected player. What reaches it is
// printed as one line, prefixed with its name.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        MinecraftServer.print(m_36316_().getName(), "system: " + MinecraftServer.readable(message));
    }

    /** sendChatMessage */
    public void m_245069_(OutgoingChatMessage message, boolean filtered, ChatType.Bound bound) {
        MinecraftServer.print(m_36316_().getName(), "chat: " + MinecraftServer.readable(bound.decorate(message.message().shown())));
    }
}
