/*
 * Keeps a shared map from lowercased Discord names to user ids and rewrites "@name" in outgoing
 * text as a "<@id>" mention. remember fills the map and replaceMentions reads it; both are
 * synchronized on the directory, so they can be called from different threads.
 */
package poe.cross_server_chat.discord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Best-effort mapping of recently seen Discord names to user ids, for turning @name into mentions. */
final class DiscordMentionDirectory {
    private final Map<String, String> idsByName = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Runs after each put, so a 257th distinct name evicts the earliest-inserted key;
            // re-putting an existing name keeps its original position.
            return size() > 256;
        }
    };

    synchronized void remember(String userId, String... names) {
        if (userId == null || userId.isBlank()) return;
        for (String name : names) {
            if (name == null || name.isBlank()) continue;
            String key = name.strip().toLowerCase(Locale.ROOT);
            // The pattern adds "@" itself, so a name stored as "@Bob" is keyed as "bob".
            if (key.startsWith("@")) key = key.substring(1);
            if (!key.isEmpty()) idsByName.put(key, userId);
        }
    }

    synchronized String replaceMentions(String content) {
        if (content == null || content.isEmpty() || idsByName.isEmpty()) return content;
        List<Map.Entry<String, String>> entries = new ArrayList<>(idsByName.entrySet());
        // Longest names first: with "bob" and "bob smith" known, "@bob smith" gets the longer
        // mention before "@bob" can match its prefix.
        entries.sort((left, right) -> Integer.compare(right.getKey().length(), left.getKey().length()));
        String out = content;
        for (Map.Entry<String, String> e : entries) {
            // Lookarounds keep the match from replacing part of an e-mail
            // address or a longer name.
            Pattern p = Pattern.compile("(?iu)(?<![\\w])@" + Pattern.quote(e.getKey()) + "(?![\\w])");
            out = p.matcher(out).replaceAll("<@" + e.getValue() + ">");
        }
        return out;
    }
}
