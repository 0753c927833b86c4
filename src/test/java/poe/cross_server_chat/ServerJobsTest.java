/*
 * Starts one server per test with discordPort 0 and checks its console: the config files written
 * on first start, the move of an older config folder, local chat with ranks, join and leave lines,
 * /server_all confirmation and /cross_server reload. Each server runs in a try-with-resources
 * block, so it stops when the test ends.
 */
package poe.cross_server_chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod on the stand-in server without Discord: start, config files, local chat and commands. */
class ServerJobsTest {
	private static final String STEVE_UUID = "5627dd98-e6be-3c21-b8a8-e92344183641";
	
	@TempDir
	Path game;
	
	@Test
	void startWritesEveryConfigFileAndRunsWithoutDiscord() throws Exception {
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			// With no token the mod logs the empty token once and keeps running, as the later tab
			// header shows.
			assertEquals(1, server.count("Discord bot token is empty"));
			final Path dir = game.resolve("config/CrossServerChat");
			final String config = Files.readString(dir.resolve("config.toml"));
			for(final String key : new String[] {"serverName = \"Server\"", "broadcastJoin = false", "[discord]", "botToken = \"\"", "channelId", "protocolChannelId", "allowDiscordChat = true", "webhookUrl", "sharedSecret", "hideCommandMessages = true", "[serverList]", "includeLocal = true", "#World name shown in chat"}) {
				assertTrue(config.contains(key), key);
			}
			assertTrue(Files.readString(dir.resolve("ranks.toml")).contains("prefix = \"&b[Dev]&r \""));
			assertTrue(Files.readString(dir.resolve("tab.toml")).contains("tabNameFormat"));
			server.send("join Steve").await("[Steve] tab header: Network | Cross-server chat");
		}
	}
	
	@Test
	void legacyFilesMoveIntoTheNewFolder() throws Exception {
		Files.createDirectories(game.resolve("config/Cross-Server-Chat"));
		Files.writeString(game.resolve("config/Cross-Server-Chat/ranks.toml"), "[[rank]]\nname = \"Old\"\nplayers = [\"Steve\"]\n");
		Files.writeString(game.resolve("config/cross_server_chat-common.toml"), "serverName = \"Legacy\"\n");
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			// Settings from both older files take effect: the server name Legacy and the rank Old.
			server.send("join Steve").send("as Steve hi").await("[Steve] chat: [Legacy] [Old] Steve: hi");
			// The old folder is gone after start, while the old common toml file stays where it
			// was.
			assertFalse(Files.exists(game.resolve("config/Cross-Server-Chat")));
			assertTrue(Files.exists(game.resolve("config/cross_server_chat-common.toml")));
		}
	}
	
	@Test
	void localChatCarriesRanksAndDropsCodes() throws Exception {
		// "steve" in lower case and Steve's UUID both match; with two matching ranks, the line
		// shows Dev, the first in the file.
		StandIn.write(game, "ranks.toml", "[[rank]]\nname = \"Dev\"\nprefix = \"&b[Dev]&r \"\nplayers = [\"steve\"]\n\n"
				+ "[[rank]]\nname = \"Admin\"\nplayers = [\"" + STEVE_UUID + "\", \"Alex\"]\n");
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			server.send("join Steve").send("join Alex");
			server.send("as Steve hello").await("[Alex] chat: [Server] [Dev] Steve: hello");
			server.send("as Alex §ahel\u00a7llo").await("[Alex] chat: [Server] [Admin] Alex: hello");
			// A message that is only a color code becomes empty and is not broadcast.
			server.send("as Alex §a");
			server.assertNone("[Server] [Admin] Alex", 1000);
			// enabled = false turns ranks off after reload, so the next line has no prefix.
			StandIn.write(game, "ranks.toml", "enabled = false\n[[rank]]\nname = \"Dev\"\nplayers = [\"Steve\"]\n");
			server.send("/cross_server reload").await("[console] feedback: Reloaded");
			server.send("as Steve again").await("[Alex] chat: [Server] Steve: again");
		}
	}
	
	@Test
	void joinAndLeaveLinesReachEveryPlayer() throws Exception {
		StandIn.write(game, "config.toml", "broadcastJoin = true\nbroadcastLeave = true\n");
		StandIn.write(game, "ranks.toml", "[[rank]]\nname = \"VIP\"\nplayers = [\"Steve\"]\n");
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			server.send("join Alex").send("join Steve").await("[Alex] system: [Server] [VIP] Steve joined");
			server.send("leave Steve").await("[Alex] system: [Server] [VIP] Steve left");
		}
	}
	
	@Test
	void serverAllAsksForConfirmationAndRunsHere() throws Exception {
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			server.send("join Steve").send("join Alex").send("op Steve");
			// /server_all only asks first; the command runs on /y.
			server.send("as Steve /server_all say hi").await("[Steve] feedback: [confirm command] say hi use \"/y\"");
			server.send("as Steve /y").await("[Steve] feedback: Running on all servers: say hi");
			server.await("[Alex] system: [Steve] hi");
			// A confirmation is used up by the first /y.
			server.send("as Steve /y").await("[Steve] failure: No command to confirm. Use /server_all <command> first.");
			server.send("as Steve /server_all /").await("[Steve] failure: Missing command.");
			// Alex is not op, so both commands are unknown to him.
			server.send("as Alex /server_all say no").await("[Alex] failure: Unknown or incomplete command");
			server.send("as Alex /y").await("[Alex] failure: Unknown or incomplete command");
		}
	}
	
	@Test
	void aConfirmationExpiresAfterThirtySeconds() throws Exception {
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			server.send("/server_all say late").await("[console] feedback: [confirm command]");
			// 31 s passes the 30 s limit, so the pending command is gone.
			Thread.sleep(31_000);
			server.send("/y").await("[console] failure: No command to confirm.");
		}
	}
	
	@Test
	void crossServerShowsHelpAndReloads() throws Exception {
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			// The short form /csc prints the help.
			server.send("/csc").await("[console] feedback: CrossServerChat  /cross_server reload");
			StandIn.write(game, "config.toml", "serverName = \"Camelot\"\n");
			// The feedback starts with the tab.toml path, the first part of TabConfig's load
			// report.
			server.send("/cross_server reload").await("[console] feedback: Reloaded " + game.resolve("config/CrossServerChat/tab.toml"));
			server.send("join Steve").send("as Steve hi").await("[Steve] chat: [Camelot] Steve: hi");
			server.send("join Alex").send("as Alex /cross_server").await("[Alex] failure: Unknown or incomplete command");
			// Not even a feedback line reaches a non-op player.
			assertEquals(0, server.count("[Alex] feedback"));
		}
	}
}
