// Stand-in for Minecraft's Entity (not the real class).
package net.minecraft.world.entity;

import java.util.UUID;

public class Entity {
    private final UUID uuid;

    public Entity(UUID uuid) {
        this.uuid = uuid;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }
}
