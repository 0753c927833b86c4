/*
 * Turns a command into a signed single-line message and back again. pack Base64-encodes the
 * command, strips separators from the server name and signs source, timestamp and encoded command
 * with HMAC-SHA256 behind WIRE_PREFIX. unpack accepts either prefix, refuses to verify without a
 * shared secret or bot token, checks the age, recomputes the signature and decodes the command.
 * Sender and receiver read the key from Config, so signatures match only when both hold the same
 * key. hideDelayMs reads only the timestamp and ignores the signature.
 */
package poe.cross_server_chat.command;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import poe.cross_server_chat.Config;

/** Packs and verifies HMAC-signed /server_all commands sent between servers. */
public final class CommandSigner {
    public static final String PREFIX = "CMD|";

    /** Wire form, prefixed with an invisible separator character. */
    public static final String WIRE_PREFIX = "\u2063CMD|";

    /**
     * unpack compares the absolute difference, so a timestamp up to 60 seconds in the future is
     * accepted as well as one up to 60 seconds old.
     */
    public static final long MAX_AGE_MS = 60_000L;

    /** How long after its timestamp a command message stays visible on Discord. */
    public static final long DISCORD_HIDE_MS = 20_000L;

    private CommandSigner() {}

    /**
     * Base64 keeps '|' and line breaks inside the command from splitting fields; the server name
     * is not encoded, so sanitizeToken removes them instead.
     */
    public static String pack(String serverName, String command) {
        long ts = System.currentTimeMillis();
        String encodedCommand = Base64.getEncoder().encodeToString(command.getBytes(StandardCharsets.UTF_8));
        String source = sanitizeToken(serverName);
        String signature = hmac(source, ts, encodedCommand);
        return WIRE_PREFIX + source + "|" + ts + "|" + signature + "|" + encodedCommand;
    }

    /** Returns null for every non-command, malformed, tampered or expired message. Never executes anything. */
    public static Parsed unpack(String content) {
        String body = stripPrefix(content);
        if (body == null) return null;
        if (!hasConfiguredKey()) return null;
        // Limit 4 keeps the encoded command whole as the last field; a source containing '|' would
        // shift the fields, which pack prevents.
        String[] parts = body.split("\\|", 4);
        if (parts.length != 4) return null;
        long ts;
        try {
            ts = Long.parseLong(parts[1]);
        } catch (NumberFormatException ignored) {
            return null;
        }
        // With now = 100000 and ts = 30000 the difference 70000 exceeds 60000, so the message is
        // dropped.
        if (Math.abs(System.currentTimeMillis() - ts) > MAX_AGE_MS) return null;
        String source = parts[0], signature = parts[2], encodedCommand = parts[3];
        if (!hmac(source, ts, encodedCommand).equalsIgnoreCase(signature)) return null;
        try {
            // Stripping turns an all-whitespace command into an empty one, which is rejected;
            // malformed Base64 throws IllegalArgumentException and yields null.
            String command = new String(Base64.getDecoder().decode(encodedCommand), StandardCharsets.UTF_8).strip();
            return command.isEmpty() ? null : new Parsed(source, command);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** True for any prefixed message, even when its signature is invalid or expired. */
    public static boolean isCommandPayload(String content) { return stripPrefix(content) != null; }
    /**
     * A message stamped 5000 ms ago gives 15000; one older than 20000 ms gives 0; an unreadable
     * timestamp gives the full 20000.
     */
    public static long hideDelayMs(String content) {
        Long ts = timestampOf(content);
        if (ts == null) return DISCORD_HIDE_MS;
        return Math.max(0, DISCORD_HIDE_MS - (System.currentTimeMillis() - ts));
    }

    private static Long timestampOf(String content) {
        String body = stripPrefix(content);
        if (body == null) return null;
        String[] parts = body.split("\\|", 4);
        if (parts.length != 4) return null;
        try { return Long.parseLong(parts[1]); } catch (NumberFormatException ignored) { return null; }
    }

    private static String stripPrefix(String content) {
        if (content == null) return null;
        if (content.startsWith(WIRE_PREFIX)) return content.substring(WIRE_PREFIX.length());
        // Also accept the form without the invisible separator.
        if (content.startsWith(PREFIX)) return content.substring(PREFIX.length());
        return null;
    }

    /**
     * Key order is shared secret, then bot token, then a built-in constant; unpack returns before
     * calling this when neither of the first two is set.
     */
    private static String hmac(String serverName, long timestamp, String encodedCommand) {
        String key = !Config.sharedSecret.isEmpty() ? Config.sharedSecret
                : Config.hasBotToken() ? Config.botToken : "cross-server-chat";
        // The signed text uses the same '|'-joined fields as the wire form, so altering source,
        // timestamp or command changes the signature.
        String payload = serverName + "|" + timestamp + "|" + encodedCommand;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to sign networked command", exception);
        }
    }

    private static boolean hasConfiguredKey() {
        return !Config.sharedSecret.isEmpty() || Config.hasBotToken();
    }

    private static String sanitizeToken(String value) {
        return value.replace("|", "").replace("\n", "").replace("\r", "");
    }

    /**
     * Two lower-case hex digits per byte, so the 32-byte HMAC-SHA256 result becomes 64 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    public record Parsed(String sourceServer, String command) {}
}
