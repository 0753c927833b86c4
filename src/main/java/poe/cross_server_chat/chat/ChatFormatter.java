/*
 * String helpers for chat text. sanitize cleans typed input, and the builders assemble "[server]
 * prefix name ..." lines and Discord bodies as plain strings. System bodies start with
 * SYSTEM_MARKER, the Unicode invisible separator.
 */
package poe.cross_server_chat.chat;

import net.minecraft.network.chat.Component;

import poe.cross_server_chat.RankConfig;

public final class ChatFormatter {
    /**
     * The limit is counted in UTF-16 chars after stripping.
     */
    public static final int MAX_LENGTH = 256;
    public static final char SYSTEM_MARKER = '\u2063';

    private ChatFormatter() {
    }

    public static String sanitize(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Drop formatting codes together with the character that follows them
            if (c == '\u00a7') {
                // Skipping the next index drops the code letter, so "a§cb" becomes "ab". A
                // trailing § simply ends the loop.
                i++;
                continue;
            }
            // Line breaks are removed rather than replaced, so "a\nb" becomes "ab".
            if (c == '\n' || c == '\r') continue;
            out.append(c);
        }
        String cleaned = out.toString().strip();
        if (cleaned.length() > MAX_LENGTH) {
            // For example, a 300-char message keeps its first 256 chars.
            return cleaned.substring(0, MAX_LENGTH);
        }
        return cleaned;
    }

    public static String playerChatPlain(String serverName, String playerName, String message) {
        // Here the rank prefix is looked up by player name rather than by player object.
        return "[" + serverName + "] " + RankConfig.prefixOf(playerName) + playerName + ": " + message;
    }

    public static String discordChatBody(String serverName, String message) {
        return "[" + serverName + "] " + message;
    }

    public static String joinPlain(String serverName, String playerName) {
        return "[" + serverName + "] " + RankConfig.prefixOf(playerName) + playerName + " joined";
    }

    public static String leavePlain(String serverName, String playerName) {
        return "[" + serverName + "] " + RankConfig.prefixOf(playerName) + playerName + " left";
    }

    public static String discordSystemBody(String plainLine) {
        return SYSTEM_MARKER + plainLine;
    }

    public static Component literal(String plain) {
        return Component.m_237113_(plain);
    }
}
