// Stand-in for Mine and Slash (not the real mod): each player's unit data in memory.
package com.robertx22.mine_and_slash.uncommon.datasaving;

import com.robertx22.mine_and_slash.capability.entity.EntityData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

public final class Load {
    private static final Map<UUID, EntityData> UNITS = new ConcurrentHashMap<>();

    private Load() {
    }

    public static EntityData Unit(Entity entity) {
        return UNITS.computeIfAbsent(entity.m_20148_(), id -> new EntityData());
    }
}
