/*
 * Declares a Forge config spec with a root section and "discord" and "serverList" tables, and
 * copies each value into a public static field that the rest of the mod reads. load() first copies
 * a legacy file into place, then opens config.toml through ModPaths.loadToml, which calls
 * readValues once the spec is bound, so the fields get trimmed or defaulted copies. Until load
 * runs, the fields hold their initial defaults. Small helpers derive the effective protocol
 * channel and report whether the token, channel and webhook are set.
 */
package poe.cross_server_chat;

import net.minecraftforge.common.ForgeConfigSpec;

public class Config {
	/**
	 * Static initializers and static blocks run in textual order, so the push and pop calls in the
	 * blocks below decide which table each define lands in.
	 */
	private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
	
	private static final ForgeConfigSpec.ConfigValue<String> SERVER_NAME = BUILDER.comment("World name shown in chat as [Camelot] and as %server% on TAB. Unique names are easier to read.").define("serverName", "Server");
	private static final ForgeConfigSpec.BooleanValue BROADCAST_JOIN = BUILDER.comment("Show join messages on every linked server and in the cross-server Discord channel.").define("broadcastJoin", false);
	private static final ForgeConfigSpec.BooleanValue BROADCAST_LEAVE = BUILDER.comment("Show leave messages on every linked server and in the cross-server Discord channel.").define("broadcastLeave", false);
	
	static {
		// Every define between this push and the next pop goes into the "discord" table, e.g.
		// discord.botToken.
		BUILDER.comment("This mod's own Discord bot. Do not reuse Discord Integration's bot or channel.").push("discord");
	}
	
	private static final ForgeConfigSpec.ConfigValue<String> BOT_TOKEN = BUILDER.comment("Bot token for THIS mod. Same token on every Minecraft server. Different bot than Discord Integration. Turn on Message Content Intent.").define("botToken", "");
	private static final ForgeConfigSpec.ConfigValue<String> CHANNEL_ID = BUILDER.comment("Discord channel ID for cross-server player chat. Same channel on every Minecraft server. Different channel than Discord Integration.").define("channelId", "");
	private static final ForgeConfigSpec.ConfigValue<String> PROTOCOL_CHANNEL_ID = BUILDER.comment("Optional second Discord channel for TAB roster and /server_all packets. Same ID on every world. Leave empty to use channelId. Hide this channel from players.").define("protocolChannelId", "");
	
	private static final ForgeConfigSpec.BooleanValue ALLOW_DISCORD_CHAT = BUILDER.comment("If true, messages typed in Discord show in Minecraft as [Discord] name: message. Cross-server Minecraft chat still works if this is false.").define("allowDiscordChat", true);
	
	private static final ForgeConfigSpec.ConfigValue<String> WEBHOOK_URL = BUILDER.comment("Webhook for the Discord look: player name + skin, and text like [Test] hello. The SAME webhook URL can be used on every Minecraft server. The [serverName] tag is what tells worlds apart. Leave empty to post as the bot instead.").define("webhookUrl", "");
	
	private static final ForgeConfigSpec.ConfigValue<String> SHARED_SECRET = BUILDER.comment("You can leave this empty. It is only a second password for /server_all. If empty, the bot token is used instead.").define("sharedSecret", "");
	
	private static final ForgeConfigSpec.BooleanValue HIDE_COMMAND_MESSAGES = BUILDER.comment("If true, /server_all CMD| packets are deleted from Discord after about 20 seconds. TAB roster uses one edited message and is not deleted.").define("hideCommandMessages", true);
	
	static {
		// Closes "discord" before opening "serverList"; without this pop the server-list keys
		// would nest inside discord.
		BUILDER.pop();
		BUILDER.comment("Multiplayer server-list hover: the tooltip on the player count. Off by default.").push("serverList");
	}
	
	private static final ForgeConfigSpec.BooleanValue SERVER_LIST_ENABLED = BUILDER.comment("If true, hovering the player count in the multiplayer list shows each linked world and its online/max.").define("enabled", false);
	private static final ForgeConfigSpec.ConfigValue<String> SERVER_LIST_TITLE = BUILDER.comment("Optional first line on the hover, e.g. Network. Empty = no title line.").define("title", "Network");
	private static final ForgeConfigSpec.ConfigValue<String> SERVER_LIST_LINE = BUILDER.comment("One hover line per world. Placeholders: %world% %online% %max%").define("lineFormat", "%world%: %online%/%max%");
	private static final ForgeConfigSpec.BooleanValue SERVER_LIST_INCLUDE_LOCAL = BUILDER.comment("If true, this world is included in the hover list.").define("includeLocal", true);
	
	static {
		// Returns to the root before SPEC is built on the next initializer.
		BUILDER.pop();
	}
	
	/**
	 * Initialized after every define and push/pop above, so the built spec includes all of them.
	 */
	public static final ForgeConfigSpec SPEC = BUILDER.build();
	
	/**
	 * Plain copies read by other code; readValues overwrites them on each load.
	 */
	public static String serverName = "Server";
	public static boolean broadcastJoin = false;
	public static boolean broadcastLeave = false;
	
	public static String botToken = "";
	public static String channelId = "";
	public static String protocolChannelId = "";
	public static boolean allowDiscordChat = true;
	
	public static String webhookUrl = "";
	
	public static String sharedSecret = "";
	
	public static boolean hideCommandMessages = true;
	
	public static boolean serverListEnabled = false;
	public static String serverListTitle = "Network";
	public static String serverListLineFormat = "%world%: %online%/%max%";
	public static boolean serverListIncludeLocal = true;
	
	/**
	 * The legacy copy must come first: loadToml creates an empty config.toml when none exists, and
	 * migrateLegacyConfigs copies only while config.toml is absent.
	 */
	public static void load() {
		ModPaths.migrateLegacyConfigs();
		ModPaths.loadToml(SPEC, "config.toml", Config::readValues);
	}
	
	private static void readValues() {
		// A blank or whitespace-only name falls back, e.g. "  " gives "Server" and " Camelot "
		// gives "Camelot".
		serverName = emptyToDefault(SERVER_NAME.get(), "Server");
		broadcastJoin = BROADCAST_JOIN.get();
		broadcastLeave = BROADCAST_LEAVE.get();
		
		// Trimming makes a whitespace-only token count as empty, so hasBotToken returns false for
		// it.
		botToken = nullToEmpty(BOT_TOKEN.get()).trim();
		channelId = nullToEmpty(CHANNEL_ID.get()).trim();
		protocolChannelId = nullToEmpty(PROTOCOL_CHANNEL_ID.get()).trim();
		allowDiscordChat = ALLOW_DISCORD_CHAT.get();
		
		webhookUrl = nullToEmpty(WEBHOOK_URL.get()).trim();
		
		sharedSecret = nullToEmpty(SHARED_SECRET.get()).trim();
		
		hideCommandMessages = HIDE_COMMAND_MESSAGES.get();
		
		serverListEnabled = SERVER_LIST_ENABLED.get();
		// The title is only trimmed, so an empty title stays empty, while a blank line format
		// falls back to the default pattern.
		serverListTitle = nullToEmpty(SERVER_LIST_TITLE.get()).trim();
		serverListLineFormat = emptyToDefault(SERVER_LIST_LINE.get(), "%world%: %online%/%max%");
		serverListIncludeLocal = SERVER_LIST_INCLUDE_LOCAL.get();
	}
	
	public static boolean hasBotToken() {
		return !botToken.isEmpty();
	}
	
	public static boolean hasChannelId() {
		return !channelId.isEmpty();
	}
	
	public static String protocolChannel() {
		// Example: protocolChannelId "" and channelId "123" give "123"; protocolChannelId "456"
		// gives "456".
		return protocolChannelId.isEmpty() ? channelId : protocolChannelId;
	}
	
	public static boolean hasSeparateProtocolChannel() {
		// False both when unset and when both settings hold the same ID, so that case counts as
		// one shared channel.
		return !protocolChannelId.isEmpty() && !protocolChannelId.equals(channelId);
	}
	
	public static boolean hasWebhook() {
		return !webhookUrl.isEmpty();
	}
	
	/**
	 * Parsed as unsigned, so any 64-bit ID up to 2^64-1 is accepted. An empty or non-numeric
	 * value, e.g. "" or "abc", returns 0.
	 */
	public static long channelIdLong() {
		try {
			return Long.parseUnsignedLong(channelId);
		} catch (NumberFormatException ignored) {
			return 0L;
		}
	}
	
	/**
	 * Null, empty or whitespace-only input returns the fallback; any other input comes back
	 * trimmed.
	 */
	private static String emptyToDefault(String value, String fallback) {
		final String trimmed = nullToEmpty(value).trim();
		return trimmed.isEmpty() ? fallback : trimmed;
	}
	
	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
	
}
