/*
 * Forge event handlers that send local chat, logins and logouts both to in-game chat and to the
 * Discord bridge given to the constructor. Chat runs at lowest priority so earlier handlers can
 * cancel it first. Chat that survives is sanitized, vanilla delivery is cancelled, and the text
 * goes to ChatBroadcast and then to Discord. Join and leave notices are each gated by their own
 * Config flag.
 */
package poe.cross_server_chat.chat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import poe.cross_server_chat.Config;
import poe.cross_server_chat.RankConfig;
import poe.cross_server_chat.discord.DiscordBridge;
import poe.cross_server_chat.tab.TabText;

public class ChatEvents {

    private final DiscordBridge discord;

    public ChatEvents(DiscordBridge discord) {
        this.discord = discord;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onChat(ServerChatEvent event) {
        // Messages cancelled by another handler reach neither in-game chat nor Discord.
        if (event.isCanceled()) return;

        String message = ChatFormatter.sanitize(event.getRawText());
        // A message that sanitizes to nothing, such as only color codes or spaces, returns before
        // cancelling, so the event is left for vanilla handling.
        if (message.isEmpty()) return;

        ServerPlayer player = event.getPlayer();
        // Vanilla delivery is replaced by our own broadcast
        event.setCanceled(true);
        ChatBroadcast.playerChat(player, message);
        discord.publishPlayerChat(player, message);
    }

    @SubscribeEvent
    public void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!Config.broadcastJoin || !(event.getEntity() instanceof ServerPlayer player)) return;
        String line = "[" + Config.serverName + "] " + RankConfig.prefixOf(player) + player.m_36316_().getName() + " joined";
        ChatBroadcast.system(player.f_8924_, TabText.parse(line));
        discord.publishJoin(player);
    }

    @SubscribeEvent
    public void onLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!Config.broadcastLeave || !(event.getEntity() instanceof ServerPlayer player)) return;
        // The server reference is needed only for the in-game notice; Discord is notified even
        // when it is null.
        if (player.f_8924_ != null) {
            String line = "[" + Config.serverName + "] " + RankConfig.prefixOf(player) + player.m_36316_().getName() + " left";
            ChatBroadcast.system(player.f_8924_, TabText.parse(line));
        }
        discord.publishLeave(player);
    }
}
