// Stand-in for Minecraft's Objective (not the real class).
package net.minecraft.world.scores;

public record Objective(String name) {
    /** getName */
    public String m_83320_() {
        return name;
    }
}
