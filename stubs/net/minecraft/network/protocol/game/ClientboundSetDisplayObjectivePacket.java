// Stand-in for Minecraft's ClientboundSetDisplayObjectivePacket (not the real class). Slot 0 is the
// player list.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.Objective;

public record ClientboundSetDisplayObjectivePacket(int slot, Objective objective) implements Packet<Object> {
    @Override
    public String toString() {
        return "display-objective slot " + slot + ": " + (objective == null ? "none" : objective.m_83320_());
    }
}
