// Stand-in for Minecraft's ClientboundTabListPacket (not the real class).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundTabListPacket(Component header, Component footer) implements Packet<Object> {
    @Override
    public String toString() {
        // This text form is the stub's own, not Minecraft's toString.
        return "tab header: " + header.getString().replace("\n", " | ") + " || footer: " + footer.getString().replace("\n", " | ");
    }
}
