/*
 * Posts a player's chat line as JSON to a webhook URL without blocking, and can look up which
 * channel a webhook belongs to with a blocking GET. Both methods share one HttpClient and log
 * failures instead of throwing.
 */
package poe.cross_server_chat.discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import poe.cross_server_chat.Cross_server_chat;

/** Posts chat lines through a Discord webhook, with the player's name and head as the author. */
final class WebhookClient {
    private static final String AVATAR_URL = "https://mc-heads.net/avatar/";
    /**
     * Shared by send and resolveChannelId; the 15 s here limits connecting, while each request
     * also sets its own 15 s overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /** Sends asynchronously, so the server thread never waits on Discord. */
    void send(String url, String username, UUID uuid, String content) {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        body.addProperty("username", username);
        // Without a UUID the avatar_url field is left out of the body entirely.
        if (uuid != null) body.addProperty("avatar_url", AVATAR_URL + uuid);
        // The mention rules are built from the same content that is sent.
        body.add("allowed_mentions", DiscordClient.allowedMentions(content));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        // The callback only logs: a failed or rejected post is not retried, and 429 gets its own
        // warning apart from other non-2xx codes.
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            if (error != null) {
                Cross_server_chat.LOGGER.warn("Discord send failed: {}", error.getMessage());
            } else if (response.statusCode() == 429) {
                Cross_server_chat.LOGGER.warn("Discord REST rate-limited");
            } else if (response.statusCode() < 200 || response.statusCode() >= 300) {
                Cross_server_chat.LOGGER.warn("Discord send failed with HTTP {}", response.statusCode());
            }
        });
    }

    /** The channel id the webhook posts to, or null when it cannot be read. Blocking. */
    static String resolveChannelId(String url) {
        try {
            HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                Cross_server_chat.LOGGER.warn("Discord webhook lookup failed with HTTP {}", response.statusCode());
                return null;
            }
            // A body that is not a JSON object makes getAsJsonObject throw, which the generic
            // catch turns into a warning and null.
            JsonElement channel = JsonParser.parseString(response.body()).getAsJsonObject().get("channel_id");
            return channel == null || channel.isJsonNull() ? null : channel.getAsString();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that HttpClient.send cleared by throwing, so the caller
            // can still see it.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception exception) {
            Cross_server_chat.LOGGER.warn("Discord webhook lookup failed: {}", exception.getMessage());
            return null;
        }
    }
}
