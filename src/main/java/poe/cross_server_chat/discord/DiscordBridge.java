package poe.cross_server_chat.discord;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import poe.cross_server_chat.Config;
import poe.cross_server_chat.Cross_server_chat;
import poe.cross_server_chat.RankConfig;
import poe.cross_server_chat.ServerIdentity;
import poe.cross_server_chat.chat.ChatBroadcast;
import poe.cross_server_chat.chat.ChatFormatter;
import poe.cross_server_chat.chat.DiscordChatFormat;
import poe.cross_server_chat.command.CommandSigner;
import poe.cross_server_chat.command.NetworkedCommands;
import poe.cross_server_chat.tab.NetworkTabList;
import poe.cross_server_chat.tab.TabText;

/**
 * Links this server's chat, join/leave lines and protocol messages with Discord. start() builds
 * the state and stop() tears it down; reload() runs one after the other.
 */
public class DiscordBridge {

    // Bridged messages are [<server>] <content>. The server segment runs up to
    // the first ']'; [\s\S] lets the content span multiple lines.
    private static final Pattern SERVER_PREFIX = Pattern.compile("^\\[([^\\]]+)]\\s([\\s\\S]+)$");

    private final WebhookClient webhookClient = new WebhookClient();
    private final DiscordMentionDirectory mentions = new DiscordMentionDirectory();
    /**
     * Guards only the client field. The other shared fields are volatile or are set once before
     * start.
     */
    private final Object lock = new Object();

    private NetworkedCommands commands;
    private NetworkTabList tabList;
    private volatile MinecraftServer server;
    private final AtomicBoolean stopping = new AtomicBoolean();

    /** The channel we send chat and system (join/leave) messages to. */
    private volatile String listenChannel = "";
    /** The channel we exchange protocol messages (commands, tab payloads) on. */
    private volatile String protocolChannel = "";
    private DiscordClient client;
    private volatile String botUserId = "";

    public void setCommands(NetworkedCommands commands) {
        this.commands = commands;
    }

    public void setTabList(NetworkTabList tabList) {
        this.tabList = tabList;
    }

    /** Asks the Discord poller for an immediate query. */
    public void requestPoll() {
        DiscordClient discordClient = currentClient();
        if (discordClient != null) {
            discordClient.pollNow();
        }
    }

    public void publishNetworkedCommand(String command) {
        // Networked commands go to the protocol channel. Use a timed auto-delete
        // when command messages are hidden.
        sendAsBot(protocolChannel, CommandSigner.pack(Config.serverName, command),
                Config.hideCommandMessages ? CommandSigner.DISCORD_HIDE_MS : 0L);
    }

    public void start(MinecraftServer minecraftServer) {
        this.server = minecraftServer;
        this.stopping.set(false);
        if (!Config.hasBotToken()) {
            Cross_server_chat.LOGGER.warn("Discord bot token is empty. Cross-server receive and Discord-to-Minecraft are disabled.");
            return;
        }

        ServerIdentity.init(Config.serverName, minecraftServer.m_7010_());

        // Resolve the channel that carries normal chat and system messages. The
        // channel comes from config, but when a webhook is configured the
        // webhook's channel takes precedence.
        String resolvedChannel = resolveListenChannel();
        // channelIdLong yields 0 for anything that is not an unsigned number, so a non-numeric ID
        // or "0" is rejected here and nothing connects.
        if (resolvedChannel == null || resolvedChannel.isEmpty() || channelIdLong(resolvedChannel) == 0L) {
            Cross_server_chat.LOGGER.warn("Discord channel ID is missing or invalid. Set channelId (same on every server) or a webhook for that channel.");
            return;
        }
        this.listenChannel = resolvedChannel;
        // Protocol messages use a separate channel when configured and fall back
        // to the chat channel otherwise.
        this.protocolChannel = resolveProtocolChannel(resolvedChannel);

        if (sameChannel(resolvedChannel, protocolChannel)) {
            Cross_server_chat.LOGGER.info(
                    "Cross-server chat name is '{}'; listening on Discord channel {}.",
                    Config.serverName, resolvedChannel);
        } else {
            Cross_server_chat.LOGGER.info(
                    "Cross-server chat name is '{}'; chat channel {}, protocol channel {}.",
                    Config.serverName, resolvedChannel, protocolChannel);
        }

        DiscordClient newClient = new DiscordClient(
                Config.botToken,
                resolvedChannel,
                protocolChannel,
                this::onReady,
                this::onMessage);
        // The swap is under the lock so currentClient() sees either the old client or the new one.
        // start() runs outside the lock so connecting never holds it.
        synchronized (lock) {
            client = newClient;
        }
        newClient.start();
    }

    /**
     * The channel to read and send normal chat/system messages on. Uses the
     * configured {@code channelId}, unless a webhook is configured whose channel
     * resolves to a different one: then the webhook's channel wins and a warning
     * is logged.
     */
    private String resolveListenChannel() {
        String configured = Config.channelId;
        if (!Config.hasWebhook()) {
            return configured;
        }
        String webhookChannel = WebhookClient.resolveChannelId(Config.webhookUrl);
        if (webhookChannel == null || webhookChannel.isBlank()) {
            return configured;
        }
        if (configured.isEmpty()) {
            return webhookChannel;
        }
        // sameChannel compares numerically, so " 0123" and "123" count as the same channel and do
        // not trigger this warning.
        if (!sameChannel(configured, webhookChannel)) {
            Cross_server_chat.LOGGER.warn(
                    "channelId {} is not the webhook's channel {}. This server will read the webhook channel so it can see the other worlds.",
                    configured, webhookChannel);
            return webhookChannel;
        }
        return configured;
    }

    /** The protocol channel, or the chat channel when none (or a bad ID) is configured. */
    private String resolveProtocolChannel(String chatChannel) {
        String configured = Config.protocolChannelId;
        // A blank or unparsable protocol ID silently shares the chat channel, and onMessage then
        // sets both channel flags for every message.
        if (configured == null || configured.isBlank() || channelIdLong(configured) == 0L) {
            return chatChannel;
        }
        return configured.trim();
    }

    /**
     * Any failure, including a null id (trim throws before parsing), maps to 0. parseUnsignedLong
     * accepts values up to 2^64-1.
     */
    private static long channelIdLong(String id) {
        try {
            return Long.parseUnsignedLong(id.trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * The server is cleared before the client stops, so broadcasts already queued find it null and
     * drop their message.
     */
    public void stop() {
        stopping.set(true);
        server = null;
        DiscordClient toStop;
        synchronized (lock) {
            toStop = client;
            client = null;
        }
        // Drop the cached bot id; it is set again on the next READY.
        botUserId = "";
        if (toStop != null) {
            toStop.stop();
        }
    }

    public void reload() {
        // Captured before stop() clears the field. If start() never ran, reload does nothing.
        MinecraftServer current = server;
        stop();
        if (current != null) {
            start(current);
        }
    }

    public void publishPlayerChat(ServerPlayer player, String message) {
        String display = RankConfig.discordName(player.m_36316_().getName());
        String body = mentions.replaceMentions(message);
        String content = ChatFormatter.discordChatBody(Config.serverName, body);
        // The webhook path does not depend on the bot connection. Without a webhook, messages sent
        // before READY are dropped.
        if (Config.hasWebhook()) {
            webhookClient.send(Config.webhookUrl, display, player.m_20148_(), content);
            return;
        }
        sendAsBot(RankConfig.stripCodes(ChatFormatter.playerChatPlain(Config.serverName, player.m_36316_().getName(), "")) + body);
    }

    public void publishJoin(ServerPlayer player) {
        publishSystem(player, ChatFormatter.joinPlain(Config.serverName, player.m_36316_().getName()));
    }

    public void publishLeave(ServerPlayer player) {
        publishSystem(player, ChatFormatter.leavePlain(Config.serverName, player.m_36316_().getName()));
    }

    private void publishSystem(ServerPlayer player, String plainMessage) {
        String content = ChatFormatter.discordSystemBody(RankConfig.stripCodes(plainMessage));
        if (Config.hasWebhook()) {
            webhookClient.send(Config.webhookUrl,
                    RankConfig.discordName(player.m_36316_().getName()), player.m_20148_(), content);
            return;
        }
        sendAsBot(content);
    }

    /** Sends a chat/system message to the listen channel. */
    private void sendAsBot(String content) {
        sendAsBot(listenChannel, content, 0L);
    }

    /**
     * deleteAfterMs is 0 for chat and system lines. The networked-command path passes
     * CommandSigner.DISCORD_HIDE_MS (20 s) when command messages are hidden.
     */
    private void sendAsBot(String targetChannelId, String content, long deleteAfterMs) {
        DiscordClient discordClient = currentClient();
        if (discordClient != null && discordClient.isReady()) {
            discordClient.sendText(targetChannelId, content, deleteAfterMs);
            return;
        }

        if (Config.hasBotToken()) {
            Cross_server_chat.LOGGER.debug("Discord bot is not connected; dropped outbound message.");
        }
    }

    /**
     * Publishes or updates this server's network tab payload on the protocol
     * channel.
     */
    public void publishTabList(String content) {
        DiscordClient discordClient = currentClient();
        if (discordClient != null && discordClient.isReady()) {
            discordClient.upsertText(protocolChannel, content);
        }
    }

    // --- Discord -> server ---------------------------------------------------

    private void onReady(String botUserId) {
        // A null or empty id keeps the previous value. stop() clears it, so fromThisBot cannot
        // match until the next READY.
        if (botUserId != null && !botUserId.isEmpty()) {
            this.botUserId = botUserId;
        }
        // Publish the tab-list payload right away once connected.
        if (tabList != null) {
            tabList.requestPublish();
        }
    }

    private void onMessage(DiscordClient.InboundMessage message) {
        // Chat/system (join/leave) messages arrive on the chat channel; protocol
        // messages (commands, tab payloads) on the protocol channel.
        // Anything from an unrelated channel is not ours.
        boolean chatChannel = sameChannel(listenChannel, message.channelId());
        boolean protocolChannelMsg = sameChannel(protocolChannel, message.channelId());
        if (!chatChannel && !protocolChannelMsg) {
            return;
        }
        // Relays may carry the bridged line in the content or in an embed description.
        String content = firstPrefixed(message.content(), message.embedDescription());
        // An embed author name, when present, stands in for the message author.
        String authorName = message.authorName();
        boolean fromEmbedAuthor = false;
        if (message.embedAuthorName() != null && !message.embedAuthorName().isBlank()) {
            authorName = message.embedAuthorName();
            fromEmbedAuthor = true;
        }

        // Fall back to the embed description when there is no text content.
        if ((content == null || content.isBlank()) && message.embedDescription() != null) {
            content = message.embedDescription();
        }
        boolean hasAttachments = message.attachmentUrls() != null && !message.attachmentUrls().isEmpty();
        if (content == null || content.isBlank()) {
            if (!hasAttachments) {
                // No text and no attachments. If it came from a human on the chat
                // channel, the bot probably cannot read message content.
                if (Config.allowDiscordChat && !message.bot() && !message.webhook() && chatChannel) {
                    Cross_server_chat.LOGGER.warn(
                            "Ignored a Discord message with no text. Enable Message Content Intent and give the bot Read Message History.");
                }
                return;
            }
            // An attachment-only message goes on with an empty body. The tab and command checks
            // below then fail, and the URLs are appended later.
            content = "";
        }
        String payloadContent = content;
        // The payload may sit in the embed description while the content holds something else.
        if (!NetworkTabList.isPayload(payloadContent) && NetworkTabList.isPayload(message.embedDescription())) {
            payloadContent = message.embedDescription();
        }
        // Tab payloads are accepted on either channel and from any sender, then consumed.
        if (NetworkTabList.isPayload(payloadContent)) {
            if (tabList != null) {
                tabList.applyRemote(payloadContent);
            }
            return;
        }

        boolean webhook = message.webhook();
        boolean fromThisBot = message.fromThisBot(botUserId);

        // Signed command envelopes are only executed when posted by this bot
        // account directly, never through a webhook.
        if (CommandSigner.isCommandPayload(content)) {
            if (!fromThisBot || webhook) return;
            handleNetworkedCommand(content);
            return;
        }

        // From here on we only want normal bridge messages, which live on the chat channel.
        if (!chatChannel) return;

        // Drop echoes of this server's own messages, identified by the id footer.
        if (ServerIdentity.isThisServer(message.embedFooter())) {
            return;
        }

        // Bot and webhook output that is not in the bridged shape is dropped. The one exception is
        // webhook output when Discord chat is allowed, which goes on as a user message.
        if (webhook || fromThisBot || message.bot()) {
            // Bot/webhook output is relayed only in the server-prefixed chat shape.
            if (looksBridged(content)) {
                handleBridgedMinecraft(authorName, content, webhook || fromEmbedAuthor, message.embedFooter());
                return;
            }
            if (!webhook || !Config.allowDiscordChat) {
                return; // ignore other bots; still allow webhook-sent user messages below
            }
        }

        // Discord system notices are not chat.
        if (message.system()) {
            return;
        }

        // Plain Discord user message.
        if (!Config.allowDiscordChat) {
            return;
        }

        // Teach the mention resolver the author's and mentioned users' names.
        rememberMentions(message);

        // Append attachment URLs so images/files still reach Minecraft.
        String body = DiscordChatFormat.joinAttachmentUrls(content, message.attachmentUrls());

        String sanitized = DiscordChatFormat.sanitizeBody(body);
        if (sanitized.isEmpty()) {
            return;
        }

        // The author is inserted last, so it overrides a mentioned-user entry with the same id.
        Map<String, String> resolvedMentions = new LinkedHashMap<>();
        if (message.mentionedUsers() != null) {
            resolvedMentions.putAll(message.mentionedUsers());
        }
        if (message.authorId() != null && !message.authorId().isBlank()) {
            resolvedMentions.put(message.authorId(), message.displayName());
        }
        broadcastInGame(DiscordChatFormat.userMessage(message.displayName(), sanitized, resolvedMentions));
    }

    private void rememberMentions(DiscordClient.InboundMessage message) {
        mentions.remember(message.authorId(), message.displayName(), message.authorName(),
                message.globalName(), message.nickname());
        if (message.mentionedUsers() == null) return;
        message.mentionedUsers().forEach(mentions::remember);
    }

    /**
     * Executes a signed network command received from Discord on the server
     * thread.
     */
    private void handleNetworkedCommand(String content) {
        CommandSigner.Parsed parsed = CommandSigner.unpack(content);
        if (parsed == null || commands == null) return;
        // A local copy keeps a concurrent stop() from nulling the server between the check and
        // execute().
        MinecraftServer server = this.server;
        if (server == null) return;
        server.execute(() -> commands.executeRemote(server, parsed.sourceServer(), parsed.command()));
    }

    /** Relays a line produced by a remote server. */
    private void handleBridgedMinecraft(String authorName, String content, boolean webhookAuthor, String footer) {
        // A leading U+2063 marks a system line (e.g. join/leave).
        boolean systemLine = !content.isEmpty() && content.charAt(0) == ChatFormatter.SYSTEM_MARKER;
        String canonical = systemLine ? content.substring(1) : content;
        Matcher prefix = SERVER_PREFIX.matcher(canonical);
        if (!prefix.matches()) return;
        String remoteServer = prefix.group(1);
        String rawBody = prefix.group(2);

        // Without a server id footer, a line carrying our own server name is
        // treated as our own echo.
        boolean hasServerId = ServerIdentity.parseFooter(footer) != null;
        if (!hasServerId && remoteServer.equalsIgnoreCase(Config.serverName)) {
            return;
        }

        // System lines and join/leave lines are broadcast as plain text; the rest is player chat.
        if (systemLine || isJoinOrLeave(rawBody, authorName)) {
            broadcastInGame(TabText.parse("[" + remoteServer + "] " + rawBody));
        } else {
            // Webhook or embed-author lines take the name from the author, for example "[VIP]
            // Steve" gives "Steve". Bot lines parse it from the body.
            String playerName = webhookAuthor ? rankLookupName(authorName) : nameFromChat(rawBody);
            MinecraftServer minecraftServer = this.server;
            if (minecraftServer != null) {
                // Look the player up and send the chat on the server thread.
                minecraftServer.execute(() -> {
                    // Runs on the server thread. The uuid is null when the tab list is absent or
                    // the name is unknown.
                    UUID uuid = tabList == null ? null : tabList.uuidOf(playerName);
                    if (uuid != null && tabList != null) tabList.rememberSkin(playerName, uuid);
                    ChatBroadcast.playerChat(minecraftServer, uuid, remoteServer,
                            webhookAuthor ? authorName + ": " + rawBody : rawBody);
                });
            }
        }

        Cross_server_chat.LOGGER.info("Received cross-server chat from [{}]", remoteServer);
    }

    /**
     * Plain content first, then the embed description: a webhook relay may
     * carry its payload in either.
     */
    private static String firstPrefixed(String content, String embedDescription) {
        if (looksBridged(content)) return content;
        if (looksBridged(embedDescription)) return embedDescription;
        return content;
    }

    /**
     * Whether a message is a bridged line ({@code [name] body}, possibly
     * wearing the system marker).
     */
    private static boolean looksBridged(String text) {
        if (text == null || text.isBlank()) return false;
        String canonical = text.charAt(0) == ChatFormatter.SYSTEM_MARKER ? text.substring(1) : text;
        return SERVER_PREFIX.matcher(canonical).matches();
    }

    /**
     * Whether the body ends with "joined"/"left" and, when an author name is
     * known, starts with that name.
     */
    private static boolean isJoinOrLeave(String body, String authorName) {
        String lower = body.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(" joined") && !lower.endsWith(" left")) return false;
        // Case-insensitive prefix check: body "steve joined" with author "Steve" matches. An
        // author name longer than the body never matches.
        return authorName == null || body.regionMatches(true, 0, authorName, 0, authorName.length());
    }

    /** Player name of a bridged chat line ({@code rank player: body}). */
    private static String nameFromChat(String body) {
        if (body == null || body.isBlank()) return "";
        // "VIP Steve: hello" gives "Steve". A body without ": ", or one that starts with it,
        // yields the whole stripped body.
        int colon = body.lastIndexOf(": ");
        if (colon <= 0) return body.strip();
        String head = body.substring(0, colon).strip();
        int space = head.lastIndexOf(' ');
        return space >= 0 ? head.substring(space + 1) : head;
    }

    /** Player name from an author name, dropping a leading bracketed rank. */
    private static String rankLookupName(String authorName) {
        if (authorName == null || authorName.isBlank()) return "";
        // "[VIP] Steve" gives "Steve". When nothing follows the last ']', as in "[VIP]", the input
        // comes back unchanged.
        int rankEnd = authorName.lastIndexOf(']');
        if (rankEnd < 0 || rankEnd + 1 >= authorName.length()) return authorName;
        String rest = authorName.substring(rankEnd + 1).strip();
        return rest.isEmpty() ? authorName : rest;
    }

    private void broadcastInGame(String legacyMessage) {
        broadcastInGame(TabText.parse(legacyMessage));
    }

    private void broadcastInGame(Component message) {
        MinecraftServer server = this.server;
        if (server == null) {
            return;
        }

        // Resolve the server at execution time so a stop/reload between enqueue
        // and execution never touches a stale instance.
        server.execute(() -> {
            MinecraftServer current = this.server;
            if (current == null) {
                return;
            }
            current.m_6846_().m_240416_(message, false);
        });
    }

    private static boolean sameChannel(String left, String right) {
        if (left == null || right == null) return false;
        String a = left.trim();
        String b = right.trim();
        // The exact match runs first, so non-numeric IDs can still compare equal as strings.
        if (a.equals(b)) return true;
        try {
            return Long.parseUnsignedLong(a) == Long.parseUnsignedLong(b);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private DiscordClient currentClient() {
        synchronized (lock) {
            return client;
        }
    }
}
