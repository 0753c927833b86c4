/*
 * Finds a short display title for the FTB Quests chapter a server player is on, calling the quest
 * mod only through reflection. of checks config and mod presence and serves a per-player cached
 * value younger than three seconds. Otherwise lookup fetches the quest file, the player's team
 * data and the chapter list, then picks a chapter either by walking configured markers or by
 * scanning chapter progress. titleOf turns the chosen chapter into text by resolving lang keys,
 * prettifying file names and trimming. Errors become an empty string, and a missing class or
 * method sets a flag that makes every later call return empty.
 */
package poe.cross_server_chat.tab;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

import poe.cross_server_chat.TabConfig;

/**
 * Shows the title of the player's current FTB Quests chapter: chosen through the configured chapter
 * markers, or otherwise the last chapter with progress (moving on to the next one once it is
 * complete). Results are cached per player for a few seconds.
 *
 * <p>Reflection-guarded so the mod still runs when FTB Quests is absent.</p>
 */
public final class FtbQuestChapters {
    /**
     * Age in milliseconds after which a cached title is dropped and the reflective lookup runs
     * again.
     */
    private static final long CACHE_MS = 3_000;
    /**
     * Per-player cache keyed by the value of m_20148_, concurrent so that of can be called from
     * several threads; stale entries are overwritten on the next call and removed only by
     * invalidate.
     */
    private static final Map<UUID, Cached> CACHE = new ConcurrentHashMap<>();
    /**
     * Sticky switch, set when the quest API class or a required method is missing; once true, of
     * returns an empty string without any reflection.
     */
    private static volatile boolean failed;

    private FtbQuestChapters() {
    }

    /**
     * Drops every player's cached title at once, so the next of call for each player recomputes
     * regardless of age.
     */
    public static void invalidate() {
        CACHE.clear();
    }

    public static String of(final ServerPlayer player) {
        // Any of these conditions yields an empty string without caching: feature switched off in
        // TabConfig, no player, an earlier structural failure, or ftbquests not loaded.
        if (!TabConfig.ftbQuests || player == null || failed || !ModList.get().isLoaded("ftbquests")) {
            return "";
        }
        final long now = System.currentTimeMillis();
        final Cached cached = CACHE.get(player.m_20148_());
        // A hit counts only while strictly younger than CACHE_MS: a value stored at 1000 and read
        // at 3999 is served, and read at 4000 it is recomputed. Empty titles are cached too, so a
        // failed lookup is not retried for three seconds.
        if (cached != null && now - cached.at() < CACHE_MS) {
            return cached.title();
        }
        final String title = lookup(player);
        CACHE.put(player.m_20148_(), new Cached(title, now));
        return title;
    }

    /**
     * Chains the API reflectively: FTBQuestsAPI.api() gives the API object, getQuestFile(false)
     * the quest file, getOrCreateTeamData(player) the progress data and getAllChapters the ordered
     * chapter list; a null or empty result at any step ends with an empty string.
     */
    private static String lookup(final ServerPlayer player) {
        try {
            final Class<?> apiClass = Class.forName("dev.ftb.mods.ftbquests.api.FTBQuestsAPI");
            final Object api = apiClass.getMethod("api").invoke(null);
            final Object file = api.getClass().getMethod("getQuestFile", boolean.class).invoke(api, false);
            if (file == null) {
                return "";
            }
            final Object data = file.getClass().getMethod("getOrCreateTeamData", Entity.class).invoke(file, player);
            if (data == null) {
                return "";
            }
            final List<Object> chapters = (List<Object>) file.getClass().getMethod("getAllChapters").invoke(file);
            if (chapters == null || chapters.isEmpty()) {
                return "";
            }

            // Configured markers take precedence; with none, the automatic progress scan decides.
            final List<TabConfig.FtbChapterMarker> markers = TabConfig.ftbChapterMarkers();
            if (!markers.isEmpty()) {
                return lookupByMarkers(file, data, chapters, markers);
            }
            return lookupAutomatic(data, chapters);
        } catch (final ClassNotFoundException | NoSuchMethodException exception) {
            failed = true;
            return "";
        } catch (final Throwable ignored) {
            return "";
        }
    }

    /**
     * Walks the markers in order and stops at the first whose end is not completed; that marker's
     * chapter is shown. Example with three markers whose first two ends are done: index 0 sets
     * current to 1, index 1 sets it to 2, index 2 breaks with current 2. If every end is done,
     * current stays on the last index.
     */
    private static String lookupByMarkers(
        final Object file,
        final Object data,
        final List<Object> chapters,
        final List<TabConfig.FtbChapterMarker> markers
    ) {
        int current = 0;
        final Object[] markerChapters = new Object[markers.size()];
        for (int index = 0; index < markers.size(); index++) {
            final TabConfig.FtbChapterMarker marker = markers.get(index);
            final Object start = findById(file, chapters, marker.start());
            // A blank or missing end can never count as done, so such a marker always stops the
            // walk.
            final Object end = marker.end() == null || marker.end().isBlank()
                ? null
                : findById(file, chapters, marker.end());

            // Uses the start id's chapter, or the end's when the start is not found. Only slots up
            // to the break index are filled, and current never points past them.
            markerChapters[index] = chapterOf(start != null ? start : end);

            final boolean endDone = end != null && isCompleted(data, end);
            if (!endDone) {
                current = index;
                break;
            }
            // Moves on to the next marker, clamped to the last one so a fully finished list keeps
            // showing its final chapter.
            current = Math.min(index + 1, markers.size() - 1);
        }
        final Object chapter = markerChapters[current];
        return chapter == null ? "" : titleOf(chapter);
    }

    /**
     * Keeps visible chapters that pass the optional id filter, then takes the last candidate with
     * any progress; if it is complete and not last, the next candidate is shown. Example:
     * candidates A, B, C with progress only in A and B gives B, or C if B is complete. With no
     * progress anywhere, the first candidate is shown.
     */
    private static String lookupAutomatic(final Object data, final List<Object> chapters) {
        final Set<String> filter = TabConfig.ftbQuestIdSet();
        final List<Object> candidates = new ArrayList<>();
        for (final Object chapter : chapters) {
            if (isAlwaysInvisible(chapter)) {
                continue;
            }
            // An empty filter lets every visible chapter through.
            if (!filter.isEmpty() && !matchesFilter(chapter, filter)) {
                continue;
            }
            candidates.add(chapter);
        }
        if (candidates.isEmpty()) {
            return "";
        }

        int lastProgressed = -1;
        for (int index = 0; index < candidates.size(); index++) {
            if (hasProgress(candidates.get(index), data, filter)) {
                lastProgressed = index;
            }
        }
        if (lastProgressed < 0) {
            return titleOf(candidates.get(0));
        }

        final Object progressed = candidates.get(lastProgressed);
        if (isChapterComplete(progressed, data, filter) && lastProgressed + 1 < candidates.size()) {
            return titleOf(candidates.get(lastProgressed + 1));
        }
        return titleOf(progressed);
    }

    /**
     * A chapter passes when its own ids or those of any of its quests are in the filter.
     */
    private static boolean matchesFilter(final Object chapter, final Set<String> filter) {
        if (idMatches(chapter, filter)) {
            return true;
        }
        for (final Object quest : questsOf(chapter)) {
            if (idMatches(quest, filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Progress means the chapter itself is completed or at least one counting quest in it is; when
     * a filter does not name the chapter, only the quests it names are checked.
     */
    private static boolean hasProgress(final Object chapter, final Object data, final Set<String> filter) {
        if (isCompleted(data, chapter)) {
            return true;
        }
        for (final Object quest : relevantQuests(chapter, filter)) {
            if (!countsTowardCompletion(quest, data, filter)) {
                continue;
            }
            if (isCompleted(data, quest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A chapter counts as complete when it is marked completed itself, or when it has at least one
     * required quest and every required quest whose dependencies are met has been completed.
     */
    private static boolean isChapterComplete(final Object chapter, final Object data, final Set<String> filter) {
        // With a filter that does not name this chapter, the chapter's own completed flag is
        // ignored and only the filtered quests decide.
        if (!filter.isEmpty() && !idMatches(chapter, filter)) {
            // Chapter is not part of the filter set; only its quests are.
        } else if (isCompleted(data, chapter)) {
            return true;
        }

        final List<Object> quests = relevantQuests(chapter, filter);
        boolean anyRequired = false;
        for (final Object quest : quests) {
            if (!countsTowardCompletion(quest, data, filter)) {
                continue;
            }
            anyRequired = true;
            // Quests still locked behind unmet dependencies do not block completion, so a finished
            // opener with locked follow-ups already makes the chapter complete. A chapter with no
            // counting quests returns false through anyRequired.
            if (!isCompleted(data, quest) && dependenciesMet(quest, data)) {
                return false;
            }
        }
        return anyRequired;
    }

    /**
     * Hidden quests never count; quests named by the filter count even when optional; any other
     * quest counts unless it is optional for progression.
     */
    private static boolean countsTowardCompletion(final Object quest, final Object data, final Set<String> filter) {
        if (isAlwaysInvisible(quest)) {
            return false;
        }
        if (!filter.isEmpty() && idMatches(quest, filter)) {
            return true;
        }
        return !isOptionalForProgression(quest, data);
    }

    /**
     * Prefers the mod's answer taking the team data; when that is absent or not a Boolean,
     * optional or repeatable quests are treated as optional.
     */
    private static boolean isOptionalForProgression(final Object quest, final Object data) {
        final Object flagged = call(quest, "isOptionalForProgression", data);
        if (flagged instanceof Boolean optional) {
            return optional;
        }
        return Boolean.TRUE.equals(call(quest, "isOptional"))
            || Boolean.TRUE.equals(call(quest, "canBeRepeated"));
    }

    /**
     * Asks the team data first, then the quest; if neither gives a Boolean the dependencies are
     * assumed met, so any incomplete counting quest then blocks completion.
     */
    private static boolean dependenciesMet(final Object quest, final Object data) {
        final Object onData = call(data, "areDependenciesComplete", quest);
        if (onData instanceof Boolean dataValue) {
            return dataValue;
        }
        final Object onQuest = call(quest, "areDependenciesComplete", data);
        if (onQuest instanceof Boolean questValue) {
            return questValue;
        }
        return true;
    }

    /**
     * Without a filter, or when the filter names the chapter, all its quests are relevant;
     * otherwise only quests whose ids are in the filter.
     */
    private static List<Object> relevantQuests(final Object chapter, final Set<String> filter) {
        final List<Object> quests = questsOf(chapter);
        if (filter.isEmpty() || idMatches(chapter, filter)) {
            return quests;
        }
        final List<Object> matched = new ArrayList<>();
        for (final Object quest : quests) {
            if (idMatches(quest, filter)) {
                matched.add(quest);
            }
        }
        return matched;
    }

    /**
     * Resolves a marker id to a chapter or quest. An id that parses as unsigned hex, such as 1a2b
     * (6699), is first tried through the quest file's get(long); if that finds nothing or the id
     * is not hex, chapters and their quests are scanned and the first id match wins.
     */
    private static Object findById(final Object file, final List<Object> chapters, final String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        final Long numeric = parseHexId(id);
        if (numeric != null) {
            final Object found = getByNumericId(file, numeric);
            if (found != null) {
                return found;
            }
        }

        final Set<String> needle = Set.of(id);
        for (final Object chapter : chapters) {
            if (idMatches(chapter, needle)) {
                return chapter;
            }
            for (final Object quest : questsOf(chapter)) {
                if (idMatches(quest, needle)) {
                    return quest;
                }
            }
        }
        return null;
    }

    /**
     * Quests map to their chapter through getQuestChapter or getChapter; an object answering
     * neither, such as a chapter, maps to itself.
     */
    private static Object chapterOf(final Object object) {
        if (object == null) {
            return null;
        }
        Object chapter = call(object, "getQuestChapter");
        if (chapter != null) {
            return chapter;
        }
        chapter = call(object, "getChapter");
        return chapter != null ? chapter : object;
    }

    /**
     * Tries the exact get(long) signature first and, if that reflective step fails, falls back to
     * call's name-and-arity match with a boxed Long.
     */
    private static Object getByNumericId(final Object file, final long id) {
        try {
            final Method method = file.getClass().getMethod("get", long.class);
            method.setAccessible(true);
            return method.invoke(file, id);
        } catch (final ReflectiveOperationException ignored) {
            return call(file, "get", id);
        }
    }

    /**
     * Accepts up to 16 hex digits in either case; anything else yields null, which sends findById
     * straight to the scan.
     */
    private static Long parseHexId(final String id) {
        try {
            return Long.parseUnsignedLong(id, 16);
        } catch (final NumberFormatException ignored) {
            return null;
        }
    }

    private static boolean isAlwaysInvisible(final Object object) {
        final Object value = call(object, "isAlwaysInvisible");
        return Boolean.TRUE.equals(value);
    }

    /**
     * Only a Boolean TRUE counts, so null from a failed call reads as not completed.
     */
    private static boolean isCompleted(final Object data, final Object object) {
        return Boolean.TRUE.equals(call(data, "isCompleted", object));
    }

    /**
     * Copies the quest collection without null entries; a missing method or a result that is not a
     * collection gives an immutable empty list.
     */
    private static List<Object> questsOf(final Object chapter) {
        final Object value = call(chapter, "getQuests");
        if (value instanceof Collection<?> collection) {
            final List<Object> quests = new ArrayList<>();
            for (final Object quest : collection) {
                if (quest != null) {
                    quests.add(quest);
                }
            }
            return quests;
        }
        return List.of();
    }

    private static boolean idMatches(final Object object, final Set<String> filter) {
        for (final String id : idsOf(object)) {
            if (filter.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers up to three normalized ids: the code string, getId as unsigned hex and the public id
     * field as unsigned hex, with the set collapsing duplicates when getId and the field agree. An
     * id of -1 becomes ffffffffffffffff, not -1.
     */
    private static Set<String> idsOf(final Object object) {
        final Set<String> ids = new LinkedHashSet<>();
        final Object code = call(object, "getCodeString");
        if (code != null) {
            addNormalized(ids, String.valueOf(code));
        }

        final Object rawId = call(object, "getId");
        if (rawId instanceof Number number) {
            addNormalized(ids, Long.toUnsignedString(number.longValue(), 16));
        }

        final Long fieldId = longField(object, "id");
        if (fieldId != null) {
            addNormalized(ids, Long.toUnsignedString(fieldId, 16));
        }
        return ids;
    }

    /**
     * Ids that normalize to an empty string are not added.
     */
    private static void addNormalized(final Set<String> ids, final String raw) {
        final String normalized = TabConfig.normalizeQuestId(raw);
        if (!normalized.isEmpty()) {
            ids.add(normalized);
        }
    }

    /**
     * Reads only public fields, inherited ones included; a missing field or non-numeric value
     * gives null.
     */
    private static Long longField(final Object object, final String name) {
        try {
            final Field field = object.getClass().getField(name);
            final Object value = field.get(object);
            return value instanceof Number number ? number.longValue() : null;
        } catch (final ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Invokes the first public method whose name and argument count match, without checking
     * parameter types; a null target, no matching method or a reflective failure give null, which
     * callers read as absent.
     */
    private static Object call(final Object target, final String name, final Object... args) {
        if (target == null) {
            return null;
        }
        try {
            for (final Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                method.setAccessible(true);
                return method.invoke(target, args);
            }
            return null;
        } catch (final ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Title plus the millisecond time it was computed, compared against CACHE_MS in of.
     */
    private record Cached(String title, long at) {
    }

    /** Matches a brace-wrapped lang reference such as {@code {ftbquests.chapter.x}}. */
    private static final Pattern BRACE_KEY = Pattern.compile("\\{([^{}]+)}");

    /**
     * Tries three sources in order and returns the first that survives meaningfulTitle: the raw
     * title with lang keys resolved, the prettified file name, then the text of the getTitle
     * component.
     */
    private static String titleOf(final Object chapter) {
        try {
            String raw = stringValue(chapter, "getRawTitle");
            final String filename = stringValue(chapter, "getFilename");

            String title = meaningfulTitle(resolveLangKeys(raw));
            if (!title.isBlank()) {
                return title;
            }

            title = meaningfulTitle(prettyKey(filename));
            if (!title.isBlank()) {
                return title;
            }

            title = meaningfulTitle(componentTitle(chapter));
            return title.isBlank() ? "" : title;
        } catch (final Exception ignored) {
            return "";
        }
    }

    /**
     * Treats a missing value, blank text and the literal text null alike as empty.
     */
    private static String stringValue(final Object chapter, final String method) {
        final Object value = call(chapter, method);
        if (value == null) {
            return "";
        }
        final String text = String.valueOf(value);
        return text.isBlank() || "null".equals(text) ? "" : text;
    }

    /**
     * Uses the component's text only when it is not itself an untranslated key.
     */
    private static String componentTitle(final Object chapter) {
        final Object title = call(chapter, "getTitle");
        if (title instanceof Component component) {
            final String text = component.getString();
            if (text != null && !text.isBlank() && !looksLikeLangKey(text)) {
                return resolveLangKeys(text);
            }
        }
        return "";
    }

    /**
     * Text without braces is translated as a whole only when it looks like a lang key, otherwise
     * returned as written. With braces, each {key} is replaced in place: keys starting with @ and
     * placeholder keys vanish, the rest go through displayKey.
     */
    private static String resolveLangKeys(final String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        final Matcher matcher = BRACE_KEY.matcher(raw);
        if (!matcher.find()) {
            return looksLikeLangKey(raw) ? displayKey(raw) : raw;
        }
        // Needed because the probing find already consumed the first match.
        matcher.reset();
        final StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            final String inner = matcher.group(1);
            final String replacement = inner.startsWith("@") || isPlaceholderKey(inner) ? "" : displayKey(inner);
            // quoteReplacement stops a $ or backslash in a translated title from being read as a
            // group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Falls back to the prettified key when translation is missing, still looks like a key or is a
     * placeholder; an untranslated ftbquests.chapter.getting_started becomes Getting Started.
     */
    private static String displayKey(final String key) {
        if (isPlaceholderKey(key)) {
            return "";
        }
        final String translated = translate(key);
        if (translated.isBlank() || looksLikeLangKey(translated) || isPlaceholderTitle(translated)) {
            final String pretty = prettyKey(key);
            return isPlaceholderTitle(pretty) ? "" : pretty;
        }
        return translated;
    }

    /**
     * Tries m_237115_ on Component, then the Language singleton by reflection; a result equal to
     * the key counts as untranslated, and the key itself comes back when both attempts fail.
     */
    private static String translate(final String key) {
        try {
            final String text = Component.m_237115_(key).getString();
            if (text != null && !text.isBlank() && !text.equals(key)) {
                return text;
            }
        } catch (final Exception ignored) {
        }
        try {
            final Class<?> language = Class.forName("net.minecraft.locale.Language");
            final Object instance = language.getMethod("getInstance").invoke(null);
            final Object value = language.getMethod("getOrDefault", String.class).invoke(instance, key);
            if (value instanceof String text && !text.isBlank() && !text.equals(key)) {
                return text;
            }
        } catch (final Exception ignored) {
        }
        return key;
    }

    /**
     * Brace-wrapped text is always a key; otherwise a key is dotted, all lowercase and without
     * whitespace, so ftbquests.chapter.x is one and Chapter One is not.
     */
    private static boolean looksLikeLangKey(final String text) {
        final String stripped = text.strip();
        if (stripped.startsWith("{") && stripped.endsWith("}")) {
            return true;
        }
        return stripped.contains(".")
            && stripped.equals(stripped.toLowerCase(Locale.ROOT))
            && stripped.chars().noneMatch(Character::isWhitespace);
    }

    /**
     * Strips a .snbt suffix, keeps what follows the last dot or slash unless that separator ends
     * the text, then title-cases words split on runs of underscores and hyphens. Example:
     * chapters/the_nether.snbt gives The Nether, and chapter_ii gives Chapter II because words of
     * up to six Roman numeral letters are upper-cased.
     */
    private static String prettyKey(final String key) {
        String tail = key;
        if (tail.toLowerCase(Locale.ROOT).endsWith(".snbt")) {
            tail = tail.substring(0, tail.length() - 5);
        }
        final int separator = Math.max(tail.lastIndexOf('.'), tail.lastIndexOf('/'));
        if (separator >= 0 && separator < tail.length() - 1) {
            tail = tail.substring(separator + 1);
        }
        final String[] parts = tail.split("[_\\-]+");
        final StringBuilder out = new StringBuilder();
        for (final String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            if (part.matches("(?i)[ivxlcdm]+") && part.length() <= 6) {
                out.append(part.toUpperCase(Locale.ROOT));
            } else {
                out.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) {
                    out.append(part.substring(1).toLowerCase(Locale.ROOT));
                }
            }
        }
        return out.toString();
    }

    private static String meaningfulTitle(final String raw) {
        final String cleaned = cleanTitle(raw);
        return isPlaceholderTitle(cleaned) ? "" : cleaned;
    }

    /**
     * Blank, title, unnamed, any key ending in .title and the ftbquests-prefixed forms count as
     * placeholders and are dropped rather than shown.
     */
    private static boolean isPlaceholderKey(final String key) {
        final String normalized = key == null ? "" : key.strip().toLowerCase(Locale.ROOT);
        return normalized.isEmpty()
            || normalized.equals("title")
            || normalized.equals("ftbquests.title")
            || normalized.endsWith(".title")
            || normalized.equals("unnamed")
            || normalized.equals("ftbquests.unnamed");
    }

    /**
     * Counterpart for finished text: blank, title, unnamed or null, compared case-insensitively
     * after trimming.
     */
    private static boolean isPlaceholderTitle(final String text) {
        final String normalized = text == null ? "" : text.strip().toLowerCase(Locale.ROOT);
        return normalized.isEmpty()
            || normalized.equals("title")
            || normalized.equals("unnamed")
            || normalized.equals("null");
    }

    /**
     * Turns section signs, ampersands and newlines into spaces and trims, then cuts to 24
     * characters and trims again, so a 30-character title keeps its first 24 minus any trailing
     * space.
     */
    private static String cleanTitle(final String raw) {
        if (raw == null) {
            return "";
        }
        String cleaned = raw
            .replace('\u00a7', ' ')
            .replace('&', ' ')
            .replace('\n', ' ')
            .strip();
        if (cleaned.length() > 24) {
            cleaned = cleaned.substring(0, 24).strip();
        }
        return cleaned;
    }
}
