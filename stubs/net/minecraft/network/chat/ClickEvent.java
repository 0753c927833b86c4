// Stand-in for Minecraft's ClickEvent (not the real class).
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action {
        OPEN_URL, SUGGEST_COMMAND
    }
}
