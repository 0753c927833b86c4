// Discord stand-in (not Discord): a small REST server on 127.0.0.1 with the routes the mod calls.
//   GET /users/@me; GET and POST /channels/{id}/messages; PATCH and DELETE /channels/{id}/messages/{msg};
//   GET and POST /webhooks/{channel id}/{token}
// Paths may start with /api or /api/v10. Each "Bot <token>" is one bot user whose id comes from the
// token. Stand-in simplification: a webhook's channel is in its URL, so any token names a webhook of
// that channel. Message ids are snowflakes of the current time, always increasing.
// Console line "<channel> <user> <text>" posts as that Discord user; a word "attach=<url>" in the
// text becomes an attachment. Every post, edit and delete prints as one line, and so does a request
// to an unknown channel.
// Usage: DiscordStandIn <port> <channel id>...
package discordstandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiscordStandIn {
    private static final long DISCORD_EPOCH = 1420070400000L;
    private static final Pattern MENTION = Pattern.compile("<@!?(\\d+)>");

    private final Map<String, List<JsonObject>> channels = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private long lastId;

    public static void main(String[] args) throws IOException {
        DiscordStandIn discord = new DiscordStandIn();
        for (int i = 1; i < args.length; i++) discord.channels.put(args[i], new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", discord::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        print("Discord stand-in on http://127.0.0.1:" + args[0] + "/api/v10 with channels " + discord.channels.keySet());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.strip().split(" ", 3);
            if (words.length < 3) continue;
            discord.postAsUser(words[0], words[1], words[2]);
        }
        server.stop(0);
        System.exit(0);
    }

    private static synchronized void print(String line) {
        System.out.println(line);
    }

    private synchronized void postAsUser(String channelId, String name, String text) {
        List<JsonObject> messages = channels.get(channelId);
        if (messages == null) {
            print("No channel " + channelId);
            return;
        }
        JsonObject author = user(idOf("user:" + name), name, false);
        JsonArray attachments = new JsonArray();
        List<String> words = new ArrayList<>();
        for (String word : text.split(" ")) {
            if (word.startsWith("attach=")) {
                JsonObject attachment = new JsonObject();
                attachment.addProperty("url", word.substring("attach=".length()));
                attachments.add(attachment);
            } else {
                words.add(word);
            }
        }
        post(channelId, messages, author, String.join(" ", words), attachments, null);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/api(/v\\d+)?", "");
            String[] parts = path.split("/");
            String method = exchange.getRequestMethod();
            if (parts.length == 4 && parts[1].equals("webhooks")) {
                webhook(exchange, method, parts[2], parts[3]);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bot ") || auth.length() == 4) {
                reply(exchange, 401, error("401: Unauthorized"));
                return;
            }
            // Any non-empty token is accepted and becomes its own bot user; Discord rejects tokens
            // it did not issue with 401.
            String token = auth.substring(4);
            JsonObject bot = user(idOf("bot:" + token), "bot-" + idOf("bot:" + token).substring(0, 4), true);
            if (path.equals("/users/@me") && method.equals("GET")) {
                reply(exchange, 200, bot);
                return;
            }
            List<JsonObject> messages = parts.length >= 4 && parts[1].equals("channels") && parts[3].equals("messages")
                    ? channels.get(parts[2]) : null;
            if (messages == null) {
                print("404 " + method + " " + exchange.getRequestURI());
                reply(exchange, 404, error("Unknown Channel"));
            } else if (parts.length == 4 && method.equals("GET")) {
                reply(exchange, 200, list(messages, query(exchange)));
            } else if (parts.length == 4 && method.equals("POST")) {
                JsonObject body = body(exchange);
                reply(exchange, 200, post(parts[2], messages, bot, text(body, "content"), new JsonArray(), body));
            } else if (parts.length == 5) {
                message(exchange, method, parts[2], messages, parts[4], bot, token);
            } else {
                reply(exchange, 405, error("405: Method Not Allowed"));
            }
        } catch (RuntimeException exception) {
            reply(exchange, 400, error(String.valueOf(exception.getMessage())));
        }
    }

    private void message(HttpExchange exchange, String method, String channelId, List<JsonObject> messages,
            String messageId, JsonObject bot, String token) throws IOException {
        JsonObject message = null;
        for (JsonObject candidate : messages) if (candidate.get("id").getAsString().equals(messageId)) message = candidate;
        if (message == null) {
            reply(exchange, 404, error("Unknown Message"));
        } else if (method.equals("DELETE")) {
            messages.remove(message);
            print("DELETE #" + channelId + " " + messageId + " by " + bot.get("username").getAsString());
            reply(exchange, 204, null);
        } else if (method.equals("PATCH")) {
            if (!message.getAsJsonObject("author").get("id").getAsString().equals(bot.get("id").getAsString())) {
                reply(exchange, 403, error("Cannot edit a message authored by another user"));
                return;
            }
            // A PATCH without content empties the message, and embeds in the body are ignored.
            // Discord leaves fields the request omits unchanged and also sets edited_timestamp.
            String content = text(body(exchange), "content");
            message.addProperty("content", content);
            message.add("mentions", mentions(content));
            print("EDIT #" + channelId + " " + messageId + " " + bot.get("username").getAsString() + ": " + content);
            reply(exchange, 200, message);
        } else {
            reply(exchange, 405, error("405: Method Not Allowed"));
        }
    }

    private void webhook(HttpExchange exchange, String method, String channelId, String token) throws IOException {
        List<JsonObject> messages = channels.get(channelId);
        String webhookId = idOf("webhook:" + channelId + "/" + token);
        if (messages == null) {
            reply(exchange, 404, error("Unknown Webhook"));
        } else if (method.equals("GET")) {
            JsonObject webhook = new JsonObject();
            webhook.addProperty("id", webhookId);
            webhook.addProperty("type", 1);
            webhook.addProperty("channel_id", channelId);
            webhook.addProperty("token", token);
            reply(exchange, 200, webhook);
        } else if (method.equals("POST")) {
            JsonObject body = body(exchange);
            String username = body.has("username") ? body.get("username").getAsString() : "Webhook";
            JsonObject author = new JsonObject();
            author.addProperty("id", webhookId);
            author.addProperty("username", username);
            author.addProperty("bot", true);
            JsonObject message = post(channelId, messages, author, text(body, "content"), new JsonArray(), body);
            message.addProperty("webhook_id", webhookId);
            // This always replies 204 with no body. Discord returns the created message when the
            // request has wait=true, a query this ignores.
            reply(exchange, 204, null);
        } else {
            reply(exchange, 405, error("405: Method Not Allowed"));
        }
    }

    private JsonObject post(String channelId, List<JsonObject> messages, JsonObject author, String content,
            JsonArray attachments, JsonObject body) {
        long id = Math.max(lastId + 1, (System.currentTimeMillis() - DISCORD_EPOCH) << 22);
        lastId = id;
        // Messages carry no timestamp, type or edited_timestamp, which are fields Discord always
        // includes.
        JsonObject message = new JsonObject();
        message.addProperty("id", Long.toString(id));
        message.addProperty("channel_id", channelId);
        message.add("author", author);
        message.addProperty("content", content);
        message.add("embeds", body != null && body.has("embeds") ? body.get("embeds") : new JsonArray());
        message.add("attachments", attachments);
        message.add("mentions", mentions(content));
        messages.add(message);
        print("POST #" + channelId + " " + id + " " + author.get("username").getAsString() + ": " + content);
        return message;
    }

    /** Newest first. With after: the oldest limit messages after that id; else the newest limit. */
    private static JsonArray list(List<JsonObject> messages, Map<String, String> query) {
        int limit = Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("limit", "50"))));
        List<JsonObject> picked = new ArrayList<>();
        if (query.containsKey("after")) {
            long after = Long.parseUnsignedLong(query.get("after"));
            for (JsonObject message : messages) {
                if (picked.size() < limit && Long.parseUnsignedLong(message.get("id").getAsString()) > after) picked.add(message);
            }
        } else {
            picked.addAll(messages.subList(Math.max(0, messages.size() - limit), messages.size()));
        }
        JsonArray out = new JsonArray();
        for (int i = picked.size() - 1; i >= 0; i--) out.add(picked.get(i));
        return out;
    }

    private JsonArray mentions(String content) {
        JsonArray out = new JsonArray();
        Matcher matcher = MENTION.matcher(content);
        while (matcher.find()) {
            JsonObject user = users.get(matcher.group(1));
            if (user != null && !out.contains(user)) out.add(user);
        }
        return out;
    }

    private JsonObject user(String id, String name, boolean bot) {
        return users.computeIfAbsent(id, key -> {
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("username", name);
            user.addProperty("global_name", name);
            user.addProperty("bot", bot);
            return user;
        });
    }

    /** An 18-digit id that the same key always gets. */
    private static String idOf(String key) {
        long bits = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE;
        return Long.toString(100_000_000_000_000_000L + bits % 900_000_000_000_000_000L);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return query;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * A missing or null content becomes an empty string and is posted as is; Discord refuses a
     * message with no content, embeds or files with 400.
     */
    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    /**
     * Error bodies hold only a message; Discord also sends a numeric code.
     */
    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    /**
     * No rate-limit headers or 429 replies are ever sent, unlike Discord.
     */
    private static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
