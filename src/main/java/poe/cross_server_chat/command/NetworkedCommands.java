/*
 * Registers operator-only Brigadier commands and runs a command across servers in two steps.
 * /server_all stores a normalized command in a pending map, keyed by the caller's UUID or the
 * shared CONSOLE id, with a 30-second expiry. /y removes that entry, runs the command locally and
 * passes it to DiscordBridge for publishing. Commands from other servers enter through
 * executeRemote, which skips ones whose source matches this server's name, tells online ops and
 * runs them as the server. /cross_server and its alias /csc share a help message, a tab subtree
 * and a reload that restarts the Discord bridge only when its connection settings changed.
 */
package poe.cross_server_chat.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import poe.cross_server_chat.Config;
import poe.cross_server_chat.Cross_server_chat;
import poe.cross_server_chat.RankConfig;
import poe.cross_server_chat.TabConfig;
import poe.cross_server_chat.discord.DiscordBridge;
import poe.cross_server_chat.tab.NetworkTabList;

/** OP-only commands: /server_all with /y confirmation, and /cross_server (alias /csc) for reload and TAB. */
public class NetworkedCommands {
    private static final long CONFIRM_MS = 30000L;

    /**
     * Every non-player source maps to this one id, so two such sources share a single pending slot
     * and the later /server_all replaces the earlier one.
     */
    private static final UUID CONSOLE = new UUID(0L, 0L);

    private final DiscordBridge discord;
    private final NetworkTabList tabList;
    /**
     * Holds at most one command per caller; a second /server_all before /y overwrites the first.
     * Entries leave only through confirm or clear, so expired ones stay until then.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public NetworkedCommands(DiscordBridge discord, NetworkTabList tabList) {
        this.discord = discord;
        this.tabList = tabList;
    }

    /**
     * Each root literal repeats the isOp requirement. tabCommand is called once per root, so
     * /cross_server and /csc each get their own identical subtree.
     */
    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("server_all")
                .requires(NetworkedCommands::isOp)
                .then(Commands.m_82129_("command", StringArgumentType.greedyString())
                        .executes(ctx -> request(ctx.getSource(), StringArgumentType.getString(ctx, "command")))));

        dispatcher.register(Commands.m_82127_("y")
                .requires(NetworkedCommands::isOp)
                .executes(ctx -> confirm(ctx.getSource())));

        dispatcher.register(Commands.m_82127_("cross_server")
                .requires(NetworkedCommands::isOp)
                .executes(ctx -> help(ctx.getSource()))
                .then(Commands.m_82127_("reload").executes(ctx -> reloadConfigs(ctx.getSource())))
                .then(tabCommand()));

        dispatcher.register(Commands.m_82127_("csc")
                .requires(NetworkedCommands::isOp)
                .executes(ctx -> help(ctx.getSource()))
                .then(Commands.m_82127_("reload").executes(ctx -> reloadConfigs(ctx.getSource())))
                .then(tabCommand()));
    }

    private LiteralArgumentBuilder<CommandSourceStack> tabCommand() {
        return Commands.m_82127_("tab")
                .executes(ctx -> tabStatus(ctx.getSource()))
                .then(Commands.m_82127_("on").executes(ctx -> setTab(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> setTab(ctx.getSource(), false)))
                .then(Commands.m_82127_("toggle").executes(ctx -> setTab(ctx.getSource(), !TabConfig.enabled)));
    }

    private static int help(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("CrossServerChat").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("  /cross_server reload  — reload config.toml, tab.toml, and ranks.toml").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("  /cross_server tab on|off  — custom TAB").m_130940_(ChatFormatting.GRAY)), false);
        return 1;
    }

    private int tabStatus(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Custom TAB is " + (TabConfig.enabled ? "on" : "off") + ". Use /cross_server tab on|off.")
                .m_130940_(TabConfig.enabled ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
        return 1;
    }

    private int setTab(CommandSourceStack source, boolean enabled) {
        // The setting is changed before refresh, so refresh runs with the new value.
        TabConfig.setEnabled(enabled);
        tabList.refresh();
        source.m_288197_(() -> Component.m_237113_(enabled
                        ? "Custom TAB enabled."
                        : "Custom TAB disabled. Vanilla TAB names restored.")
                .m_130940_(enabled ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
        Cross_server_chat.LOGGER.info("Custom TAB {}", enabled ? "enabled" : "disabled");
        return 1;
    }

    private int reloadConfigs(CommandSourceStack source) {
        // Snapshot of the four connection fields, joined with newlines; the bridge reloads only if
        // one of them changed, so editing other settings does not restart it.
        String before = Config.botToken + '\n' + Config.channelId + '\n' + Config.protocolChannelId + '\n' + Config.webhookUrl;
        Config.load();
        TabConfig.load();
        RankConfig.load();
        String after = Config.botToken + '\n' + Config.channelId + '\n' + Config.protocolChannelId + '\n' + Config.webhookUrl;
        if (!before.equals(after)) discord.reload();
        tabList.refresh();
        tabList.requestPublish();
        discord.requestPoll();
        // Success depends only on the tab report: a report starting with "Failed" returns 0, yet
        // every reload, refresh and publish step above has already run.
        if (TabConfig.lastLoadReport.startsWith("Failed")) {
            source.m_81352_(Component.m_237113_(TabConfig.lastLoadReport));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Reloaded " + TabConfig.lastLoadReport)
                .m_130940_(ChatFormatting.GREEN), true);
        Cross_server_chat.LOGGER.info("Reloaded CrossServerChat configs (title='{}', subtitle='{}', serverName='{}').",
                TabConfig.title, TabConfig.subtitle, Config.serverName);
        return 1;
    }

    /** Runs a command received from another server as the server itself. */
    public void executeRemote(MinecraftServer server, String sourceServer, String command) {
        // Ignore commands that originated on this server.
        if (sourceServer.equalsIgnoreCase(Config.serverName)) return;
        Cross_server_chat.LOGGER.info("Running /server_all from [{}]: {}", sourceServer, command);
        notifyOps(server, Component.m_237113_("[" + sourceServer + "] /server_all " + command)
                .m_130940_(ChatFormatting.GOLD));
        // Uses the server's own command source rather than any player's; run queues the work on
        // the server thread.
        run(server, server.m_129893_(), command);
    }

    /**
     * Discards the caller's pending command so a later /y finds nothing.
     */
    public void clear(UUID playerId) { pending.remove(playerId); }

    private int request(CommandSourceStack source, String rawCommand) {
        // Checked again at execution, on top of the requires filter used at registration.
        if (!isOp(source)) {
            source.m_81352_(Component.m_237113_("This command is OP only."));
            return 0;
        }

        String command = normalize(rawCommand);
        if (command.isEmpty()) {
            source.m_81352_(Component.m_237113_("Missing command."));
            return 0;
        }

        // Expiry is 30000 ms after the request: a /y at 29999 ms runs, one at 30001 ms is refused.
        pending.put(idOf(source), new Pending(command, System.currentTimeMillis() + CONFIRM_MS));
        source.m_288197_(() -> Component.m_237113_("[confirm command] " + command + " use \"/y\"")
                .m_130940_(ChatFormatting.YELLOW), false);
        return 1;
    }

    private int confirm(CommandSourceStack source) {
        if (!isOp(source)) {
            source.m_81352_(Component.m_237113_("This command is OP only."));
            return 0;
        }

        // Removing before the expiry test discards an expired entry too, so a repeated /y reports
        // nothing to confirm.
        Pending next = pending.remove(idOf(source));
        if (next == null || next.expiresAt() < System.currentTimeMillis()) {
            source.m_81352_(Component.m_237113_("No command to confirm. Use /server_all <command> first."));
            return 0;
        }

        run(source.m_81377_(), source, next.command());
        // The local run was only queued, so publishing may happen before it has executed.
        discord.publishNetworkedCommand(next.command());
        source.m_288197_(() -> Component.m_237113_("Running on all servers: " + next.command())
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    private static void run(MinecraftServer server, CommandSourceStack source, String command) {
        // Work runs later on the server's own thread; a failure is logged with its message only,
        // since the command has already returned to the caller.
        server.execute(() -> {
            try {
                server.m_129892_().m_230957_(source, command);
            } catch (Exception exception) {
                Cross_server_chat.LOGGER.warn("Failed to run networked command '{}': {}", command, exception.getMessage());
            }
        });
    }

    private static boolean isOp(CommandSourceStack source) {
        // Players pass when the server's player list accepts their profile through m_11303_; any
        // other source is tested with m_6761_(4).
        if (source.m_81373_() instanceof ServerPlayer player) {
            return source.m_81377_() != null && source.m_81377_().m_6846_().m_11303_(player.m_36316_());
        }
        return source.m_6761_(4);
    }

    private static void notifyOps(MinecraftServer server, Component message) {
        // Only online players who pass the same player-list check as isOp get the message.
        server.m_6846_().m_11314_().forEach(player -> {
            if (server.m_6846_().m_11303_(player.m_36316_())) player.m_213846_(message);
        });
    }

    private static UUID idOf(CommandSourceStack source) {
        return source.m_81373_() instanceof ServerPlayer player ? player.m_20148_() : CONSOLE;
    }

    /**
     * Null becomes empty and request rejects it. Whitespace is stripped around one leading slash,
     * so "  /say hi " becomes "say hi". Commands longer than 1000 characters are cut, not
     * rejected.
     */
    private static String normalize(String raw) {
        if (raw == null) return "";
        String command = raw.strip();
        if (command.startsWith("/")) command = command.substring(1).strip();
        return command.length() > 1000 ? command.substring(0, 1000) : command;
    }

    private record Pending(String command, long expiresAt) {}
}
