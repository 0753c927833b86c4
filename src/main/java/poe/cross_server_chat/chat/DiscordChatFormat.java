/*
 * Builds styled Minecraft text for messages coming from Discord and prepares their raw content.
 * userMessage puts a gold and blue [DISCORD] tag, a clickable author name and the body together.
 * body splits the message with TOKEN into plain white runs and matched tokens, and token renders
 * each match as a link, user mention, role, channel, emoji or highlighted @everyone or @here.
 * mentionIds returns the unique user ids in order of appearance, the same ids token looks up in
 * the mentions map. sanitizeBody and joinAttachmentUrls work on raw strings only.
 */
package poe.cross_server_chat.chat;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

public final class DiscordChatFormat {
    /**
     * Cap for sanitizeBody, larger than the 256-char in-game limit.
     */
    private static final int MAX_BODY = 400;
    // Links, user/role/channel mentions, custom emoji and @everyone/@here
    private static final Pattern TOKEN = Pattern.compile(
        "https?://[^\\s<]+|<@!?(\\d+)>|<@&(\\d+)>|<#(\\d+)>|<(a)?:([\\w-]+):\\d+>|@(?:everyone|here)",
        Pattern.CASE_INSENSITIVE
    );

    private DiscordChatFormat() {
    }

    public static Component userMessage(String displayName, String message, Map<String, String> mentions) {
        MutableComponent out = Component.m_237119_();
        out.m_7220_(Component.m_237113_("[").m_130940_(ChatFormatting.GOLD));
        out.m_7220_(Component.m_237113_("DISCORD").m_130940_(ChatFormatting.BLUE));
        out.m_7220_(Component.m_237113_("] ").m_130940_(ChatFormatting.GOLD));
        out.m_7220_(Component.m_237113_("<").m_130940_(ChatFormatting.WHITE));
        out.m_7220_(mentionable(displayName, displayName, ChatFormatting.LIGHT_PURPLE));
        out.m_7220_(Component.m_237113_("> ").m_130940_(ChatFormatting.WHITE));
        // A null map is treated as empty, so every user mention then renders as "@user".
        out.m_7220_(body(message, mentions == null ? Map.of() : mentions));
        return out;
    }

    public static List<String> mentionIds(String message) {
        if (message == null || message.isEmpty()) return List.of();
        // Only user mentions, with or without "!", are collected. Duplicates keep their first
        // position, so "<@1> <@2> <@1>" gives [1, 2].
        Matcher matcher = Pattern.compile("<@!?(\\d+)>").matcher(message);
        List<String> ids = new ArrayList<>();
        while (matcher.find()) {
            String id = matcher.group(1);
            if (!ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    public static String sanitizeBody(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Drop formatting codes together with the character that follows them
            if (c == '\u00a7') {
                i++;
                continue;
            }
            // Line breaks collapse into a single space
            if (c == '\n' || c == '\r') {
                // A space is added only when the output is non-empty and does not already end in
                // one. So "\r\n" yields a single space, and leading breaks add nothing.
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
                continue;
            }
            out.append(c);
        }
        String cleaned = out.toString().strip();
        if (cleaned.length() > MAX_BODY) return cleaned.substring(0, MAX_BODY);
        return cleaned;
    }

    private static Component mentionable(String display, String rawName, ChatFormatting color) {
        // A null or blank rawName falls back to display. Clicking suggests "@name " in the chat
        // box rather than sending it.
        String safeName = rawName == null || rawName.isBlank() ? display : rawName;
        String insertion = "@" + safeName.strip() + " ";
        return Component.m_237113_(display).m_130938_(style -> style
            .m_131140_(color)
            .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, insertion))
            .m_131144_(new HoverEvent(
                HoverEvent.Action.f_130831_,
                Component.m_237113_("Click to mention").m_130940_(ChatFormatting.GRAY)
            )));
    }

    private static Component body(String message, Map<String, String> mentions) {
        if (message == null || message.isEmpty()) return Component.m_237119_();
        MutableComponent out = Component.m_237119_();
        Matcher m = TOKEN.matcher(message);
        int pos = 0;
        // For "hi <#5>!", the parts are "hi ", "#channel" and "!".
        while (m.find()) {
            if (m.start() > pos) out.m_7220_(plain(message.substring(pos, m.start())));
            out.m_7220_(token(m, mentions));
            pos = m.end();
        }
        if (pos < message.length()) out.m_7220_(plain(message.substring(pos)));
        return out;
    }

    private static Component token(Matcher m, Map<String, String> mentions) {
        String raw = m.group();
        // URLs are checked first by their case-insensitive scheme. The other token kinds are told
        // apart by which group captured.
        if (raw.regionMatches(true, 0, "http://", 0, 7)
            || raw.regionMatches(true, 0, "https://", 0, 8)) return link(raw);
        if (raw.equalsIgnoreCase("@everyone") || raw.equalsIgnoreCase("@here")) {
            return Component.m_237113_(raw).m_130940_(ChatFormatting.YELLOW);
        }
        String userId = m.group(1);
        if (userId != null) {
            // Unknown ids render as "@user", and clicking them suggests "@user ".
            String name = mentions.getOrDefault(userId, "user");
            return mentionable("@" + name, name, ChatFormatting.AQUA);
        }
        if (m.group(2) != null) {
            return Component.m_237113_("@role").m_130940_(ChatFormatting.YELLOW);
        }
        if (m.group(3) != null) {
            return Component.m_237113_("#channel").m_130940_(ChatFormatting.AQUA);
        }
        String emoji = m.group(5);
        if (emoji != null) {
            return Component.m_237113_(":" + emoji + ":").m_130940_(ChatFormatting.GRAY);
        }
        return plain(raw);
    }

    private static Component link(String raw) {
        String url = stripTrailingPunctuation(raw);
        String suffix = raw.substring(url.length());
        // If the trimmed URL fails to parse or has no host, the whole match, suffix included,
        // stays plain text.
        if (!safeHttpUrl(url)) return plain(raw);
        MutableComponent link = Component.m_237113_(url).m_130938_(style -> style
            .m_131140_(ChatFormatting.AQUA)
            .m_131162_(true)
            .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
            .m_131144_(new HoverEvent(
                HoverEvent.Action.f_130831_,
                Component.m_237113_(url).m_130940_(ChatFormatting.AQUA)
            )));
        if (suffix.isEmpty()) return link;
        return Component.m_237119_().m_7220_(link).m_7220_(plain(suffix));
    }

    private static boolean safeHttpUrl(String raw) {
        try {
            // URI.create throws on bad syntax, which the catch turns into false.
            URI uri = URI.create(raw);
            String scheme = uri.getScheme();
            return scheme != null
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                && uri.getHost() != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String stripTrailingPunctuation(String url) {
        int end = url.length();
        // Trailing punctuation is stripped repeatedly, so "x.)." loses all three chars. It stops
        // at the first other character.
        while (end > 0) {
            char c = url.charAt(end - 1);
            if (c != '.' && c != ',' && c != ';' && c != ':'
                && c != '!' && c != '?' && c != ')' && c != ']' && c != '>') break;
            end--;
        }
        return url.substring(0, end);
    }

    private static Component plain(String value) {
        return Component.m_237113_(value).m_130940_(ChatFormatting.WHITE);
    }

    public static String joinAttachmentUrls(String content, List<String> urls) {
        // Null content starts empty. Each non-blank URL is added with a leading space only once
        // the output is non-empty, so "" with [u1, u2] gives "u1 u2".
        StringBuilder out = new StringBuilder(content == null ? "" : content);
        if (urls != null) {
            for (String url : urls) {
                if (url == null || url.isBlank()) continue;
                if (out.length() > 0) out.append(' ');
                out.append(url);
            }
        }
        return out.toString();
    }
}
