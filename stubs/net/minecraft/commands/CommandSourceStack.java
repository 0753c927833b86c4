// Stand-in for Minecraft's CommandSourceStack (not the real class). A player's source has permission 4
// when op, else 0; the console's has 4.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final String name;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, Entity entity, String name, int permission) {
        this.server = server;
        this.entity = entity;
        this.name = name;
        this.permission = permission;
    }

    public String getTextName() {
        return name;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored here; in Minecraft, true also relays the message to online
        // operators.
        MinecraftServer.print(who(), "feedback: " + MinecraftServer.readable(message.get()));
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        MinecraftServer.print(who(), "failure: " + MinecraftServer.readable(message));
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permission >= level;
    }

    private String who() {
        return entity instanceof Player player ? player.m_36316_().getName() : "console";
    }
}
