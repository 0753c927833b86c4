// Stand-in for authlib (not the real library): a player's id, name and texture properties.
package com.mojang.authlib;

import com.mojang.authlib.properties.Property;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, Property> getProperties() {
        return properties;
    }
}
