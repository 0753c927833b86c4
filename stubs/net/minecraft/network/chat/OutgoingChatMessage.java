// Stand-in for Minecraft's OutgoingChatMessage (not the real class).
package net.minecraft.network.chat;

public record OutgoingChatMessage(PlayerChatMessage message) {
    /** create */
    public static OutgoingChatMessage m_247282_(PlayerChatMessage message) {
        return new OutgoingChatMessage(message);
    }
}
