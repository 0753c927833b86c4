/*
 * Turns chat text into player-attributed or system messages for everyone on this server. Local
 * chat comes in through the player overload, which builds a rank-prefixed head, styles it, and
 * keeps the typed text apart. Relayed chat comes in through the UUID overload and send, which
 * parse the whole text as markup. When no sender is given, send shows it as a system line tagged
 * with the source server instead. Both paths end in deliver, which uses the server's own routing
 * when the sender is online here and otherwise sends to each player one by one.
 */
package poe.cross_server_chat.chat;

import java.util.UUID;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import poe.cross_server_chat.Config;
import poe.cross_server_chat.RankConfig;
import poe.cross_server_chat.tab.TabText;

public final class ChatBroadcast {

    private ChatBroadcast() {
    }

    public static void playerChat(ServerPlayer player, String message) {
        if (player == null) return;
        // For a player named Alex typing "hi", line becomes the rank prefix plus "Alex: hi". The
        // head may hold markup, which only the display version parses.
        String head = RankConfig.prefixOf(player) + player.m_36316_().getName() + ": ";
        String line = head + message;
        // The rank prefix is markup, the typed text is shown literally
        Component display = Component.m_237119_()
            .m_7220_(TabText.parse(head))
            .m_7220_(Component.m_237113_(message == null ? "" : message));
        // The plain line and the styled display travel together. The source is this server's
        // configured name, which deliver parses into the chat decoration.
        deliver(player.f_8924_, player.m_20148_(), Config.serverName, line, display);
    }

    /**
     * Unlike the local overload, the relayed message is parsed as markup in full, so any
     * formatting it carries is applied.
     */
    public static void playerChat(MinecraftServer server, UUID sender, String sourceServer, String message) {
        send(server, sender, sourceServer, message);
    }

    public static void system(MinecraftServer server, Component message) {
        if (server == null || message == null) return;
        server.m_6846_().m_240416_(message, false);
    }

    private static void send(
        MinecraftServer server,
        UUID sender,
        String sourceServer,
        String message
    ) {
        // Null or all-whitespace relays are dropped silently.
        if (server == null || message == null || message.isBlank()) return;

        Component display = TabText.parse(message);
        // Without a sender the line is shown as a plain system message
        if (sender == null) {
            // The source name is concatenated as-is, so a null sourceServer prints as "[null]"
            // here, unlike in deliver.
            system(server, TabText.parse("[" + sourceServer + "] " + message));
            return;
        }
        deliver(server, sender, sourceServer, message, display);
    }

    private static void deliver(
        MinecraftServer server,
        UUID sender,
        String sourceServer,
        String message,
        Component display
    ) {
        // Any null argument stops delivery without raising an error.
        if (server == null || sender == null || message == null || display == null) return;

        // A null source falls back to Config.serverName before being parsed as markup for the chat
        // decoration.
        ChatType.Bound bound = ChatType.m_240968_(
            ChatType.f_237006_,
            server.m_206579_(),
            TabText.parse(sourceServer == null ? Config.serverName : sourceServer)
        );
        PlayerChatMessage chatMessage = PlayerChatMessage.m_247615_(sender, message).m_241956_(display);
        // The sender UUID is looked up among this server's players, and the result picks one of
        // the two delivery routes below.
        ServerPlayer local = server.m_6846_().m_11259_(sender);
        if (local != null) {
            server.m_6846_().m_243049_(chatMessage, local, bound);
        } else {
            // Sender is not on this server, so deliver to each player directly
            OutgoingChatMessage outgoing = OutgoingChatMessage.m_247282_(chatMessage);
            for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
                viewer.m_245069_(outgoing, false, bound);
            }
        }
    }
}
