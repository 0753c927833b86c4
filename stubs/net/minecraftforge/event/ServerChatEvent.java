// Stand-in for Forge's ServerChatEvent (not the real class): cancelable; when not cancelled the
// server shows the vanilla line.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class ServerChatEvent extends Event {
    private final ServerPlayer player;
    private final String rawText;

    public ServerChatEvent(ServerPlayer player, String rawText) {
        this.player = player;
        this.rawText = rawText;
    }

    public String getRawText() {
        return rawText;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
