/*
 * Reads a player's Mine and Slash level through reflection and returns it as text. of applies the
 * config and mod checks, serves a per-player value for three seconds and otherwise calls lookup,
 * which invokes Load.Unit(player).getLevel(). A missing class or method sets a sticky failed flag
 * that makes every later call return empty; other errors give an empty string for that call only.
 */
package poe.cross_server_chat.tab;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

import poe.cross_server_chat.TabConfig;

/**
 * Mine-and-Slash RPG level via its {@code Load.Unit(player).getLevel()} API. Reflection-guarded:
 * if the mod is absent or the lookup fails, this yields an empty string instead of throwing.
 */
public final class MineAndSlashLevels {
    private static final long CACHE_MS = 3_000;
    private static final Map<UUID, Cached> CACHE = new ConcurrentHashMap<>();
    private static volatile boolean failed;

    private MineAndSlashLevels() {
    }

    /**
     * Returns empty without caching when the feature is off, the player is null, the integration
     * has failed or mmorpg is not loaded; otherwise results, empty ones included, are cached per
     * player.
     */
    public static String of(final ServerPlayer player) {
        if (!TabConfig.mineAndSlash || player == null || failed || !ModList.get().isLoaded("mmorpg")) {
            return "";
        }
        final long now = System.currentTimeMillis();
        final Cached cached = CACHE.get(player.m_20148_());
        if (cached != null && now - cached.at() < CACHE_MS) {
            return cached.level();
        }
        final String level = lookup(player);
        CACHE.put(player.m_20148_(), new Cached(level, now));
        return level;
    }

    private static String lookup(final ServerPlayer player) {
        try {
            final Class<?> load = Class.forName("com.robertx22.mine_and_slash.uncommon.datasaving.Load");
            final Object data = load.getMethod("Unit", Entity.class).invoke(null, player);
            if (data == null) {
                return "";
            }
            final Object value = data.getClass().getMethod("getLevel").invoke(data);
            // Non-numeric values and levels of zero or below become empty text; other numbers are
            // narrowed with intValue, so 37 gives 37.
            if (!(value instanceof Number number) || number.intValue() <= 0) {
                return "";
            }
            return Integer.toString(number.intValue());
        } catch (final ClassNotFoundException | NoSuchMethodException exception) {
            failed = true;
            return "";
        } catch (final Throwable ignored) {
            return "";
        }
    }

    private record Cached(String level, long at) {
    }
}
