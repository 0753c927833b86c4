/*
 * Loads ranks.toml, writing a default file if it is missing or empty. It reads the file with
 * regexes and a small array scanner, then publishes an enabled flag and an immutable rank list in
 * static fields. Lookups walk the ranks in file order and take the first whose players list holds
 * the player's name or UUID string, ignoring case. prefixOf returns that rank's prefix with a
 * trailing space, discordName strips & and § color codes from it, and lastLoadReport records the
 * outcome of the last load.
 */
package poe.cross_server_chat;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class RankConfig {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Group 1 is a key at the start of a line and group 2 is the raw text inside the double
	 * quotes, with escape pairs kept, e.g. prefix = "&b[Dev]&r " gives ("prefix", "&b[Dev]&r ").
	 */
	private static final Pattern STRING_KEY = Pattern.compile("(?m)^[ \\t]*([A-Za-z][A-Za-z0-9_]*)[ \\t]*=[ \\t]*\"((?:\\\\.|[^\"\\\\])*)\"");
	/**
	 * Only bare true or false; \b rejects values such as "trueish".
	 */
	private static final Pattern BOOL_KEY = Pattern.compile("(?m)^[ \\t]*([A-Za-z][A-Za-z0-9_]*)[ \\t]*=[ \\t]*(true|false)\\b");
	// Body of each [[rank]] table, up to the next [[rank]] or end of input
	private static final Pattern RANK_BLOCK = Pattern.compile("(?ms)^\\[\\[rank\\]\\]\\s*(.*?)(?=^\\[\\[rank\\]\\]|\\z)");
	
	public static boolean enabled = true;
	/**
	 * Replaced by assigning a complete new list, never changed in place.
	 */
	public static List<Rank> ranks = List.of();
	public static String lastLoadReport = "";
	
	private RankConfig() {
	}
	
	public static void load() {
		final Path path = ModPaths.file("ranks.toml");
		try {
			Files.createDirectories(path.getParent());
			// An empty file is handled like a missing one and rewritten with the defaults.
			if(!Files.isRegularFile(path) || Files.size(path) == 0) {
				Files.writeString(path, defaultFile(), StandardCharsets.UTF_8);
				LOGGER.info("Created {}", path);
			}
			String text = Files.readString(path, StandardCharsets.UTF_8);
			// Removes a byte-order mark so that the first line's key can still match the ^[ \t]*
			// patterns.
			if(text.startsWith("\uFEFF")) {
				text = text.substring(1);
			}
			apply(text, path);
		} catch (Exception exception) {
			// A failure before apply leaves enabled and ranks as the previous load set them; only
			// the report changes.
			lastLoadReport = "Failed to read " + path + ": " + exception.getMessage();
			LOGGER.error("Could not create or load {}", path, exception);
		}
	}
	
	public static Rank rankOf(ServerPlayer player) {
		if(player == null) {
			return null;
		}
		return rankOf(player.m_36316_().getName(), player.m_20148_());
	}
	
	/**
	 * Null inputs become "", which Rank.matches never compares, so a null name or UUID matches
	 * nothing. Returns null when ranks are disabled, the list is empty or no rank matches.
	 */
	public static Rank rankOf(String playerName, UUID uuid) {
		if(!enabled || ranks.isEmpty()) {
			return null;
		}
		final String name = playerName == null ? "" : playerName;
		final String id = uuid == null ? "" : uuid.toString();
		for(final Rank rank : ranks) {
			if(rank.matches(name, id)) {
				return rank;
			}
		}
		return null;
	}
	
	public static String prefixOf(String playerName) {
		// Name-only lookup, so UUID entries in players cannot match through this overload.
		return prefixOf(playerName, null);
	}
	
	public static String prefixOf(ServerPlayer player) {
		if(player == null) {
			return "";
		}
		return prefixOf(player.m_36316_().getName(), player.m_20148_());
	}
	
	public static String prefixOf(String playerName, UUID uuid) {
		if(!enabled || ranks.isEmpty()) {
			return "";
		}
		final String name = playerName == null ? "" : playerName;
		final String id = uuid == null ? "" : uuid.toString();
		for(final Rank rank : ranks) {
			if(rank.matches(name, id)) {
				return spaced(rank.prefix);
			}
		}
		return "";
	}
	
	public static String discordName(String playerName) {
		// Example: prefix "&b[Dev]&r " strips to "[Dev]", giving "[Dev] Steve". With no rank the
		// name is returned as is, or "Player" when it is null.
		final String prefix = stripCodes(prefixOf(playerName)).strip();
		if(prefix.isEmpty()) {
			return playerName == null ? "Player" : playerName;
		}
		return prefix + " " + playerName;
	}
	
	/**
	 * Example: "&b[Dev]&r" gives "[Dev]" and "&#FF0000Hi" gives "Hi". A & or § as the last
	 * character is kept.
	 */
	public static String stripCodes(String text) {
		if(text == null || text.isEmpty()) {
			return "";
		}
		final StringBuilder out = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if((c != '&' && c != '§') || i + 1 >= text.length()) {
				out.append(c);
				continue;
			}
			final char next = text.charAt(i + 1);
			// Skip "&#RRGGBB" hex colors as a whole, otherwise the single code char
			if(next == '#' && i + 8 <= text.length()) {
				// Together with the loop's i++, this skips 8 characters: the marker, '#' and six
				// more. Those six are not checked to be hex digits.
				i += 7;
			} else {
				i++;
			}
		}
		return out.toString();
	}
	
	private static String spaced(String prefix) {
		if(prefix == null || prefix.isBlank()) {
			return "";
		}
		return prefix.endsWith(" ") ? prefix : prefix + " ";
	}
	
	private static void apply(String text, Path path) {
		final Boolean enabledValue = boolOf(text, "enabled");
		// A missing enabled key counts as true. boolOf scans the whole text, so the first enabled
		// line anywhere, even inside a rank block, decides.
		enabled = enabledValue == null || enabledValue;
		
		final List<Rank> parsed = new ArrayList<>();
		final Matcher blocks = RANK_BLOCK.matcher(text);
		while(blocks.find()) {
			final String block = blocks.group(1);
			// Searched only within this block's body, so one rank's keys cannot be read for
			// another.
			final String name = stringOf(block, "name");
			String prefix = stringOf(block, "prefix");
			final List<String> players = arrayOf(block, "players");
			
			// Without a prefix, one is built from the name, e.g. "Dev" gives "[Dev] ". A block
			// with neither a name nor a prefix is dropped.
			if(prefix == null || prefix.isBlank()) {
				if(name != null && !name.isBlank()) {
					prefix = "[" + name + "] ";
				} else {
					continue;
				}
			}
			
			// A missing players array becomes an empty list; that rank keeps its place in the
			// order but never matches.
			parsed.add(new Rank(name == null ? "" : name, prefix, players == null ? List.of() : List.copyOf(players)));
		}
		ranks = List.copyOf(parsed);
		lastLoadReport = path + " | ranks=" + ranks.size();
		LOGGER.info("Loaded {}", lastLoadReport);
	}
	
	private static Boolean boolOf(String text, String key) {
		final Matcher matcher = BOOL_KEY.matcher(text);
		while(matcher.find()) {
			if(matcher.group(1).equals(key)) {
				return Boolean.parseBoolean(matcher.group(2));
			}
		}
		return null;
	}
	
	private static String stringOf(String text, String key) {
		final Matcher matcher = STRING_KEY.matcher(text);
		while(matcher.find()) {
			if(matcher.group(1).equals(key)) {
				// Only \" and \\ are unescaped; other sequences such as \n stay as literal text.
				return matcher.group(2).replace("\\\"", "\"").replace("\\\\", "\\");
			}
		}
		return null;
	}
	
	// Reads a TOML string array: double- or single-quoted items, # comments skipped
	private static List<String> arrayOf(String text, String key) {
		// Built for each call around the quoted key. Only the first occurrence of the key in the
		// text is read.
		final Pattern start = Pattern.compile("(?m)^[ \\t]*" + Pattern.quote(key) + "[ \\t]*=[ \\t]*\\[");
		final Matcher matcher = start.matcher(text);
		if(!matcher.find()) {
			return null;
		}
		int index = matcher.end();
		final List<String> items = new ArrayList<>();
		while(index < text.length()) {
			char character = text.charAt(index);
			// The first ] outside a quoted item ends the array.
			if(character == ']') {
				return items;
			}
			if(character == '#') {
				// A # skips to the end of the line, so commented-out entries such as the default
				// file's # "ExamplePlayer", are ignored.
				final int newline = text.indexOf('\n', index);
				index = newline < 0 ? text.length() : newline + 1;
				continue;
			}
			if(Character.isWhitespace(character) || character == ',') {
				index++;
				continue;
			}
			if(character == '"') {
				final StringBuilder builder = new StringBuilder();
				index++;
				while(index < text.length()) {
					char next = text.charAt(index++);
					// A backslash adds the next character literally, so \" adds a quote without
					// ending the item.
					if(next == '\\' && index < text.length()) {
						builder.append(text.charAt(index++));
						continue;
					}
					if(next == '"') {
						break;
					}
					builder.append(next);
				}
				items.add(builder.toString());
				continue;
			}
			if(character == '\'') {
				final int end = text.indexOf('\'', index + 1);
				// An unterminated single-quoted item stops the scan, and the items collected so
				// far are returned.
				if(end < 0) {
					break;
				}
				items.add(text.substring(index + 1, end));
				index = end + 1;
				continue;
			}
			// Any other character, such as an unquoted word, is skipped one character at a time
			// and never collected.
			index++;
		}
		return items;
	}
	
	private static String defaultFile() {
		// Every default rank has an empty players list, so nobody has a rank until names or UUIDs
		// are added.
		return "enabled = true\n"
			+ "\n"
			+ "# First matching rank wins. Copy this file to every linked world.\n"
			+ "# Chat: [Camelot] [Dev] ExamplePlayer: hello\n\n"
			+ "[[rank]]\n"
			+ "name = \"Dev\"\n"
			+ "prefix = \"&b[Dev]&r \"\n"
			+ "players = [\n"
			+ "    # \"ExamplePlayer\",\n"
			+ "]\n\n"
			+ "[[rank]]\n"
			+ "name = \"Admin\"\n"
			+ "prefix = \"&c[Admin]&r \"\n"
			+ "players = []\n\n"
			+ "[[rank]]\n"
			+ "name = \"Mod\"\n"
			+ "prefix = \"&a[Mod]&r \"\n"
			+ "players = []\n";
	}
	
	public record Rank(String name, String prefix, List<String> players) {
		/**
		 * Blank entries and entries starting with # are skipped, and each entry is stripped before
		 * comparing. Empty inputs never match. UUID entries are compared with UUID.toString()'s
		 * hyphenated form, ignoring case, so uppercase entries still match.
		 */
		boolean matches(String playerName, String uuid) {
			for(final String entry : players) {
				if(entry == null || entry.isBlank() || entry.startsWith("#")) {
					continue;
				}
				final String token = entry.strip();
				if(!playerName.isEmpty() && token.equalsIgnoreCase(playerName)) {
					return true;
				}
				if(!uuid.isEmpty() && token.equalsIgnoreCase(uuid)) {
					return true;
				}
			}
			return false;
		}
	}
	
}
