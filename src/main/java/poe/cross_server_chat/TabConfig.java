/*
 * Defines the keys, defaults and checks of tab.toml on one Forge spec, then mirrors each value
 * into a public static field that the TAB code reads directly. load resets the report, has
 * ModPaths read the file with readValues as the callback, extracts the tab editor and then calls
 * FtbQuestChapters.invalidate. readValues is the only place that refreshes all copies together,
 * including the normalized quest ids and chapter markers kept behind getters. setEnabled changes
 * the on switch alone and leaves every other copy as it is.
 */
package poe.cross_server_chat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;

import poe.cross_server_chat.tab.FtbQuestChapters;

/**
 * Holds the spec for CrossServerChat/tab.toml and the plain static copies that the TAB list reads.
 * The copies start at the defaults and change when readValues runs.
 */
public class TabConfig {
	/**
	 * Every define below must run before build at SPEC; static fields initialize in text order, so
	 * new keys go above SPEC and their copies below it.
	 */
	private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
	
	private static final ForgeConfigSpec.BooleanValue ENABLED = BUILDER.comment("Custom TAB header, footer and player names. /cross_server tab on|off changes this value.").define("enabled", true);
	private static final ForgeConfigSpec.ConfigValue<String> TITLE = BUILDER.comment("Fills %title% in the header and footer. & color codes and &#RRGGBB work everywhere in this file.").define("title", "&6&lNetwork");
	private static final ForgeConfigSpec.ConfigValue<String> SUBTITLE = BUILDER.comment("Fills %subtitle% in the header and footer.").define("subtitle", "&7Cross-server chat");
	/**
	 * String.class::isInstance accepts only string elements, so a number or table inside the list
	 * fails the check.
	 */
	private static final ForgeConfigSpec.ConfigValue<List<? extends String>> HEADER = BUILDER.comment("Header lines. Placeholders: %title% %subtitle% %server% %online% (all worlds) %local% (this world) %max% %tps% %worlds%. Lines left blank are dropped.").defineList("header", List.of("%title%", "%subtitle%"), String.class::isInstance);
	private static final ForgeConfigSpec.ConfigValue<List<? extends String>> FOOTER = BUILDER.comment("Footer lines, same placeholders as header. A %worlds% line repeats once per other world and disappears when there is none.").defineList("footer", List.of("&7%server%: &f%local%/%max% &7TPS %tps%", "%worlds%", "&7Network: &f%online% online"), String.class::isInstance);
	private static final ForgeConfigSpec.ConfigValue<String> TAB_NAME_FORMAT = BUILDER.comment("Each player's TAB name. Placeholders: %rank% (rank prefix, added in front when missing) %player% %server% %chapter% (FTB Quests) %level% (Mine and Slash). Empty %rank%, [%chapter%] and lvl:%level% vanish with their space.").define("tabNameFormat", "%rank%%player% [%chapter%] lvl:%level%");
	private static final ForgeConfigSpec.ConfigValue<String> TAB_SELF_FORMAT = BUILDER.comment("How a player sees their own TAB name. Same placeholders as tabNameFormat.").define("tabSelfFormat", "%rank%&e%player% [%chapter%] lvl:%level%");
	private static final ForgeConfigSpec.ConfigValue<String> WORLD_LINE = BUILDER.comment("One %worlds% line for a world with players. Placeholders: %world% %count% %players%").define("worldLine", "&e%world% &7(%count%): &f%players%");
	private static final ForgeConfigSpec.ConfigValue<String> WORLD_EMPTY = BUILDER.comment("One %worlds% line for a world with nobody online. Placeholders: %world% %count%").define("worldEmpty", "&e%world% &7(0): &8nobody online");
	private static final ForgeConfigSpec.ConfigValue<String> PLAYER_FORMAT = BUILDER.comment("Each name in %players%. Placeholder: %player%").define("playerFormat", "%player%");
	private static final ForgeConfigSpec.ConfigValue<String> PLAYER_SEPARATOR = BUILDER.comment("Between two names in %players%.").define("playerSeparator", "&7, &f");
	private static final ForgeConfigSpec.ConfigValue<String> PLAYER_MORE_FORMAT = BUILDER.comment("After the listed names when more are online. Placeholder: %more%").define("playerMoreFormat", " &7+%more% more");
	/**
	 * The range is inclusive on both ends, so 0 and 1000 both pass.
	 */
	private static final ForgeConfigSpec.IntValue MAX_PLAYERS_LISTED = BUILDER.comment("Names listed per world in %players%. 0 lists everyone.").defineInRange("maxPlayersListed", 10, 0, 1000);
	private static final ForgeConfigSpec.BooleanValue MINE_AND_SLASH = BUILDER.comment("If true and Mine and Slash is installed, %level% shows the player's level and the player-list scoreboard is hidden.").define("mineAndSlash", false);
	private static final ForgeConfigSpec.BooleanValue FTB_QUESTS = BUILDER.comment("If true and FTB Quests is installed, %chapter% shows the player's current chapter.").define("ftbQuests", false);
	private static final ForgeConfigSpec.ConfigValue<List<? extends String>> FTB_QUEST_IDS = BUILDER.comment("Optional FTB Quests chapter or quest ids (hex) that %chapter% is chosen from. Empty = every visible chapter.").defineList("ftbQuestIds", List.of(), String.class::isInstance);
	private static final ForgeConfigSpec.ConfigValue<List<? extends String>> FTB_CHAPTER_MARKERS = BUILDER.comment("Optional markers \"startId\" or \"startId->endId\" (chapter or quest ids, hex), in order. %chapter% shows the first marker whose end is not completed.").defineList("ftbChapterMarkers", List.of(), String.class::isInstance);
	
	/**
	 * The only spec for tab.toml; load and setEnabled both pass it to ModPaths.loadToml.
	 */
	public static final ForgeConfigSpec SPEC = BUILDER.build();
	
	public static boolean enabled = ENABLED.get();
	public static String title = TITLE.get();
	public static String subtitle = SUBTITLE.get();
	public static List<String> header = List.copyOf(HEADER.get());
	public static List<String> footer = List.copyOf(FOOTER.get());
	public static String tabNameFormat = TAB_NAME_FORMAT.get();
	public static String tabSelfFormat = TAB_SELF_FORMAT.get();
	public static String worldLine = WORLD_LINE.get();
	public static String worldEmpty = WORLD_EMPTY.get();
	public static String playerFormat = PLAYER_FORMAT.get();
	public static String playerSeparator = PLAYER_SEPARATOR.get();
	public static String playerMoreFormat = PLAYER_MORE_FORMAT.get();
	public static int maxPlayersListed = MAX_PLAYERS_LISTED.get();
	public static boolean mineAndSlash = MINE_AND_SLASH.get();
	public static boolean ftbQuests = FTB_QUESTS.get();
	/**
	 * Empty until load runs; after that it holds either the failure text or the summary written by
	 * readValues.
	 */
	public static String lastLoadReport = "";
	
	/**
	 * Empty until readValues fills it, so ftbQuestIdSet returns an empty set before the first
	 * successful read.
	 */
	private static Set<String> ftbQuestIds = Set.of();
	private static List<FtbChapterMarker> ftbChapterMarkers = List.of();
	
	/**
	 * loadToml runs readValues only when the file was read, so the report keeps its Failed text
	 * otherwise.
	 */
	public static void load() {
		lastLoadReport = "Failed to read " + ModPaths.file("tab.toml") + ". See the server log.";
		ModPaths.loadToml(SPEC, "tab.toml", TabConfig::readValues);
		ModPaths.extractTabEditor();
		// Runs after the read attempt whether or not it succeeded, so FtbQuestChapters is
		// invalidated on every load.
		FtbQuestChapters.invalidate();
	}
	
	public static void setEnabled(boolean value) {
		// The in-memory switch changes first, so it takes effect even when loadToml cannot read
		// the file and skips the callback.
		enabled = value;
		// Only ENABLED is set here; readValues is not run, so edits made to tab.toml since the
		// last load stay unread until load.
		ModPaths.loadToml(SPEC, "tab.toml", () -> ENABLED.set(value));
	}
	
	private static void readValues() {
		enabled = ENABLED.get();
		title = TITLE.get();
		subtitle = SUBTITLE.get();
		// List.copyOf gives unmodifiable copies, so the lists shared with readers cannot change
		// under them or be changed through them.
		header = List.copyOf(HEADER.get());
		footer = List.copyOf(FOOTER.get());
		tabNameFormat = TAB_NAME_FORMAT.get();
		tabSelfFormat = TAB_SELF_FORMAT.get();
		worldLine = WORLD_LINE.get();
		worldEmpty = WORLD_EMPTY.get();
		playerFormat = PLAYER_FORMAT.get();
		playerSeparator = PLAYER_SEPARATOR.get();
		playerMoreFormat = PLAYER_MORE_FORMAT.get();
		maxPlayersListed = MAX_PLAYERS_LISTED.get();
		mineAndSlash = MINE_AND_SLASH.get();
		ftbQuests = FTB_QUESTS.get();
		ftbQuestIds = parseQuestIds(FTB_QUEST_IDS.get());
		ftbChapterMarkers = parseMarkers(FTB_CHAPTER_MARKERS.get());
		// With the defaults this reads as the path followed by " | enabled=true, header=2,
		// footer=3".
		lastLoadReport = ModPaths.file("tab.toml") + " | enabled=" + enabled + ", header=" + header.size() + ", footer=" + footer.size();
	}
	
	/**
	 * Returns the set built by parseQuestIds, which Set.copyOf made unmodifiable.
	 */
	public static Set<String> ftbQuestIdSet() {
		return ftbQuestIds;
	}
	
	public static List<FtbChapterMarker> ftbChapterMarkers() {
		return ftbChapterMarkers;
	}
	
	private static Set<String> parseQuestIds(List<? extends String> raw) {
		// Duplicates collapse after normalizing: "00000000000000FF" and "ff" both give "ff", while
		// " " normalizes to empty and is dropped.
		final Set<String> ids = new LinkedHashSet<>();
		for(final String id : raw) {
			final String normalized = normalizeQuestId(id);
			if(!normalized.isEmpty()) {
				ids.add(normalized);
			}
		}
		// Set.copyOf keeps the elements but not the LinkedHashSet's order.
		return Set.copyOf(ids);
	}
	
	/**
	 * Example: "1A2B->3C4D" gives start "1a2b" and end "3c4d"; "1A2B" alone has an empty end.
	 */
	private static List<FtbChapterMarker> parseMarkers(List<? extends String> raw) {
		final List<FtbChapterMarker> markers = new ArrayList<>();
		for(final String marker : raw) {
			// Only the first arrow splits: "a->b->c" gives start "a" and end "b->c", which stays
			// as it is because it is not plain hex.
			final int arrow = marker.indexOf("->");
			final String start = normalizeQuestId(arrow < 0 ? marker : marker.substring(0, arrow));
			// A marker with an empty start, such as "->3" or a blank entry, is dropped; duplicates
			// and list order are kept.
			if(!start.isEmpty()) {
				markers.add(new FtbChapterMarker(start, arrow < 0 ? "" : normalizeQuestId(marker.substring(arrow + 2))));
			}
		}
		return List.copyOf(markers);
	}
	
	/**
	 * Lower case, and a hex id without its leading zeros: "00000000000001A2" and "1a2" both give
	 * "1a2", so a code string meets the hex of a numeric id.
	 */
	public static String normalizeQuestId(String raw) {
		// null and blank input both give "", which both parsers treat as an entry to skip.
		final String id = raw == null ? "" : raw.strip().toLowerCase(Locale.ROOT);
		// The lookahead keeps the last character, so "0000" gives "0" rather than ""; ids with any
		// non-hex character, like "Chapter_One", are only lower-cased.
		return id.matches("[0-9a-f]+") ? id.replaceFirst("^0+(?=.)", "") : id;
	}
	
	/**
	 * end is "" when the marker had no arrow; start is never empty, since parseMarkers drops such
	 * markers.
	 */
	public record FtbChapterMarker(String start, String end) {
	}
	
}
