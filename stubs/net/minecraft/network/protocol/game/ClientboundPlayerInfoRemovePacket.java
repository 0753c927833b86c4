// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket (not the real class).
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<Object> {
    @Override
    public String toString() {
        return "player-info remove: " + profileIds;
    }
}
