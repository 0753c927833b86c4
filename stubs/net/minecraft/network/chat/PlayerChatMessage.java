// Stand-in for Minecraft's PlayerChatMessage (not the real class): no signatures.
package net.minecraft.network.chat;

import java.util.UUID;

public record PlayerChatMessage(UUID sender, String text, Component unsignedContent) {
    /** unsigned */
    public static PlayerChatMessage m_247615_(UUID sender, String text) {
        return new PlayerChatMessage(sender, text, null);
    }

    /** withUnsignedContent */
    public PlayerChatMessage m_241956_(Component content) {
        return new PlayerChatMessage(sender, text, content);
    }

    /** What is shown: the unsigned content when set, else the text. */
    public Component shown() {
        return unsignedContent != null ? unsignedContent : Component.m_237113_(text);
    }
}
