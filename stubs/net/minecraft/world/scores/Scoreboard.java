// Stand-in for Minecraft's (server) scoreboard (not the real class): objectives and display slots. A
// slot change is sent to every player, as the server's scoreboard does.
package net.minecraft.world.scores;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Scoreboard {
    private final MinecraftServer server;
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Objective[] slots = new Objective[19];

    public Scoreboard(MinecraftServer server) {
        this.server = server;
    }

    public Objective addObjective(String name) {
        return objectives.computeIfAbsent(name, Objective::new);
    }

    /** getDisplayObjective */
    public Objective m_83416_(int slot) {
        return slots[slot];
    }

    /** setDisplayObjective */
    public void m_7136_(int slot, Objective objective) {
        if (slots[slot] == objective) return;
        slots[slot] = objective;
        ClientboundSetDisplayObjectivePacket packet = new ClientboundSetDisplayObjectivePacket(slot, objective);
        for (ServerPlayer player : server.m_6846_().m_11314_()) player.f_8906_.m_9829_(packet);
    }

    /** getObjective */
    public Objective m_83477_(String name) {
        return objectives.get(name);
    }
}
