// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (not the real class): decodes the wire
// layout the mod writes by hand.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerInfoUpdatePacket implements Packet<Object> {
    private final EnumSet<Action> actions;
    private final List<Entry> entries = new ArrayList<>();

    public ClientboundPlayerInfoUpdatePacket(FriendlyByteBuf buf) {
        actions = buf.readEnumSet(Action.class);
        int count = buf.readVarInt();
        for (int i = 0; i < count; i++) {
            UUID id = buf.readUUID();
            String name = null;
            int properties = 0;
            Boolean listed = null;
            Component displayName = null;
            for (Action action : actions) {
                switch (action) {
                    case ADD_PLAYER -> {
                        name = buf.readUtf();
                        properties = buf.readVarInt();
                        for (int p = 0; p < properties; p++) {
                            // Here property names, values and signatures are read and dropped,
                            // keeping only their count; Minecraft puts them into the entry's game
                            // profile.
                            buf.readUtf();
                            buf.readUtf();
                            if (buf.readBoolean()) buf.readUtf();
                        }
                    }
                    case UPDATE_LISTED -> listed = buf.readBoolean();
                    case UPDATE_DISPLAY_NAME -> displayName = buf.readNullable(FriendlyByteBuf::readComponent);
                    // Minecraft also decodes INITIALIZE_CHAT, UPDATE_GAME_MODE and UPDATE_LATENCY;
                    // here a packet carrying any of them throws.
                    default -> throw new IllegalStateException("The stand-in does not decode " + action);
                }
            }
            entries.add(new Entry(id, name, properties, listed, displayName));
        }
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("player-info " + actions + ":");
        for (Entry entry : entries) {
            out.append(' ').append(entry.id());
            if (entry.name() != null) out.append(" name=").append(entry.name()).append(" properties=").append(entry.properties());
            if (entry.listed() != null) out.append(" listed=").append(entry.listed());
            if (actions.contains(Action.UPDATE_DISPLAY_NAME)) {
                out.append(" display=").append(entry.displayName() == null ? "none" : "'" + entry.displayName().getString() + "'");
            }
            out.append(';');
        }
        return out.toString();
    }

    public enum Action {
        ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME
    }

    private record Entry(UUID id, String name, int properties, Boolean listed, Component displayName) {
    }
}
