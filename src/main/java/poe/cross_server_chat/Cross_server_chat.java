/*
 * Entry point of the mod. The constructor builds the Discord bridge, the TAB list and the
 * networked commands once, wires them together, loads the three config files and registers
 * listeners. Forge events then drive them: logins and logouts feed the tab list, the end of each
 * server tick calls tabList.tick, server start reloads config and starts the bridge and then the
 * tab list, and stopping shuts them down in the reverse order.
 */
package poe.cross_server_chat;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

import poe.cross_server_chat.chat.ChatEvents;
import poe.cross_server_chat.command.NetworkedCommands;
import poe.cross_server_chat.discord.DiscordBridge;
import poe.cross_server_chat.tab.NetworkTabList;

@Mod(Cross_server_chat.MODID)
public class Cross_server_chat {
	public static final String MODID = "cross_server_chat";
	public static final Logger LOGGER = LogUtils.getLogger();
	private final DiscordBridge discord;
	private final NetworkTabList tabList;
	private final NetworkedCommands commands;
	
	public Cross_server_chat() {
		discord = new DiscordBridge();
		tabList = new NetworkTabList();
		// Commands take the bridge and the tab list, so both must be built first.
		commands = new NetworkedCommands(discord, tabList);
		// The predicate returns true for any remote version, so this check never reports a
		// mismatch for this mod.
		ModLoadingContext.get().registerExtensionPoint(IExtensionPoint.DisplayTest.class, () -> new IExtensionPoint.DisplayTest(() -> "OHNOES😱😱😱😱😱😱😱😱😱😱😱😱😱😱😱😱😱😱", (remoteVersion, isNetwork) -> true));
		Config.load();
		TabConfig.load();
		RankConfig.load();
		// The bridge receives its collaborators through setters because commands already needed
		// the bridge at construction; these calls close that cycle.
		discord.setCommands(commands);
		discord.setTabList(tabList);
		MinecraftForge.EVENT_BUS.register(this);
		MinecraftForge.EVENT_BUS.register(new ChatEvents(discord));
	}
	
	@SubscribeEvent
	public void onRegisterCommands(RegisterCommandsEvent event) {
		commands.register(event.getDispatcher());
	}
	
	@SubscribeEvent
	public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if(event.getEntity() instanceof ServerPlayer player) {
			tabList.onPlayerJoin(player);
		}
	}
	
	@SubscribeEvent
	public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if(event.getEntity() instanceof ServerPlayer player) {
			// Drops per-player command state keyed by the player's m_20148_() value before the tab
			// list removes the player.
			commands.clear(player.m_20148_());
			tabList.onPlayerLeave(player);
		}
	}
	
	/**
	 * LOWEST priority and the END phase make this run after other listeners have handled the tick.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onServerTick(TickEvent.ServerTickEvent event) {
		if(event.phase == TickEvent.Phase.END) {
			tabList.tick();
		}
	}
	
	@SubscribeEvent
	public void onServerStarting(ServerStartingEvent event) {
		// Reloaded on every server start, so edits made since the constructor's load take effect.
		Config.load();
		TabConfig.load();
		RankConfig.load();
		// Started before the tab list, which receives the bridge in its own start call.
		discord.start(event.getServer());
		tabList.start(event.getServer(), discord);
	}
	
	@SubscribeEvent
	public void onServerStopping(ServerStoppingEvent event) {
		// Reverse of the start order: the tab list stops before the bridge it was given.
		tabList.stop();
		discord.stop();
	}
	
}
