/*
 * Connects the program to Discord over the REST API. Outbound text is posted from worker threads.
 * Inbound messages are pulled by polling the chat channel every two seconds, and the protocol
 * channel too when it differs; they are parsed and handed to the onMessage callback oldest first.
 * One roster message, whose id is also kept in a file, is edited in place or reposted, and stale
 * roster and command messages are deleted. A gateway websocket path (hello, identify or resume,
 * heartbeat, backoff reconnect) feeds MESSAGE_CREATE events into the same accept path, but every
 * gateway entry point returns while gatewayEnabled is false. The single scheduler thread only
 * times work and hands it to the worker pool, and stopping, seenIds and the atomic flags are the
 * state those threads share.
 */
package poe.cross_server_chat.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import poe.cross_server_chat.Config;
import poe.cross_server_chat.Cross_server_chat;
import poe.cross_server_chat.ModPaths;
import poe.cross_server_chat.chat.DiscordChatFormat;
import poe.cross_server_chat.command.CommandSigner;
import poe.cross_server_chat.tab.NetworkTabList;

/**
 * Built with the bot token, the channel ids and two callbacks, then driven by start, stop, the
 * send methods and upsertText.
 */
final class DiscordClient {

    /** The system property cross_server_chat.discordApi points it elsewhere, e.g. at a test server. */
    private static final String API = System.getProperty("cross_server_chat.discordApi", "https://discord.com/api/v10");

    /**
     * Gateway intent bits sent in identify; INTENTS ORs them to 1 | 512 | 32768 = 33281.
     */
    private static final int INTENT_GUILDS = 1;
    private static final int INTENT_GUILD_MESSAGES = 1 << 9;
    private static final int INTENT_MESSAGE_CONTENT = 1 << 15;
    private static final int INTENTS = INTENT_GUILDS | INTENT_GUILD_MESSAGES | INTENT_MESSAGE_CONTENT;
    /**
     * Sent on every REST request and on the websocket handshake.
     */
    private static final String USER_AGENT = "DiscordBot (CrossServerChat, 1.0)";

    /**
     * Used as both the initial delay and the period of the poll task in start.
     */
    private static final int POLL_SECONDS = 2;

    /**
     * A chat or command message whose snowflake time is more than 20 s old is marked seen but not
     * dispatched (see isFresh).
     */
    private static final long CHAT_MAX_AGE_MS = 20_000L;
    /**
     * Minimum gap between two roster scans of the protocol channel, however often pollSafe runs.
     */
    private static final long TAB_SCAN_MS = 10_000L;
    /**
     * disableGatewayIfUnstable turns the gateway off once gatewayFailures reaches this count.
     */
    private static final int MAX_GATEWAY_TRIES = 3;
    /**
     * Sent as the message flags value on roster posts when hideCommandMessages is set, and on
     * sendText calls that ask for a delayed delete.
     */
    private static final int FLAG_SUPPRESS_NOTIFICATIONS = 4096;

    private final String token;
    private final String chatChannelId;
    /**
     * Never blank once constructed: a blank or null argument falls back to the chat channel id.
     */
    private final String protocolChannelId;
    /**
     * Receives every dispatched message; dispatch catches whatever it throws.
     */
    private final Consumer<InboundMessage> onMessage;
    private final Consumer<String> onReady;

    /**
     * Set by stop, by a rejected token (HTTP 401 or close code 4004); cleared only by start.
     * Polling, deletion and reconnects all check it before acting.
     */
    private final AtomicBoolean stopping = new AtomicBoolean();
    /**
     * Starts true so the first heartbeat tick after hello sends instead of reconnecting.
     */
    private final AtomicBoolean heartbeatAcked = new AtomicBoolean(true);
    /**
     * Each of these flips once, on the first successful poll of its channel; that first batch is
     * the bootstrap batch.
     */
    private final AtomicBoolean chatPollReady = new AtomicBoolean();
    private final AtomicBoolean protocolPollReady = new AtomicBoolean();
    /**
     * Guards pollSafe so a slow poll and the next tick or a pollNow call never run at the same
     * time.
     */
    private final AtomicBoolean polling = new AtomicBoolean();
    private final AtomicBoolean gatewayEnabled = new AtomicBoolean(false);
    /**
     * -1 means no sequence has been received; heartbeat and resume then send JSON null.
     */
    private final AtomicLong sequence = new AtomicLong(-1);
    /**
     * Seconds to wait before the next reconnect; doubles each time up to 60 and resets to 1 on
     * READY or RESUMED.
     */
    private final AtomicInteger backoffSeconds = new AtomicInteger(1);
    /**
     * Counts invalid sessions, closes and socket errors; reset on READY or RESUMED.
     */
    private final AtomicInteger gatewayFailures = new AtomicInteger();
    /**
     * True while a reconnect is queued, so closes, errors and reconnect calls queue at most one
     * attempt.
     */
    private final AtomicBoolean reconnectScheduled = new AtomicBoolean();
    /**
     * Holds websocket text fragments until the last one arrives; only the listener callbacks touch
     * it.
     */
    private final StringBuilder textBuffer = new StringBuilder();
    /**
     * Serializes gateway sends across the heartbeat tick and the listener thread.
     */
    private final Object sendLock = new Object();
    /**
     * Serializes roster edits and posts so two updates cannot both find no message and post two.
     */
    private final Object tabLock = new Object();

    // Bounded set of recently handled message ids, oldest evicted first.
    private final Map<String, Boolean> seenIds = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            // Checked after each put, so at most 256 ids are kept; an evicted id counts as new
            // again in markSeen.
            return size() > 256;
        }
    };

    /**
     * Runs all blocking HTTP work and is also the HttpClient's executor; threads are daemons.
     */
    private final ExecutorService worker;
    /**
     * Single thread that only times polls, heartbeats, delayed deletes and reconnects.
     */
    private final ScheduledExecutorService scheduler;
    private final HttpClient http;

    /**
     * Current gateway socket: set in onOpen, cleared by stop, reconnect, disableGatewayIfUnstable
     * and onClose.
     */
    private volatile WebSocket webSocket;
    /**
     * Session id and resume URL from READY, used by sendResume and fetchGatewayUrl.
     */
    private volatile String sessionId;
    private volatile String resumeUrl;
    private volatile String botUserId = "";

    /**
     * Newest message id seen per channel, sent as the after= cursor; null until the first
     * non-empty poll.
     */
    private final AtomicReference<String> lastChatMessageId = new AtomicReference<>();
    private final AtomicReference<String> lastProtocolMessageId = new AtomicReference<>();
    /**
     * Id of the roster message this client edits; loaded from the file in start, replaced on a new
     * post, cleared on a failed edit with HTTP 403 or 404.
     */
    private volatile String tabMessageId;
    /**
     * Epoch millis of the last roster scan attempt.
     */
    private volatile long lastTabScan;
    /**
     * Epoch millis before which polling and roster scans skip; shared by both channels, so a 429
     * on one pauses all of them.
     */
    private volatile long pollPauseUntil;
    private volatile ScheduledFuture<?> heartbeatTask;
    private volatile ScheduledFuture<?> pollTask;
    /**
     * Future of the latest roster update; each upsertText replaces it, and stop waits on the
     * newest one.
     */
    private volatile Future<?> pendingRoster;
    /**
     * Whether the next hello should resume instead of identify.
     */
    private volatile boolean canResume;
    /**
     * One-shot flags so each channel's full roster cleanup runs at most once per process.
     */
    private volatile boolean tabSwept;
    private volatile boolean chatTabSwept;

    /**
     * Stores the ids and callbacks and builds the threads; nothing connects or polls until start.
     */
    DiscordClient(String token, String chatChannelId, String protocolChannelId,
                  Consumer<String> onReady, Consumer<InboundMessage> onMessage) {
        this.token = token;
        this.chatChannelId = chatChannelId;
        // With no protocol channel both ids are equal, so sameChannel is true and the second poll
        // and the chat-channel sweep are skipped.
        this.protocolChannelId = (protocolChannelId == null || protocolChannelId.isBlank())
                ? chatChannelId : protocolChannelId;
        this.onReady = onReady;
        this.onMessage = onMessage;
        this.worker = Executors.newCachedThreadPool(namedFactory("csc-discord"));
        this.scheduler = Executors.newSingleThreadScheduledExecutor(namedFactory("csc-discord-tick"));
        // HTTP/1.1 with a 15 s connect timeout, running on the worker pool.
        this.http = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(15))
                .executor(worker)
                .build();
    }

    /**
     * Requests an extra poll now; if one is already running, the polling flag makes this call
     * return at once.
     */
    void pollNow() {
        worker.execute(this::pollSafe);
    }

    /**
     * Loads the saved roster id, schedules a poll every two seconds and fetches the bot's own user
     * once. No gateway is opened here.
     */
    void start() {
        stopping.set(false);
        tabMessageId = loadTabMessageId();
        // The scheduler task only hands the poll to the worker, so a slow HTTP call never holds up
        // the tick thread.
        pollTask = scheduler.scheduleAtFixedRate(
                () -> worker.execute(this::pollSafe), POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
        worker.execute(this::fetchSelfUser);
    }

    /**
     * stopping is set first so callbacks still in flight do not reconnect, delete or poll. The last
     * roster update, such as the offline roster sent on shutdown, gets up to 5 s to finish.
     * shutdownNow then interrupts worker threads that are blocked in HTTP calls.
     */
    void stop() {
        stopping.set(true);
        cancelHeartbeat();
        ScheduledFuture<?> poll = pollTask;
        pollTask = null;
        if (poll != null) {
            poll.cancel(false);
        }
        // The socket field is cleared before closing so heartbeat and listener code no longer send
        // on it.
        WebSocket socket = webSocket;
        webSocket = null;
        if (socket != null) {
            try {
                socket.sendClose(WebSocket.NORMAL_CLOSURE, "shutdown");
            } catch (Exception ignored) {
            }
        }
        Future<?> roster = pendingRoster;
        if (roster != null) {
            try {
                roster.get(5, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
            }
        }
        scheduler.shutdownNow();
        worker.shutdownNow();
    }

    /**
     * True until stop or a rejected token sets stopping; start makes it true again.
     */
    boolean isReady() {
        return !stopping.get();
    }

    /**
     * Posts with no delayed delete, so no silent flag is set.
     */
    void sendText(String targetChannelId, String content) {
        sendText(targetChannelId, content, 0L);
    }

    /**
     * Asynchronous: returns before the post is sent and reports no result. Mentions are limited to
     * the user ids in the content. With deleteAfterMs above 0 the post is sent silently and
     * deleteLater is scheduled once the response yields the new message id; a failed post
     * schedules nothing.
     */
    void sendText(String targetChannelId, String content, long deleteAfterMs) {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        body.add("allowed_mentions", allowedMentions(content));
        if (deleteAfterMs > 0L) {
            body.addProperty("flags", FLAG_SUPPRESS_NOTIFICATIONS);
        }
        postMessage(targetChannelId, body, deleteAfterMs);
    }

    /**
     * Null or blank channel or content is ignored. Otherwise the edit-or-post runs on the worker
     * under tabLock, and its future becomes pendingRoster for stop to wait on.
     */
    void upsertText(String targetChannelId, String content) {
        if (targetChannelId == null || targetChannelId.isBlank()
                || content == null || content.isBlank()) {
            return;
        }
        pendingRoster = worker.submit(() -> {
            synchronized (tabLock) {
                upsertTabLocked(targetChannelId, content);
            }
        });
    }

    /**
     * Edits the known roster message first. HTTP 2xx keeps it; 429 gives up until the next update;
     * 403 or 404 falls through to posting a new one; any other status returns without posting. For
     * example, if the saved message was deleted by hand, the edit gets 404, tabMessageId is
     * cleared, a new message is posted and saved, and older roster messages of this client in the
     * last 50 are removed.
     */
    private void upsertTabLocked(String targetChannelId, String content) {
        try {
            // The in-memory id wins; the file is read only when memory has none.
            String existing = firstNonBlank(tabMessageId, loadTabMessageId());
            if (existing != null && !existing.isBlank()) {
                int status = editMessage(targetChannelId, existing, content);
                if (status >= 200 && status < 300) {
                    tabMessageId = existing;
                    // The file is rewritten on every successful edit so a later run finds the same
                    // message.
                    saveTabMessageId(existing);
                    sweepOwnTabDuplicatesOnce(targetChannelId, existing);
                    sweepChatChannelTabOnce();
                    return;
                }
                if (status == 429) {
                    Cross_server_chat.LOGGER.warn(
                            "Discord tab roster edit was rate-limited. Will retry on the next TAB update.");
                    return;
                }
                if (status == 403) {
                    Cross_server_chat.LOGGER.warn(
                            "Discord tab roster edit failed with HTTP 403. The saved message is not this bot's, or the bot lacks Send Messages on the TAB channel. Posting a new roster message.");
                } else if (status != 404) {
                    Cross_server_chat.LOGGER.warn(
                            "Discord tab roster edit failed with HTTP {}. Not posting a second TAB message.", status);
                    return;
                }
                // Cleared so hideTabPacket does not treat a message that cannot be edited as the
                // current roster.
                tabMessageId = null;
            }

            String created = postMessageId(targetChannelId, content);
            if (created != null) {
                tabMessageId = created;
                saveTabMessageId(created);
                // Runs the full cleanup even if the one-shot sweep already ran, since a new post
                // means an older roster message may still be in the channel.
                cleanupOwnTabDuplicates(targetChannelId, created);
                tabSwept = true;
                sweepChatChannelTabOnce();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            Cross_server_chat.LOGGER.warn("Discord tab list update failed: {}", exception.getMessage());
        }
    }

    /**
     * PATCHes the message content with all mentions suppressed and returns the HTTP status. At
     * most two requests are made: after a first 429 it sleeps for the server's retry_after (at
     * least 1 s), then retries; any status of the second request is returned as is.
     */
    private int editMessage(String targetChannelId, String messageId, String content) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        body.add("allowed_mentions", noMentions());
        // One retry after a rate limit, then report the status as is.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpResponse<String> response = send(authorized(
                    API + "/channels/" + targetChannelId + "/messages/" + messageId)
                    .header("Content-Type", "application/json")
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build());
            if (response.statusCode() != 429 || attempt == 1) {
                return response.statusCode();
            }
            Thread.sleep(retryAfterMs(response));
        }
        return 429;
    }

    /**
     * POSTs the roster content and returns the new message id, or null on a non-2xx status or when
     * the reply has no id. The silent flag is set only when Config.hideCommandMessages is on. A
     * 2xx body that is not a JSON object throws to the caller.
     */
    private String postMessageId(String targetChannelId, String content) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        body.add("allowed_mentions", noMentions());
        if (Config.hideCommandMessages) {
            body.addProperty("flags", FLAG_SUPPRESS_NOTIFICATIONS);
        }
        HttpResponse<String> response = send(authorized(
                API + "/channels/" + targetChannelId + "/messages")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build());

        int status = response.statusCode();
        if (status >= 200 && status < 300) {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            return json.has("id") && !json.get("id").isJsonNull() ? json.get("id").getAsString() : null;
        }
        if (status == 403) {
            Cross_server_chat.LOGGER.warn(
                    "Discord tab list post failed with HTTP 403. Give this mod's bot View Channel and Send Messages on the TAB/protocol channel (not the Discord Integration bot).");
        } else {
            Cross_server_chat.LOGGER.warn("Discord tab list post failed with HTTP {}", status);
        }
        return null;
    }

    /**
     * Resolves the file through ModPaths.migrate with the two names; a missing file, an empty or
     * blank file, or any read error yields null.
     */
    private String loadTabMessageId() {
        try {
            Path file = ModPaths.migrate("cross_server_chat-tab-message.txt", "tab-message.txt");
            if (!Files.isRegularFile(file)) {
                return null;
            }
            String id = Files.readString(file).strip();
            return id.isEmpty() ? null : id;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Write failures are ignored, so the id then lives only in memory for this run.
     */
    private void saveTabMessageId(String messageId) {
        try {
            Path file = ModPaths.file("tab-message.txt");
            Files.writeString(file, messageId + System.lineSeparator());
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the duplicate cleanup only on the first successful edit of the process; later edits
     * skip the extra GET.
     */
    private void sweepOwnTabDuplicatesOnce(String targetChannelId, String keepId) {
        if (tabSwept) {
            return;
        }
        tabSwept = true;
        cleanupOwnTabDuplicates(targetChannelId, keepId);
    }

    /**
     * Reads the channel's 50 newest messages and deletes each roster payload that
     * NetworkTabList.isOwnPayload accepts, except keepId; messages older than those 50 are not
     * checked. An empty keepId spares none. HTTP failures, parse errors and interrupts end the
     * sweep quietly.
     */
    private void cleanupOwnTabDuplicates(String targetChannelId, String keepId) {
        try {
            HttpResponse<String> response = send(authorized(
                    API + "/channels/" + targetChannelId + "/messages?limit=50").GET().build());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return;
            }
            JsonArray array = JsonParser.parseString(response.body()).getAsJsonArray();
            int removed = 0;
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    continue;
                }
                InboundMessage message = parseMessage(element.getAsJsonObject());
                if (message == null || message.messageId() == null || message.messageId().equals(keepId)) {
                    continue;
                }
                if (isTabPayload(message)
                        && (NetworkTabList.isOwnPayload(message.content())
                        || NetworkTabList.isOwnPayload(message.embedDescription()))) {
                    deleteMessage(targetChannelId, message.messageId());
                    removed++;
                }
            }
            if (removed > 0) {
                Cross_server_chat.LOGGER.info(
                        "Removed {} leftover TAB roster message(s) from Discord.", removed);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            Cross_server_chat.LOGGER.debug("TAB roster cleanup failed: {}", exception.getMessage());
        }
    }

    /**
     * Removes this client's roster messages from the chat channel once, with an empty keep id, but
     * only when chat and protocol are separate channels.
     */
    private void sweepChatChannelTabOnce() {
        if (chatTabSwept || sameChannel(chatChannelId, protocolChannelId)) {
            return;
        }
        chatTabSwept = true;
        cleanupOwnTabDuplicates(chatChannelId, "");
    }

    /**
     * Compares trimmed ids, then as unsigned numbers, so "0123" and "123" both parse to 123 and
     * match. Null on either side or a non-numeric mismatch gives false.
     */
    private static boolean sameChannel(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        String a = left.trim();
        String b = right.trim();
        if (a.equals(b)) {
            return true;
        }
        try {
            return Long.parseUnsignedLong(a) == Long.parseUnsignedLong(b);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Polls chat, then protocol, then roster scan in that order. The flag is released in finally,
     * so an exception in one poll is logged and the next tick can still run.
     */
    private void pollSafe() {
        if (!polling.compareAndSet(false, true)) {
            return;
        }
        try {
            pollChannel(chatChannelId, lastChatMessageId, chatPollReady);
            if (!sameChannel(chatChannelId, protocolChannelId)) {
                pollChannel(protocolChannelId, lastProtocolMessageId, protocolPollReady);
            }
            scanTabRosters();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Throwable thrown) {
            Cross_server_chat.LOGGER.warn("Discord channel poll failed: {}", thrown.toString());
        } finally {
            polling.set(false);
        }
    }

    /**
     * Fetches up to 50 messages after the cursor, dispatches them oldest first and moves the
     * cursor to the newest id. Polling stops for the retry_after time on 429, for 30 s on 403 or
     * 404, and for good on 401.
     */
    private void pollChannel(String targetChannelId, AtomicReference<String> lastId, AtomicBoolean ready)
            throws Exception {
        if (stopping.get() || targetChannelId == null || targetChannelId.isBlank()) {
            return;
        }
        if (System.currentTimeMillis() < pollPauseUntil) {
            return;
        }
        String last = lastId.get();
        String query = "/channels/" + targetChannelId + "/messages?limit=50";
        if (last != null && !last.isBlank()) {
            // Without a cursor the first request returns the 50 newest messages; with one, only
            // newer ones.
            query += "&after=" + last;
        }
        HttpResponse<String> response = send(authorized(API + query).GET().build());

        int status = response.statusCode();
        if (status == 429) {
            // A 429 pauses every channel and the roster scan, since they share pollPauseUntil.
            pollPauseUntil = System.currentTimeMillis() + retryAfterMs(response);
            return;
        }
        if (status == 401) {
            Cross_server_chat.LOGGER.error("Discord bot token was rejected while reading the channel.");
            // A rejected token sets stopping, which ends polling, deletions and reconnects until
            // start runs again.
            stopping.set(true);
            return;
        }
        if (status == 403 || status == 404) {
            Cross_server_chat.LOGGER.warn(
                    "Bot cannot read Discord channel {}. Check View Channel and Read Message History.", targetChannelId);
            // Missing permissions or a wrong channel id are retried after 30 s instead of on every
            // two-second tick.
            pollPauseUntil = System.currentTimeMillis() + 30_000L;
            return;
        }
        if (status < 200 || status >= 300) {
            Cross_server_chat.LOGGER.warn("Discord channel poll failed with HTTP {}", status);
            return;
        }

        // Discord returns newest first; handle messages oldest first.
        JsonArray array = JsonParser.parseString(response.body()).getAsJsonArray();
        List<JsonObject> chronological = new ArrayList<>(array.size());
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).isJsonObject()) {
                chronological.add(array.get(i).getAsJsonObject());
            }
        }

        // True only for the first successful batch. Chat and command messages in it are only
        // marked seen, so history already present at startup is not replayed; roster payloads are
        // still dispatched.
        boolean bootstrap = ready.compareAndSet(false, true);
        if (bootstrap) {
            Cross_server_chat.LOGGER.info("Discord channel poll started for {}.", targetChannelId);
        }
        for (JsonObject data : chronological) {
            acceptMessage(data, bootstrap);
        }
        // The cursor moves past every message in the batch, dispatched or not.
        if (!chronological.isEmpty()) {
            String newest = text(chronological.get(chronological.size() - 1), "id");
            if (newest != null) {
                lastId.set(newest);
            }
        }
    }

    /**
     * At most every 10 s, reads the protocol channel's 20 newest messages and dispatches every
     * roster payload found, whether seen before or not. An edited roster keeps its id, so the
     * after= cursor in pollChannel would not return it again; this scan re-delivers the current
     * text.
     */
    private void scanTabRosters() throws Exception {
        if (protocolChannelId == null || protocolChannelId.isBlank()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (stopping.get() || now < pollPauseUntil || now - lastTabScan < TAB_SCAN_MS) {
            return;
        }
        // Set before the request, so a failed scan also waits the full 10 s.
        lastTabScan = now;
        HttpResponse<String> response = send(authorized(API + "/channels/" + protocolChannelId + "/messages?limit=20")
                .GET().build());
        int status = response.statusCode();
        if (status == 429) {
            pollPauseUntil = now + retryAfterMs(response);
            return;
        }
        if (status < 200 || status >= 300) {
            return;
        }

        JsonArray array = JsonParser.parseString(response.body()).getAsJsonArray();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            InboundMessage message = parseMessage(element.getAsJsonObject());
            if (message != null && isTabPayload(message)) {
                hideTabPacket(message);
                dispatch(message);
            }
        }
        if (!sameChannel(chatChannelId, protocolChannelId)) {
            sweepChatChannelTabOnce();
        }
    }

    /**
     * Gateway entry point: gateway messages are never treated as bootstrap.
     */
    private void acceptMessage(JsonObject data) {
        acceptMessage(data, false);
    }

    /**
     * Sorts a parsed message into roster, command or chat handling. For chat: a message created 5
     * s ago outside bootstrap is fresh and new to markSeen, so it is dispatched; the same id
     * arriving again returns false from markSeen and is dropped; a message 30 s old is only marked
     * seen.
     */
    private void acceptMessage(JsonObject data, boolean bootstrap) {
        InboundMessage message = parseMessage(data);
        if (message == null) {
            return;
        }
        // Roster payloads are dispatched every time they arrive, since each carries the latest
        // roster state.
        if (isTabPayload(message)) {
            markSeen(message.messageId());
            hideTabPacket(message);
            dispatch(message);
            return;
        }
        // Command payloads are scheduled for deletion even in the bootstrap batch, but dispatched
        // only when fresh and not bootstrap.
        if (isCommandPayload(message)) {
            markSeen(message.messageId());
            hideCommandPacket(message);
            if (!bootstrap && isFresh(message.messageId())) {
                dispatch(message);
            }
            return;
        }
        if (!bootstrap && isFresh(message.messageId())) {
            if (!markSeen(message.messageId())) {
                return;
            }
            dispatch(message);
        } else {
            markSeen(message.messageId());
        }
    }

    /**
     * Catches everything so one failing handler does not abort the rest of a poll batch or the
     * gateway listener.
     */
    private void dispatch(InboundMessage message) {
        try {
            onMessage.accept(message);
        } catch (Throwable thrown) {
            Cross_server_chat.LOGGER.warn("Discord message handling failed: {}", thrown.toString());
        }
    }

    /**
     * A payload counts whether it is in the message text or in the first embed's description.
     */
    private static boolean isTabPayload(InboundMessage message) {
        return NetworkTabList.isPayload(message.content())
                || NetworkTabList.isPayload(message.embedDescription());
    }

    private static boolean isCommandPayload(InboundMessage message) {
        return CommandSigner.isCommandPayload(message.content())
                || CommandSigner.isCommandPayload(message.embedDescription());
    }

    /**
     * Only when Config.hideCommandMessages is set. The delay comes from CommandSigner.hideDelayMs
     * applied to whichever field holds the command payload.
     */
    private void hideCommandPacket(InboundMessage message) {
        if (!Config.hideCommandMessages || message.messageId() == null || message.messageId().isBlank()) {
            return;
        }
        String content = CommandSigner.isCommandPayload(message.content())
                ? message.content() : message.embedDescription();
        deleteLater(message.channelId(), message.messageId(),
                CommandSigner.hideDelayMs(content));
    }

    /**
     * Deletes this client's own roster messages that are not the current roster message. While
     * tabMessageId is null nothing is deleted, so a roster is never removed before one is known.
     */
    private void hideTabPacket(InboundMessage message) {
        if (message.messageId() == null || message.messageId().isBlank()) {
            return;
        }
        if (tabMessageId != null && !message.messageId().equals(tabMessageId)) {
            if (NetworkTabList.isOwnPayload(message.content())
                    || NetworkTabList.isOwnPayload(message.embedDescription())) {
                deleteMessage(message.channelId(), message.messageId());
            }
        }
    }

    /**
     * Negative delays run at once. The scheduler only waits; the DELETE runs on the worker, and
     * deleteMessage skips it if stopping is set by then.
     */
    void deleteLater(String targetChannelId, String messageId, long delayMs) {
        if (targetChannelId == null || targetChannelId.isBlank()
                || messageId == null || messageId.isBlank()) {
            return;
        }
        scheduler.schedule(() -> worker.execute(() -> deleteMessage(targetChannelId, messageId)),
                Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
    }

    /** Returns true if the id was not seen before. */
    private synchronized boolean markSeen(String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        return seenIds.put(id, Boolean.TRUE) == null;
    }

    /**
     * Example: a message created 15 s ago gives 15 000 ms, at most 20 000, so it is fresh; an id
     * that does not parse gives 0 and is never fresh.
     */
    private static boolean isFresh(String messageId) {
        long created = snowflakeTime(messageId);
        return created > 0 && System.currentTimeMillis() - created <= CHAT_MAX_AGE_MS;
    }

    // Creation time in epoch millis: the snowflake's upper bits count milliseconds since the Discord epoch.
    private static long snowflakeTime(String messageId) {
        if (messageId == null || messageId.isBlank()) {
            return 0L;
        }
        try {
            return (Long.parseUnsignedLong(messageId) >> 22) + 1420070400000L;
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Fetches the bot's own user at start. onReady is called only when a non-blank id comes back;
     * failures are logged and not retried.
     */
    private void fetchSelfUser() {
        try {
            HttpResponse<String> response = send(authorized(API + "/users/@me").GET().build());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                Cross_server_chat.LOGGER.warn("Discord /users/@me failed with HTTP {}", response.statusCode());
                return;
            }
            JsonObject user = JsonParser.parseString(response.body()).getAsJsonObject();
            botUserId = firstNonBlank(text(user, "id"), "");
            String name = firstNonBlank(text(user, "username"), "bot");
            if (!botUserId.isEmpty()) {
                onReady.accept(botUserId);
                Cross_server_chat.LOGGER.info("Discord bot user is {}", name);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            Cross_server_chat.LOGGER.warn("Discord /users/@me failed: {}", exception.getMessage());
        }
    }

    /**
     * Appends v=10&encoding=json with "?" or "&" as the URL needs. A null URL or a failed connect
     * queues another reconnect; a successful open is handled in GatewayListener.onOpen.
     */
    private void openGateway(String baseUrl) {
        if (stopping.get() || !gatewayEnabled.get()) {
            return;
        }
        if (baseUrl == null || baseUrl.isBlank()) {
            scheduleReconnect();
            return;
        }
        String url = baseUrl + (baseUrl.contains("?") ? "&" : "?") + "v=10&encoding=json";
        http.newWebSocketBuilder()
                .header("User-Agent", USER_AGENT)
                .buildAsync(URI.create(url), new GatewayListener())
                .whenComplete((socket, error) -> {
                    if (error != null) {
                        Cross_server_chat.LOGGER.warn("Discord websocket failed: {}", error.getMessage());
                        scheduleReconnect();
                    }
                });
    }

    /**
     * Uses the saved resume URL while the session can be resumed; otherwise asks /gateway/bot.
     * Returns null on any failure, which openGateway turns into another scheduled reconnect; a 401
     * also sets stopping.
     */
    private String fetchGatewayUrl() {
        if (!gatewayEnabled.get()) {
            return null;
        }
        if (resumeUrl != null && canResume) {
            return resumeUrl;
        }
        try {
            HttpResponse<String> response = send(authorized(API + "/gateway/bot").GET().build());
            if (response.statusCode() == 401) {
                Cross_server_chat.LOGGER.error("Discord bot token was rejected.");
                stopping.set(true);
                return null;
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                Cross_server_chat.LOGGER.warn("Discord gateway lookup failed with HTTP {}", response.statusCode());
                return null;
            }
            return text(JsonParser.parseString(response.body()).getAsJsonObject(), "url");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception exception) {
            Cross_server_chat.LOGGER.warn("Discord gateway lookup failed: {}", exception.getMessage());
            return null;
        }
    }

    private void postMessage(String targetChannelId, JsonObject body) {
        postMessage(targetChannelId, body, 0L);
    }

    /**
     * Runs on the worker and reports nothing back; errors are only logged. A delayed delete is
     * scheduled only after a 2xx reply whose body yields an id.
     */
    private void postMessage(String targetChannelId, JsonObject body, long deleteAfterMs) {
        if (targetChannelId == null || targetChannelId.isBlank()) {
            return;
        }
        worker.execute(() -> {
            try {
                HttpResponse<String> response = send(authorized(
                        API + "/channels/" + targetChannelId + "/messages")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                        .build());
                int status = response.statusCode();
                if (status == 429) {
                    Cross_server_chat.LOGGER.warn("Discord REST rate-limited");
                } else if (status == 401) {
                    Cross_server_chat.LOGGER.error("Discord bot token was rejected while sending a message.");
                } else if (status < 200 || status >= 300) {
                    Cross_server_chat.LOGGER.warn("Discord send failed with HTTP {}", status);
                } else if (deleteAfterMs > 0L) {
                    String createdId = messageIdFrom(response.body());
                    if (createdId != null) {
                        deleteLater(targetChannelId, createdId, deleteAfterMs);
                    }
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (Exception exception) {
                Cross_server_chat.LOGGER.warn("Discord send failed: {}", exception.getMessage());
            }
        });
    }

    /**
     * Blocking DELETE. 204 and 404 both count as done, since the message is gone either way; other
     * failures are logged at debug. Does nothing once stopping is set.
     */
    private void deleteMessage(String targetChannelId, String messageId) {
        if (stopping.get() || targetChannelId == null || targetChannelId.isBlank()
                || messageId == null || messageId.isBlank()) {
            return;
        }
        try {
            HttpResponse<String> response = send(authorized(
                    API + "/channels/" + targetChannelId + "/messages/" + messageId)
                    .DELETE()
                    .build());
            int status = response.statusCode();
            if (status == 204 || status == 404) {
                return;
            }
            if (status < 200 || status >= 300) {
                Cross_server_chat.LOGGER.debug("Discord protocol message delete failed with HTTP {}", status);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            Cross_server_chat.LOGGER.debug("Discord command message delete failed: {}", exception.getMessage());
        }
    }

    /**
     * Returns null for a body that is not a JSON object or has no id.
     */
    private static String messageIdFrom(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            return text(json, "id");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Every REST call gets a 15 s request timeout, the Bot authorization header and the user
     * agent.
     */
    private HttpRequest.Builder authorized(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bot " + token)
                .header("User-Agent", USER_AGENT);
    }

    /**
     * Blocks the calling thread; when stop interrupts a worker blocked here, the call throws
     * InterruptedException, which the callers catch and re-flag.
     */
    private HttpResponse<String> send(HttpRequest request) throws Exception {
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    // Gateway opcodes: 0 dispatch, 1 heartbeat request, 7 reconnect, 9 invalid session, 10 hello, 11 heartbeat ack.
    private void handlePayload(WebSocket socket, String raw) {
        JsonObject json;
        try {
            json = JsonParser.parseString(raw).getAsJsonObject();
        } catch (Exception exception) {
            Cross_server_chat.LOGGER.debug("Ignored malformed Discord payload.");
            return;
        }
        // Recorded before handling so heartbeats and resumes carry the latest sequence.
        if (json.has("s") && !json.get("s").isJsonNull()) {
            sequence.set(json.get("s").getAsLong());
        }
        // A payload without "op" throws here; onText catches it and logs it.
        int op = json.get("op").getAsInt();
        switch (op) {
            case 10 -> handleHello(socket, json);
            case 0 -> handleDispatch(json);
            case 11 -> heartbeatAcked.set(true);
            case 1 -> sendHeartbeat(socket);
            case 7, 9 -> {
                if (op == 9) {
                    handleInvalidSession(json);
                } else {
                    reconnect(true);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Starts the heartbeat, then identifies or resumes. With no "d" object the interval defaults
     * to 41 250 ms. The first beat waits a random share of the interval, at least 500 ms: for an
     * interval of 41 250 and a random value of 0.3 it waits 12 375 ms.
     */
    private void handleHello(WebSocket socket, JsonObject json) {
        JsonObject data = object(json, "d");
        int interval = data == null ? 41_250 : data.get("heartbeat_interval").getAsInt();
        heartbeatAcked.set(true);
        cancelHeartbeat();
        long jitter = Math.max(500L, (long) (interval * Math.random()));
        // The tick sends on the current socket field, not the socket from this hello, so it
        // follows a later replacement.
        heartbeatTask = scheduler.scheduleAtFixedRate(() -> {
            // A missing ack since the last beat means the connection is dead.
            if (!heartbeatAcked.getAndSet(false)) {
                reconnect(true);
                return;
            }
            sendHeartbeat(webSocket);
        }, jitter, interval, TimeUnit.MILLISECONDS);
        if (canResume && sessionId != null) {
            sendResume(socket);
        } else {
            sendIdentify(socket);
        }
    }

    /**
     * READY saves the session, resume URL and bot id, resets backoff and failure count and calls
     * onReady; RESUMED only resets the counters; MESSAGE_CREATE goes through acceptMessage. Other
     * events and payloads without a type or data object are ignored.
     */
    private void handleDispatch(JsonObject json) {
        String type = text(json, "t");
        JsonObject data = object(json, "d");
        if (type == null || data == null) {
            return;
        }
        if ("READY".equals(type)) {
            sessionId = text(data, "session_id");
            resumeUrl = text(data, "resume_gateway_url");
            canResume = sessionId != null;
            JsonObject user = object(data, "user");
            botUserId = user == null ? "" : firstNonBlank(text(user, "id"), "");
            String name = user == null ? "bot" : firstNonBlank(text(user, "username"), "bot");
            backoffSeconds.set(1);
            gatewayFailures.set(0);
            Cross_server_chat.LOGGER.info("Discord bridge connected as {}", name);
            onReady.accept(botUserId);
        } else if ("RESUMED".equals(type)) {
            backoffSeconds.set(1);
            gatewayFailures.set(0);
            Cross_server_chat.LOGGER.info("Discord bridge resumed.");
        } else if ("MESSAGE_CREATE".equals(type)) {
            acceptMessage(data);
        }
    }

    /**
     * Returns null when channel_id or the author object is missing; the message id itself may
     * still be null. Only the first embed is read, and missing author id, username and content
     * fall back to "", "Unknown" and "".
     */
    private InboundMessage parseMessage(JsonObject data) {
        String id = text(data, "id");
        String messageChannelId = text(data, "channel_id");
        JsonObject author = object(data, "author");
        if (messageChannelId == null || author == null) {
            return null;
        }
        String embedDescription = null;
        String embedAuthorName = null;
        String embedFooterText = null;
        JsonArray embeds = data.has("embeds") && data.get("embeds").isJsonArray()
                ? data.getAsJsonArray("embeds") : null;
        if (embeds != null && !embeds.isEmpty() && embeds.get(0).isJsonObject()) {
            JsonObject embed = embeds.get(0).getAsJsonObject();
            embedDescription = text(embed, "description");
            JsonObject embedAuthor = object(embed, "author");
            if (embedAuthor != null) {
                embedAuthorName = text(embedAuthor, "name");
            }
            JsonObject footer = object(embed, "footer");
            if (footer != null) {
                embedFooterText = text(footer, "text");
            }
        }
        JsonObject member = object(data, "member");
        return new InboundMessage(
                id,
                messageChannelId,
                firstNonBlank(text(author, "id"), ""),
                firstNonBlank(text(author, "username"), "Unknown"),
                text(author, "global_name"),
                member == null ? null : text(member, "nick"),
                bool(author, "bot"),
                bool(author, "system"),
                data.has("webhook_id") && !data.get("webhook_id").isJsonNull(),
                firstNonBlank(text(data, "content"), ""),
                embedDescription,
                embedAuthorName,
                embedFooterText,
                parseMentionedUsers(data),
                parseAttachmentUrls(data));
    }

    /**
     * A "d" of true keeps the session resumable if a session id exists; anything else drops the
     * session and resume URL, so the next hello identifies afresh. The event counts toward
     * disabling the gateway, and the reconnect runs 2 s later using canResume as it is at that
     * time.
     */
    private void handleInvalidSession(JsonObject json) {
        boolean resumable = json.has("d") && json.get("d").isJsonPrimitive()
                && json.get("d").getAsBoolean();
        canResume = resumable && sessionId != null;
        if (!canResume) {
            sessionId = null;
            resumeUrl = null;
        }
        disableGatewayIfUnstable("invalid session");
        scheduler.schedule(() -> reconnect(canResume), 2L, TimeUnit.SECONDS);
    }

    /**
     * Sends op 2 with the token, intents, client properties and an online presence with no
     * activities.
     */
    private void sendIdentify(WebSocket socket) {
        JsonObject properties = new JsonObject();
        properties.addProperty("os", System.getProperty("os.name", "unknown"));
        properties.addProperty("browser", "CrossServerChat");
        properties.addProperty("device", "CrossServerChat");

        JsonObject presence = new JsonObject();
        presence.add("since", JsonNull.INSTANCE);
        presence.add("activities", new JsonArray());
        presence.addProperty("status", "online");
        presence.addProperty("afk", false);

        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("intents", INTENTS);
        data.add("properties", properties);
        data.add("presence", presence);
        sendOp(socket, 2, data);
    }

    /**
     * Sends op 6 with the token, session id and last sequence, or null when none has been
     * received.
     */
    private void sendResume(WebSocket socket) {
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("session_id", sessionId);
        long seq = sequence.get();
        if (seq >= 0) {
            data.addProperty("seq", seq);
        } else {
            data.add("seq", JsonNull.INSTANCE);
        }
        sendOp(socket, 6, data);
    }

    /**
     * Sends op 1 with the last sequence number, or null before any numbered payload.
     */
    private void sendHeartbeat(WebSocket socket) {
        JsonObject root = new JsonObject();
        root.addProperty("op", 1);
        long seq = sequence.get();
        if (seq >= 0) {
            root.addProperty("d", seq);
        } else {
            root.add("d", JsonNull.INSTANCE);
        }
        sendRaw(socket, root.toString());
    }

    private void sendOp(WebSocket socket, int op, JsonObject data) {
        JsonObject root = new JsonObject();
        root.addProperty("op", op);
        root.add("d", data);
        sendRaw(socket, root.toString());
    }

    /**
     * A null socket argument falls back to the current socket; with neither, the payload is
     * dropped. join blocks until the send completes, and send failures are logged at debug only.
     */
    private void sendRaw(WebSocket socket, String payload) {
        WebSocket target = socket != null ? socket : webSocket;
        if (target == null) {
            return;
        }
        // WebSocket allows only one outstanding send at a time.
        synchronized (sendLock) {
            try {
                target.sendText(payload, true).join();
            } catch (Exception exception) {
                Cross_server_chat.LOGGER.debug("Discord gateway send dropped: {}", exception.getMessage());
            }
        }
    }

    /**
     * Cancels the heartbeat, closes and forgets the socket, then queues a new connection.
     * reconnectScheduled keeps the close that follows from queuing a second attempt while this one
     * is pending.
     */
    private void reconnect(boolean resume) {
        if (stopping.get() || !gatewayEnabled.get()) {
            return;
        }
        canResume = resume && sessionId != null;
        cancelHeartbeat();
        WebSocket socket = webSocket;
        webSocket = null;
        if (socket != null) {
            try {
                socket.sendClose(WebSocket.NORMAL_CLOSURE, "reconnect");
            } catch (Exception ignored) {
            }
        }
        scheduleReconnect();
    }

    /**
     * Waits the current backoff, then doubles it: successive attempts wait 1, 2, 4, 8, 16, 32, 60,
     * 60 s. The flag is cleared when the task runs and again in onOpen.
     */
    private void scheduleReconnect() {
        if (stopping.get() || !gatewayEnabled.get()
                || !reconnectScheduled.compareAndSet(false, true)) {
            return;
        }
        int delay = backoffSeconds.get();
        backoffSeconds.set(Math.min(60, delay * 2));
        scheduler.schedule(() -> {
            reconnectScheduled.set(false);
            if (!stopping.get() && gatewayEnabled.get()) {
                openGateway(fetchGatewayUrl());
            }
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * The third counted failure (gatewayFailures reaching 3) switches the gateway off, stops the
     * heartbeat and closes the socket; channel polling goes on. compareAndSet makes the shutdown
     * happen once.
     */
    private void disableGatewayIfUnstable(String reason) {
        if (gatewayFailures.incrementAndGet() < MAX_GATEWAY_TRIES) {
            return;
        }
        if (gatewayEnabled.compareAndSet(true, false)) {
            Cross_server_chat.LOGGER.warn(
                    "Discord presence disabled after repeated gateway failures ({}). Chat still uses channel polling so every server receives messages.",
                    reason);
            cancelHeartbeat();
            WebSocket socket = webSocket;
            webSocket = null;
            if (socket != null) {
                try {
                    socket.sendClose(WebSocket.NORMAL_CLOSURE, "poll-only");
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Clears the field before cancelling so a new hello can install its own task.
     */
    private void cancelHeartbeat() {
        ScheduledFuture<?> task = heartbeatTask;
        heartbeatTask = null;
        if (task != null) {
            task.cancel(false);
        }
    }

    /**
     * Reads retry_after in seconds. Example: 2.5 gives 2 500 ms, while 0.35 gives 350 and is
     * raised to the 1 000 ms floor. A body without it, or one that fails to parse, gives 5 000 ms.
     */
    private static long retryAfterMs(HttpResponse<String> response) {
        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (!json.has("retry_after")) {
                return 5_000L;
            }
            return Math.max(1_000L, (long) (json.get("retry_after").getAsDouble() * 1_000.0D));
        } catch (Exception ignored) {
            return 5_000L;
        }
    }

    /**
     * Blank candidate is never newer; blank current always is. Ids are compared as unsigned
     * numbers, so "10" is newer than "9"; if either fails to parse, plain string order is used.
     */
    private static boolean newer(String candidate, String current) {
        if (candidate == null || candidate.isBlank()) {
            return false;
        }
        if (current == null || current.isBlank()) {
            return true;
        }
        try {
            return Long.compareUnsigned(Long.parseUnsignedLong(candidate), Long.parseUnsignedLong(current)) > 0;
        } catch (NumberFormatException ignored) {
            return candidate.compareTo(current) > 0;
        }
    }

    // Suppresses all mentions except the user ids explicitly mentioned in the content.
    static JsonObject allowedMentions(String content) {
        JsonObject mentions = noMentions();
        List<String> users = DiscordChatFormat.mentionIds(content);
        if (!users.isEmpty()) {
            JsonArray ids = new JsonArray();
            for (String id : users) {
                ids.add(id);
            }
            mentions.add("users", ids);
        }
        return mentions;
    }

    /**
     * Maps each mentioned user id to a display name: member nick, then global name, then username,
     * then "user". Entries keep the order of the mentions array; a repeated id keeps its first
     * position and takes the later name.
     */
    private static Map<String, String> parseMentionedUsers(JsonObject data) {
        Map<String, String> mentioned = new LinkedHashMap<>();
        if (data == null || !data.has("mentions") || !data.get("mentions").isJsonArray()) {
            return mentioned;
        }
        for (JsonElement element : data.getAsJsonArray("mentions")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject user = element.getAsJsonObject();
            String id = text(user, "id");
            if (id == null || id.isBlank()) {
                continue;
            }
            JsonObject member = object(user, "member");
            String name = firstNonBlank(
                    member == null ? null : text(member, "nick"),
                    text(user, "global_name"),
                    text(user, "username"),
                    "user");
            mentioned.put(id, name);
        }
        return mentioned;
    }

    /**
     * Collects non-blank attachment urls in array order; anything else is skipped.
     */
    private static List<String> parseAttachmentUrls(JsonObject data) {
        List<String> urls = new ArrayList<>();
        if (data == null || !data.has("attachments") || !data.get("attachments").isJsonArray()) {
            return urls;
        }
        for (JsonElement element : data.getAsJsonArray("attachments")) {
            if (!element.isJsonObject()) {
                continue;
            }
            String url = text(element.getAsJsonObject(), "url");
            if (url != null && !url.isBlank()) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * An empty parse list turns off every mention type unless users are listed separately.
     */
    private static JsonObject noMentions() {
        JsonObject mentions = new JsonObject();
        mentions.add("parse", new JsonArray());
        return mentions;
    }

    /**
     * Returns the child only when it is a JSON object; null otherwise.
     */
    private static JsonObject object(JsonObject parent, String key) {
        if (parent != null && parent.has(key) && parent.get(key).isJsonObject()) {
            return parent.getAsJsonObject(key);
        }
        return null;
    }

    /**
     * Returns primitives, numbers included, as strings; missing keys, JSON null, arrays and
     * objects give null.
     */
    private static String text(JsonObject parent, String key) {
        if (parent == null || !parent.has(key) || parent.get(key).isJsonNull()) {
            return null;
        }
        JsonElement element = parent.get(key);
        return element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * A missing key or JSON null counts as false.
     */
    private static boolean bool(JsonObject parent, String key) {
        return parent != null && parent.has(key) && !parent.get(key).isJsonNull()
                && parent.get(key).getAsBoolean();
    }

    /**
     * Returns "" when every value is null or blank, so callers never get null back.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Threads are named name-1, name-2 and so on, and are daemons so they do not keep the JVM
     * running.
     */
    private static ThreadFactory namedFactory(String name) {
        AtomicInteger index = new AtomicInteger(1);
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + index.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Receives gateway frames for the current connection and feeds them to handlePayload.
     */
    private final class GatewayListener implements WebSocket.Listener {

        @Override
        public void onOpen(WebSocket webSocket) {
            // Storing the socket lets the heartbeat tick and sendRaw(null) reach it; request(1)
            // asks for the first frame.
            DiscordClient.this.webSocket = webSocket;
            reconnectScheduled.set(false);
            textBuffer.setLength(0);
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            try {
                // Payloads may arrive in fragments; collect until the last one.
                textBuffer.append(data);
                if (last) {
                    String payload = textBuffer.toString();
                    textBuffer.setLength(0);
                    handlePayload(webSocket, payload);
                }
            } catch (Exception exception) {
                Cross_server_chat.LOGGER.warn("Discord gateway payload failed: {}", exception.getMessage());
                textBuffer.setLength(0);
            }
            // Requesting one frame at a time keeps onText calls from overlapping, which textBuffer
            // relies on. Returning null releases the data at once.
            webSocket.request(1);
            return null;
        }

        /**
         * A close for an older socket leaves the current field alone. Code 4004 stops the client;
         * 4004 and 4010 to 4014 also clear canResume. Other closes count a failure and queue a
         * reconnect.
         */
        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            if (DiscordClient.this.webSocket == webSocket) {
                DiscordClient.this.webSocket = null;
            }
            if (stopping.get() || !gatewayEnabled.get()) {
                return null;
            }
            Cross_server_chat.LOGGER.warn("Discord websocket closed ({} {}).", statusCode, reason);
            canResume = statusCode != 4004 && !(statusCode >= 4010 && statusCode <= 4014);
            if (statusCode == 4004) {
                stopping.set(true);
                Cross_server_chat.LOGGER.error("Discord closed the connection: bad token.");
                return null;
            }
            disableGatewayIfUnstable("close " + statusCode);
            scheduleReconnect();
            return null;
        }

        /**
         * Only counts a failure and logs; no reconnect is queued here.
         */
        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            if (stopping.get() || !gatewayEnabled.get()) {
                return;
            }
            Cross_server_chat.LOGGER.warn("Discord websocket error: {}", error.getMessage());
            disableGatewayIfUnstable("error");
        }
    }

    /**
     * Parsed view of one channel message; null fields mean the value was absent.
     */
    record InboundMessage(
            String messageId,
            String channelId,
            String authorId,
            String authorName,
            String globalName,
            String nickname,
            boolean bot,
            boolean system,
            boolean webhook,
            String content,
            String embedDescription,
            String embedAuthorName,
            String embedFooter,
            Map<String, String> mentionedUsers,
            List<String> attachmentUrls
    ) {

        /**
         * False for a null or empty self id, so an unknown bot id never matches any author.
         */
        boolean fromThisBot(String selfId) {
            return selfId != null && !selfId.isEmpty() && selfId.equals(authorId);
        }

        /**
         * Prefers the member nickname, then the global name, then the username, then "Unknown".
         */
        String displayName() {
            if (nickname != null && !nickname.isBlank()) {
                return nickname;
            }
            if (globalName != null && !globalName.isBlank()) {
                return globalName;
            }
            return authorName == null || authorName.isBlank() ? "Unknown" : authorName;
        }
    }
}
