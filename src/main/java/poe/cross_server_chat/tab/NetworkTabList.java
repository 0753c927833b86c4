/*
 * Keeps a network-wide tab list in step across servers by swapping plain-text roster payloads
 * through a Discord bridge. Each tick expires stale remote rosters, manages the scoreboard list
 * slot, and publishes the local roster every 15 seconds, or sooner when a join, leave, start or
 * request sets a flag. Incoming payloads are parsed into RemoteServer entries keyed by lower-cased
 * server name. When an entry changes, a refresh rebuilds the header, the footer and each viewer's
 * display names on the server thread. Remote rosters also feed a skin-sync helper and the
 * server-list hover. Until start sets the server, refresh and publish return without doing
 * anything.
 */
package poe.cross_server_chat.tab;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

import poe.cross_server_chat.Config;
import poe.cross_server_chat.Cross_server_chat;
import poe.cross_server_chat.RankConfig;
import poe.cross_server_chat.ServerIdentity;
import poe.cross_server_chat.TabConfig;
import poe.cross_server_chat.discord.DiscordBridge;

public class NetworkTabList {
    /**
     * Outgoing payloads begin with a leading marker character followed by "TAB|". extractPayload
     * also accepts a bare "TAB|" when it stands at a word boundary.
     */
    public static final String PREFIX = "\u2063TAB|";

    /**
     * Regular publish period. A flagged publish can happen sooner than this.
     */
    private static final long PUBLISH_INTERVAL_MS = 15_000L;
    /**
     * A remote roster older than 75 seconds, which is five publish periods, is shown as offline.
     */
    private static final long REMOTE_LIVE_MS = PUBLISH_INTERVAL_MS * 5;
    /**
     * A remote entry that has had no update for 30 minutes is dropped from the map entirely.
     */
    private static final long REMOTE_GONE_MS = 30L * 60 * 1000;
    /**
     * Sent in place of the player list when this server stops, so peers can mark it offline at
     * once.
     */
    private static final String OFFLINE_TOKEN = "!OFFLINE";

    /**
     * Keys are lower-cased, so payloads whose server names differ only in case overwrite the same
     * entry.
     */
    private final Map<String, RemoteServer> remotes = new ConcurrentHashMap<>();
    private final RemoteSkinSync skins = new RemoteSkinSync();
    private DiscordBridge discord;
    private volatile MinecraftServer server;
    private volatile long lastPublish;
    /**
     * Set by joins, leaves, start and requestPublish. tick clears it and then publishes.
     */
    private volatile boolean publishNow;
    /**
     * Name of the objective taken out of display slot 0, so it can be put back once hiding is
     * turned off.
     */
    private volatile String savedListObjective;
    /**
     * Counts ticks so that scores are re-sent and the hover is reapplied once every 20 ticks.
     */
    private int listScoreTick;

    public void start(MinecraftServer server, DiscordBridge discord) {
        this.server = server;
        this.discord = discord;
        // Makes the first tick publish at once instead of waiting a full interval.
        this.publishNow = true;
        refresh();
    }

    public void stop() {
        MinecraftServer current = server;
        if (current != null) skins.clear(current);
        DiscordBridge bridge = discord;
        // Announces this server as offline with an empty roster, so peers do not keep showing it
        // for the 75-second live window.
        if (bridge != null) bridge.publishTabList(pack(List.of(), 0, true));
        // Cleared after the offline publish, so later refresh and publish calls do nothing.
        this.server = null;
        remotes.clear();
    }

    public static boolean isPayload(String content) {
        return extractPayload(content) != null;
    }

    public static boolean isOwnPayload(String content) {
        TabPayload payload = unpack(content);
        if (payload == null) return false;
        // A non-blank identity decides the match. Only payloads without one fall back to comparing
        // server names.
        if (payload.identity() != null && !payload.identity().isBlank()) return payload.identity().equalsIgnoreCase(ServerIdentity.id());
        return payload.serverName() != null && payload.serverName().equalsIgnoreCase(Config.serverName);
    }

    public void requestPublish() {
        publishNow = true;
    }

    /**
     * Any exception, such as a timestamp with too many digits for parseLong, is logged and the
     * payload is dropped.
     */
    public void applyRemote(String content) {
        try {
            applyRemoteUnsafe(content);
        } catch (Throwable t) {
            Cross_server_chat.LOGGER.warn("Failed to apply remote TAB roster: {}", t.toString());
        }
    }

    private void applyRemoteUnsafe(String content) {
        TabPayload payload = unpack(content);
        if (payload == null) return;
        // Ignores this server's own payloads when they come back, matched by name or identity.
        if (payload.serverName().equalsIgnoreCase(Config.serverName)) return;
        if (payload.identity() != null && !payload.identity().isBlank() && payload.identity().equalsIgnoreCase(ServerIdentity.id())) return;

        long now = System.currentTimeMillis();
        // A timestamp of zero or less, or one more than 5 seconds ahead, is replaced by the local
        // time. For example, a peer whose clock is 10 seconds fast is treated as just updated.
        long updatedAt = payload.updatedAt() <= 0 || payload.updatedAt() > now + 5_000
                ? now
                : payload.updatedAt();
        // A stale or offline payload is still stored, but with no players and online set to false.
        // expireStale later removes it after 30 minutes.
        boolean stale = payload.offline() || now - updatedAt > REMOTE_LIVE_MS;
        RemoteServer next = new RemoteServer(payload.serverName(), stale ? List.of() : payload.players(), updatedAt,
                payload.maxPlayers(), !stale);
        RemoteServer previous = remotes.put(payload.serverName().toLowerCase(Locale.ROOT), next);
        MinecraftServer current = server;
        if (current != null) skins.sync(current, allRemotePlayers());
        // updatedAt is left out of the comparison, so a heartbeat carrying the same roster does
        // not trigger a refresh.
        boolean changed = previous == null || !previous.name().equals(next.name())
                || !previous.players().equals(next.players()) || previous.maxPlayers() != next.maxPlayers()
                || previous.online() != next.online();
        if (changed && TabConfig.enabled) refresh();
    }

    public void onPlayerJoin(ServerPlayer player) {
        // Calls forget with the joining player's UUID before the tab data and remote skins are
        // sent to them.
        skins.forget(player.m_20148_());
        sendTo(player);
        skins.sendTo(player, allRemotePlayers());
        publishNow = true;
    }

    public void onPlayerLeave(ServerPlayer player) {
        // Passes the leaving player to remember, then resyncs skins for all remote players.
        skins.remember(player);
        MinecraftServer current = player.f_8924_;
        if (current != null) skins.sync(current, allRemotePlayers());
        publishNow = true;
        refresh();
    }

    /**
     * Looks the name up case-insensitively in three places: local online players first, then
     * remote entries that carry a UUID, then the skin helper. A null or blank name returns null.
     */
    public UUID uuidOf(String name) {
        if (name == null || name.isBlank()) return null;
        MinecraftServer current = server;
        if (current != null) {
            for (ServerPlayer player : current.m_6846_().m_11314_()) if (name.equalsIgnoreCase(player.m_36316_().getName())) return player.m_20148_();
        }
        for (RemotePlayer player : allRemotePlayers()) {
            if (player.uuid() != null && name.equalsIgnoreCase(player.name())) return player.uuid();
        }
        return skins.uuidOf(name);
    }

    public void rememberSkin(String playerName, UUID uuid) {
        skins.remember(playerName, uuid);
        MinecraftServer current = server;
        if (current != null) skins.sync(current, allRemotePlayers());
    }

    public void tick() {
        expireStale();
        MinecraftServer current = server;
        if (current != null) {
            // Both steps run in the same call. When the value before the increment is a multiple
            // of 20, forcing is on, and the incremented value leaves remainder 1, which applies
            // the hover. For example, 0 forces and the counter becomes 1.
            hideListScores(current, listScoreTick++ % 20 == 0);
            if (listScoreTick % 20 == 1) {
                ServerListHover.apply(current, this);
            }
        }
        long now = System.currentTimeMillis();
        // Skips the publish unless it is flagged or 15 seconds have passed since the last one.
        if (!publishNow && now - lastPublish < PUBLISH_INTERVAL_MS) return;
        publishNow = false;
        lastPublish = now;
        publish();
    }

    public void refresh() {
        MinecraftServer current = server;
        if (current == null) return;
        // All packet sending in the refresh is bundled into one task. It runs directly when
        // m_18695_ holds, and otherwise it is queued with execute.
        Runnable run = () -> {
            // The server field is read again because a queued task may run after stop has cleared
            // it.
            MinecraftServer server = this.server;
            if (server == null) return;
            // When the tab list is disabled, empty components are sent, which clears any header or
            // footer shown earlier.
            Component header = TabConfig.enabled ? header(server) : Component.m_237119_();
            Component footer = TabConfig.enabled ? footer(server) : Component.m_237119_();
            for (ServerPlayer player : server.m_6846_().m_11314_())
                player.f_8906_.m_9829_(new ClientboundTabListPacket(header, footer));
            sendTabNames(server);
            hideListScores(server, true);
            ServerListHover.apply(server, this);
        };
        if (current.m_18695_()) run.run(); else current.execute(run);
    }

    /**
     * Sends the header and footer to the given player only. Display names and the score slot still
     * go to every online player.
     */
    public void sendTo(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        Component header = TabConfig.enabled ? header(server) : Component.m_237119_();
        Component footer = TabConfig.enabled ? footer(server) : Component.m_237119_();
        player.f_8906_.m_9829_(new ClientboundTabListPacket(header, footer));
        sendTabNames(server);
        hideListScores(server, true);
    }

    private void publish() {
        DiscordBridge out = discord;
        MinecraftServer current = server;
        if (out == null || current == null) return;
        // The local roster is sorted case-insensitively and sent with the configured player
        // maximum. The refresh afterwards updates the local view as well.
        String payload = pack(localPlayers(current), current.m_7418_(), false);
        out.publishTabList(payload);
        if (TabConfig.enabled) refresh();
    }

    /**
     * Applies two age limits to each entry. For example, an online entry aged 80 seconds is
     * replaced by an empty offline copy, and any entry aged 31 minutes is removed. Skins and the
     * tab list are refreshed only if something changed.
     */
    private void expireStale() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        var iterator = remotes.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            RemoteServer remote = entry.getValue();
            long age = now - remote.updatedAt();
            if (age > REMOTE_GONE_MS) {
                iterator.remove();
                changed = true;
            } else if (remote.online() && age > REMOTE_LIVE_MS) {
                // updatedAt is kept, so the same entry still reaches the 30-minute removal limit.
                entry.setValue(new RemoteServer(remote.name(), List.of(), remote.updatedAt(), remote.maxPlayers(), false));
                changed = true;
            }
        }
        if (changed) {
            MinecraftServer current = server;
            if (current != null) skins.sync(current, allRemotePlayers());
            if (TabConfig.enabled) refresh();
        }
    }

    // Builds a display-name update per viewer so each viewer sees its own entry in the self format.
    private static void sendTabNames(MinecraftServer server) {
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.isEmpty()) return;
        for (ServerPlayer viewer : players) {
            // The packet is encoded by hand. The buffer holds the action set, the entry count, and
            // then a UUID and an optional display name for each entry.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.m_245616_(EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME),
                    ClientboundPlayerInfoUpdatePacket.Action.class);
            buf.m_130130_(players.size());
            for (ServerPlayer player : players) {
                buf.m_130077_(player.m_20148_());
                if (!TabConfig.enabled) {
                    // Writing a null display name tells clients to show the plain profile name
                    // when the feature is off.
                    buf.m_236821_((Component) null, (target, text) -> target.m_130083_(text));
                } else {
                    boolean self = player.m_20148_().equals(viewer.m_20148_());
                    String format = self ? TabConfig.tabSelfFormat : TabConfig.tabNameFormat;
                    Component name = TabText.parse(formatTabName(format, player));
                    buf.m_236821_(name, (target, text) -> target.m_130083_(text));
                }
            }
            // Rewinds the reader to the start, so the packet constructor decodes the buffer from
            // the first byte written.
            buf.readerIndex(0);
            viewer.f_8906_.m_9829_(new ClientboundPlayerInfoUpdatePacket(buf));
        }
    }

    /**
     * Works on display slot 0. While hiding is enabled, any objective found there is remembered
     * and cleared, and an empty-slot packet goes to every player when forced or when something was
     * cleared. Once hiding is disabled, the remembered objective is restored only if it still
     * exists and the slot is still empty.
     */
    private void hideListScores(MinecraftServer server, boolean force) {
        Scoreboard scoreboard = server.m_129896_();
        boolean hide = TabConfig.enabled && TabConfig.mineAndSlash;
        boolean changed = false;
        if (hide) {
            Objective list = scoreboard.m_83416_(0);
            if (list != null) {
                // Replaced each time a new objective shows up in the slot, so only the most recent
                // one is restored.
                savedListObjective = list.m_83320_();
                scoreboard.m_7136_(0, null);
                changed = true;
            }
            if (force || changed) {
                var packet = new ClientboundSetDisplayObjectivePacket(0, null);
                for (ServerPlayer player : server.m_6846_().m_11314_()) player.f_8906_.m_9829_(packet);
            }
        } else if (savedListObjective != null) {
            Objective restore = scoreboard.m_83477_(savedListObjective);
            if (restore != null && scoreboard.m_83416_(0) == null) {
                scoreboard.m_7136_(0, restore);
            }
            savedListObjective = null;
        }
    }

    /**
     * Expands placeholders in a fixed order: rank, chapter, level, then player and server. An
     * empty value removes its token together with one adjoining space, or its bracket and label
     * form. For example, "%rank% %player%" with no rank becomes the plain player name.
     */
    private static String formatTabName(String template, ServerPlayer player) {
        String chapter = FtbQuestChapters.of(player);
        String level = MineAndSlashLevels.of(player);
        String prefix = RankConfig.prefixOf(player);
        String name = template;

        if (prefix.isEmpty()) {
            name = name.replaceAll("(?i) %rank%", "")
                    .replaceAll("(?i)%rank% ", "")
                    .replaceAll("(?i)%rank%", "");
        } else if (name.toLowerCase(Locale.ROOT).contains("%rank%")) {
            // %rank% is matched case-insensitively. quoteReplacement keeps any $ or backslash in
            // the prefix literal.
            name = name.replaceAll("(?i)%rank%", Matcher.quoteReplacement(prefix));
        } else {
            // If the template has no rank token, the prefix is put directly in front of the whole
            // name.
            name = prefix + name;
        }

        if (chapter.isEmpty()) {
            name = name.replace(" [%chapter%]", "")
                    .replace("[%chapter%] ", "")
                    .replace("[%chapter%]", "")
                    .replace(" [%ftbchapter%]", "")
                    .replace("[%ftbchapter%] ", "")
                    .replace("[%ftbchapter%]", "")
                    .replace("%chapter%", "")
                    .replace("%ftbchapter%", "");
        } else {
            // The chapter and level tokens are replaced case-sensitively, unlike %rank%.
            name = name.replace("%chapter%", chapter).replace("%ftbchapter%", chapter);
        }

        if (level.isEmpty()) {
            name = name.replace(" lvl:%level%", "")
                    .replace("lvl:%level% ", "")
                    .replace("lvl:%level%", "")
                    .replace("%level%", "")
                    .replace("%lvl%", "");
        } else {
            name = name.replace("%level%", level).replace("%lvl%", level);
        }

        // %player% and %server% are replaced last, so these tokens inside an inserted prefix,
        // chapter or level are expanded too.
        return name.replace("%player%", player.m_36316_().getName())
                .replace("%server%", Config.serverName);
    }

    private Component header(MinecraftServer server) {
        return render(TabConfig.header, server);
    }

    private Component footer(MinecraftServer server) {
        return render(TabConfig.footer, server);
    }

    /**
     * online is the network total, including this server. worlds excludes the group whose name
     * matches this server. Lines that render visually blank are dropped, except lines that contain
     * %worlds%, and a newline is placed only between lines that are kept.
     */
    private Component render(List<String> lines, MinecraftServer server) {
        List<ServerPlayers> groups = groups(server);
        int online = groups.stream().mapToInt(group -> group.players().size()).sum();
        List<ServerPlayers> worlds = groups.stream()
                .filter(g -> !g.name().equalsIgnoreCase(Config.serverName)).toList();
        int tps = tps(server);
        MutableComponent out = Component.m_237119_();
        boolean emitted = false;
        for (String line : lines) {
            for (String expanded : expandWorlds(line, worlds)) {
                String raw = applyScalars(expanded, server, online);
                // %tps% is replaced by a sample value before the blank test, so a line holding
                // only the TPS token still counts as visible.
                String probe = raw.replace("%tps%", "20");
                if (TabText.visuallyBlank(probe) && line.toLowerCase(Locale.ROOT).indexOf("%worlds%") < 0) continue;
                if (emitted) out.m_7220_(Component.m_237113_("\n"));
                emitted = true;
                out.m_7220_(TabText.parseWithTps(raw, tps));
            }
        }
        return out;
    }

    // Expands a `%worlds%` token into one line per other server, using the empty or populated
    // template; `%players%` lists that server's players. A line without `%worlds%` passes through untouched.
    private static List<String> expandWorlds(String line, List<ServerPlayers> worlds) {
        // The token is found case-insensitively, and the text around it is kept on every generated
        // line.
        int token = line.toLowerCase(Locale.ROOT).indexOf("%worlds%");
        if (token < 0) return List.of(line);
        String prefix = line.substring(0, token);
        String suffix = line.substring(token + "%worlds%".length());
        // If there are no other online servers, the line disappears entirely instead of rendering
        // empty.
        if (worlds.isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        for (ServerPlayers world : worlds) {
            String template = world.players().isEmpty() ? TabConfig.worldEmpty : TabConfig.worldLine;
            out.add(prefix + applyWorld(template, world) + suffix);
        }
        return out;
    }

    private static String applyWorld(String template, ServerPlayers world) {
        return template.replace("%world%", world.name())
                .replace("%count%", Integer.toString(world.players().size()))
                .replace("%players%", formatPlayers(world.players()));
    }

    /**
     * A cap of zero or less lists every name. For example, 7 names with a cap of 5 show 5 names,
     * and the more-format receives 2. That tail is appended without a separator.
     */
    private static String formatPlayers(List<String> names) {
        int size = names.size();
        int cap = TabConfig.maxPlayersListed;
        int shown = cap <= 0 ? size : Math.min(cap, size);
        List<String> formatted = new ArrayList<>();
        for (int i = 0; i < shown; i++) formatted.add(TabConfig.playerFormat.replace("%player%", names.get(i)));
        String list = String.join(TabConfig.playerSeparator, formatted);
        int more = size - shown;
        if (more <= 0) return list;
        String tail = TabConfig.playerMoreFormat.replace("%more%", Integer.toString(more));
        return list.isEmpty() ? tail : list + tail;
    }

    /**
     * %online% is the network-wide count, while %local% and %max% come from this server alone.
     */
    private static String applyScalars(String text, MinecraftServer server, int online) {
        return text
                .replace("%title%", TabConfig.title)
                .replace("%subtitle%", TabConfig.subtitle)
                .replace("%server%", Config.serverName)
                .replace("%online%", Integer.toString(online))
                .replace("%local%", Integer.toString(server.m_7416_()))
                .replace("%max%", Integer.toString(server.m_7418_()));
    }

    /**
     * Converts milliseconds per tick into whole ticks per second, clamped to the range 1 to 20.
     * For example, 100 ms gives 10, 40 ms gives 25 which is capped to 20, and 0 or less gives 20.
     */
    private static int tps(MinecraftServer server) {
        float mspt = server.m_129903_();
        if (mspt <= 0.0f) return 20;
        return Math.max(1, Math.min(20, Math.round(1000.0f / mspt)));
    }

    /**
     * The local entry comes first, and only if configured. Online remotes follow, sorted by
     * lower-cased name. Every entry built here has up set to true.
     */
    public List<WorldCount> worldCounts(MinecraftServer server) {
        List<WorldCount> out = new ArrayList<>();
        if (Config.serverListIncludeLocal && server != null) {
            out.add(new WorldCount(Config.serverName, server.m_7416_(), server.m_7418_(), true));
        }
        remotes.values().stream()
                .filter(RemoteServer::online)
                .sorted(Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT)))
                .forEach(r -> out.add(new WorldCount(r.name(), r.players().size(), r.maxPlayers(), true)));
        return out;
    }

    /**
     * The local group always comes first, even with no players, followed by online remotes sorted
     * by name. Offline remotes are left out.
     */
    private List<ServerPlayers> groups(MinecraftServer server) {
        List<ServerPlayers> groups = new ArrayList<>();
        groups.add(new ServerPlayers(Config.serverName, localPlayers(server).stream().map(RemotePlayer::name).toList(), true));
        remotes.values().stream()
                .filter(RemoteServer::online)
                .sorted(Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT)))
                .forEach(r -> groups.add(new ServerPlayers(r.name(), r.players().stream().map(RemotePlayer::name).toList(), true)));
        return groups;
    }

    /**
     * Includes offline entries as well, but their rosters are empty, so they add no players.
     */
    private List<RemotePlayer> allRemotePlayers() {
        List<RemotePlayer> all = new ArrayList<>();
        remotes.values().forEach(r -> all.addAll(r.players()));
        return all;
    }

    private static List<RemotePlayer> localPlayers(MinecraftServer server) {
        return server.m_6846_().m_11314_().stream()
                .map(player -> new RemotePlayer(player.m_36316_().getName(), player.m_20148_()))
                .sorted(Comparator.comparing(RemotePlayer::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Produces "PREFIX identity|server|millis|max|names". Separator characters are stripped from
     * names so the fields stay unambiguous. A player is added only if at least 80 characters of
     * the 1700 budget would remain. For example, a first part of 50 characters leaves 1650, and
     * each later part also costs one character for its comma.
     */
    static String pack(List<RemotePlayer> players, int maxPlayers, boolean offline) {
        String safeServer = Config.serverName.replace("|", "").replace("\n", "");
        List<String> parts = new ArrayList<>();
        int budget = 1700;
        if (!offline) {
            for (RemotePlayer player : players) {
                String name = player.name().replace("|", "").replace(",", "").replace("#", "").replace("\n", "");
                String part = player.uuid() == null ? name : name + "#" + player.uuid();
                int len = parts.isEmpty() ? part.length() : part.length() + 1;
                if (budget - len < 80) break;
                parts.add(part);
                budget -= len;
            }
        }
        String names = offline ? OFFLINE_TOKEN : String.join(",", parts);
        return PREFIX + ServerIdentity.id() + "|" + safeServer + "|" + System.currentTimeMillis() + "|" + Math.max(0, maxPlayers) + "|" + names;
    }

    /**
     * A marked prefix is accepted anywhere in the text. A bare "TAB|" is accepted only at the
     * start or after a character that is not a letter or digit, so "xTAB|" is rejected while "
     * TAB|" is accepted.
     */
    static String extractPayload(String content) {
        if (content == null || content.isEmpty()) return null;
        int marked = content.indexOf(PREFIX);
        if (marked >= 0) return content.substring(marked);
        int idx = content.indexOf("TAB|");
        if (idx < 0) return null;
        if (idx == 0) return content.substring(idx);
        char before = content.charAt(idx - 1);
        if (before == '\n' || before == '\u2063' || !Character.isLetterOrDigit(before)) return content.substring(idx);
        return null;
    }

    private static TabPayload unpack(String content) {
        String payload = extractPayload(content);
        if (payload == null) return null;
        // Removes one leading marker character, if present, before checking for the bare header.
        String payloadBody = payload.charAt(0) == '\u2063' ? payload.substring(1) : payload;
        if (!payloadBody.startsWith("TAB|")) return null;
        // The limit of 5 keeps any further pipe characters inside the last field, which is the
        // player list.
        String[] parts = payloadBody.substring("TAB|".length()).split("\\|", 5);
        if (parts.length < 2) return null;

        String identity = "";
        String serverName;
        String playerPart;
        long updatedAt = System.currentTimeMillis();
        int maxPlayers = 0;
        boolean offline = false;
        // A payload that starts with a UUID carries an identity. The timestamp and maximum are
        // optional and are taken only if they pass the digit checks. A payload without an identity
        // is read as the short form, server|players.
        if (isUuid(parts[0])) {
            identity = parts[0];
            serverName = parts[1];
            if (parts.length >= 5 && isEpoch(parts[2]) && isSmallInt(parts[3])) {
                updatedAt = Long.parseLong(parts[2]);
                maxPlayers = Integer.parseInt(parts[3]);
                playerPart = parts[4];
            } else if (parts.length >= 4 && isEpoch(parts[2])) {
                updatedAt = Long.parseLong(parts[2]);
                playerPart = parts[3];
            } else {
                playerPart = parts.length > 2 ? parts[2] : "";
            }
        } else {
            serverName = parts[0];
            playerPart = parts[1];
        }
        if (serverName.isBlank()) return null;
        // The offline token is matched case-insensitively after trimming, and it means the player
        // list is empty.
        if (OFFLINE_TOKEN.equalsIgnoreCase(playerPart.strip())) {
            offline = true;
            playerPart = "";
        }
        List<RemotePlayer> players = playerPart.isBlank() ? List.of() : Arrays.stream(playerPart.split(","))
                .map(String::trim)
                .filter(token -> !token.isEmpty())
                .map(NetworkTabList::parsePlayer)
                .toList();
        return new TabPayload(identity, serverName, players, updatedAt, maxPlayers, offline);
    }

    private static boolean isUuid(String value) {
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * The split is made at the last '#'. A token with no '#', a '#' at either end, or a suffix
     * that is not a valid UUID is kept whole as the name, with no UUID.
     */
    private static RemotePlayer parsePlayer(String token) {
        int marker = token.lastIndexOf('#');
        if (marker <= 0 || marker == token.length() - 1) return new RemotePlayer(token, null);
        String name = token.substring(0, marker);
        try {
            return new RemotePlayer(name, UUID.fromString(token.substring(marker + 1)));
        } catch (IllegalArgumentException ignored) {
            return new RemotePlayer(token, null);
        }
    }

    /**
     * Twelve or more digits separates millisecond timestamps from small numbers such as a player
     * maximum.
     */
    private static boolean isEpoch(String value) {
        return value.length() >= 12 && value.chars().allMatch(Character::isDigit);
    }

    /**
     * At most five digits, so parseInt cannot overflow on it.
     */
    private static boolean isSmallInt(String value) {
        return value != null && !value.isBlank() && value.length() <= 5 && value.chars().allMatch(Character::isDigit);
    }

    /**
     * uuid is null when the payload gave none or the given one was not a valid UUID.
     */
    public record RemotePlayer(String name, UUID uuid) {}

    public record WorldCount(String name, int online, int max, boolean up) {}

    private record ServerPlayers(String name, List<String> players, boolean online) {}

    /**
     * online is false for stale or offline servers, whose rosters are then always empty.
     */
    private record RemoteServer(String name, List<RemotePlayer> players, long updatedAt, int maxPlayers, boolean online) {}
}
