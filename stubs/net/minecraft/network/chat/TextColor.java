// Stand-in for Minecraft's TextColor (not the real class).
package net.minecraft.network.chat;

public record TextColor(int rgb) {
    /** fromRgb */
    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }
}
