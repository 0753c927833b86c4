/*
 * Runs the mod end to end in separate JVMs, a Discord program from StandIn.discord and two servers
 * A and B, all driven and checked through console output. network starts them in order and waits
 * until both servers poll; each test then joins players, types chat or commands, and awaits the
 * expected lines on Discord, A or B. stop closes whatever was started. Channel 111 is the chat
 * channel in every config, and 222 is used only by the protocol channel test.
 */
package poe.cross_server_chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two stand-in servers A and B linked through the Discord stand-in, as two worlds would be. */
class DiscordJobsTest {
	private static final String TOKEN = "tok";
	private static final String STEVE_UUID = "5627dd98-e6be-3c21-b8a8-e92344183641";
	
	@TempDir
	Path gameA;
	@TempDir
	Path gameB;
	
	private int port;
	private StandIn discord;
	private StandIn a;
	private StandIn b;
	
	/** Starts Discord, then A and B with the extra [discord] lines, each with Steve or Bob online. */
	private void network(String extraA, String extraB) throws Exception {
		// Keeps a port chosen earlier, so a test that writes the Discord port into a webhook URL
		// before network() gets a matching program.
		port = port == 0 ? StandIn.freePort() : port;
		discord = StandIn.discord(port, "111", "222");
		StandIn.write(gameA, "config.toml", config("A", extraA));
		StandIn.write(gameB, "config.toml", config("B", extraB));
		a = StandIn.server(gameA, 25565, port);
		b = StandIn.server(gameB, 25566, port);
		// Tests act only once both servers report that they are reading the channel.
		a.await("Discord channel poll started");
		b.await("Discord channel poll started");
	}
	
	private static String config(String name, String extra) {
		// The token is also the HMAC key that signed() uses; extra lands inside the [discord]
		// table, so it must end with a newline.
		return "serverName = \"" + name + "\"\nbroadcastJoin = true\nbroadcastLeave = true\n[discord]\nbotToken = \"" + TOKEN + "\"\nchannelId = \"111\"\n" + extra + "[serverList]\nenabled = true\n";
	}
	
	@AfterEach
	void stop() throws Exception {
		// Servers close before Discord, and null entries are skipped because a test may fail early
		// or, like aWrongChannelIsLoggedAndReloadReconnects, never start B.
		for(final StandIn program : new StandIn[] {a, b, discord}) {
			if(program != null) {
				program.close();
			}
		}
	}
	
	@Test
	void botChatReachesDiscordAndTheOtherServerOnce() throws Exception {
		network("", "");
		b.send("join Bob").await("Bob logged in");
		a.send("join Steve").send("as Steve hello R&D &lbold");
		discord.await(": [A] Steve: hello R&D &lbold");
		b.await("[Bob] system: [A] Steve: hello");
		Thread.sleep(5000);
		assertEquals(1, a.count("[A] Steve: hello"));
	}
	
	@Test
	void webhookChatCarriesTheSpeakerAsAuthor() throws Exception {
		// %d is filled with the chosen port, so the webhook posts to the Discord program on
		// channel 111.
		final String webhook = "webhookUrl = \"http://127.0.0.1:%d/api/webhooks/111/secret\"\n";
		port = StandIn.freePort();
		StandIn.write(gameA, "ranks.toml", "[[rank]]\nname = \"Dev\"\nprefix = \"&b[Dev]&r \"\nplayers = [\"Steve\"]\n");
		network(webhook.formatted(port), webhook.formatted(port));
		b.send("join Bob").await("Bob logged in");
		a.send("join Steve").send("as Steve hello");
		// The rank prefix moves into the Discord author name, while B rebuilds the line as server
		// tag, rank, name.
		discord.await(" [Dev] Steve: [A] hello");
		b.await("[Bob] system: [A] [Dev] Steve: hello");
	}
	
	@Test
	void discordLinesReachBothServersWithLinksMentionsAndAttachments() throws Exception {
		network("", "");
		a.send("join Steve");
		b.send("join Bob").await("Bob logged in");
		// One message in channel 111 with a link and an attachment; both servers show the
		// attachment URL after the text and the link once more at the end.
		discord.send("111 Alice hi https://example.com/page attach=https://cdn.example/a.png");
		final String shown = "system: [DISCORD] <Alice> hi https://example.com/page https://cdn.example/a.png <link https://example.com/page>";
		a.await("[Steve] " + shown);
		b.await("[Bob] " + shown);
		discord.send("111 \u00c9mile salut");
		b.await("> salut");
		b.send("as Bob @\u00c9mile @Alice yo");
		// Both @names become <@id> mentions on Discord; group(1) captures the second id, the one
		// for Alice.
		final Matcher mention = Pattern.compile("\\[B\\] Bob: <@\\d+> <@(\\d+)> yo").matcher(discord.await("[B] Bob: <@"));
		assertTrue(mention.find());
		discord.send("111 Carol <@" + mention.group(1) + "> look");
		// A mention of that id in Discord text is shown in game as @ plus the name.
		a.await("[Steve] system: [DISCORD] <Carol> @Alice look");
		// After reload with allowDiscordChat = false, B drops Discord lines while A still shows
		// them; B is watched for 4 s.
		StandIn.write(gameB, "config.toml", config("B", "allowDiscordChat = false\n"));
		b.send("/cross_server reload").await("Reloaded");
		discord.send("111 Alice quiet");
		a.await("[Steve] system: [DISCORD] <Alice> quiet");
		b.assertNone("quiet", 4000);
	}
	
	@Test
	void joinAndLeaveReachDiscordAndTheOtherServer() throws Exception {
		network("", "");
		b.send("join Bob").await("Bob logged in");
		a.send("join Steve");
		discord.await(": \u2063[A] Steve joined");
		b.await("[Bob] system: [A] Steve joined");
		a.send("leave Steve");
		b.await("[Bob] system: [A] Steve left");
	}
	
	@Test
	void serverAllRunsOnTheOtherServerAndIsHidden() throws Exception {
		network("", "");
		b.send("join Bob").send("op Bob").await("Bob logged in");
		a.send("join Steve").send("op Steve").send("as Steve /server_all say hi");
		a.send("as Steve /y").await("Running on all servers: say hi");
		final String posted = discord.await("CMD|A|");
		b.await("[Bob] system: [A] /server_all say hi");
		b.await("[Bob] system: [Server] hi");
		// The third space-separated field of the posted line must come back in a DELETE on channel
		// 111, which is how the command post is hidden.
		discord.await("DELETE #111 " + posted.split(" ")[2]);
	}
	
	@Test
	void commandMessagesRunOnlyWhenFreshSignedAndPostedByThisBot() throws Exception {
		network("", "");
		b.send("join Bob").await("Bob logged in");
		final long now = System.currentTimeMillis();
		final String webhook = "http://127.0.0.1:" + port + "/api/webhooks/111/secret";
		final String messages = "http://127.0.0.1:" + port + "/api/v10/channels/111/messages";
		// The first four posts each break one rule: 120 s old, payload swapped after signing,
		// another bot token, sent through the webhook; only the fifth is valid.
		post(messages, TOKEN, signed("say expired", now - 120_000));
		post(messages, TOKEN, signed("say tampered", now).replace(base64("say tampered"), base64("say changed")));
		post(messages, "other", signed("say otherbot", now));
		post(webhook, null, signed("say webhook", now));
		post(messages, TOKEN, signed("say signed", now));
		b.await("[Bob] system: [Server] signed");
		Thread.sleep(3000);
		for(final String word : new String[] {"expired", "tampered", "changed", "otherbot", "webhook"}) {
			assertEquals(0, b.count("[Server] " + word), word);
		}
	}
	
	/** A command packet as CommandSigner signs it with the shared bot token. */
	private static String signed(String command, long timestamp) throws Exception {
		final String encoded = base64(command);
		final Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(TOKEN.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		final StringBuilder hex = new StringBuilder();
		// The MAC covers "Z|" + timestamp + "|" + Base64 text; Z sits where A's own packets carry
		// their server name, as in "CMD|A|".
		for(final byte value : mac.doFinal(("Z|" + timestamp + "|" + encoded).getBytes(StandardCharsets.UTF_8))) {
			// Two hex digits per byte, so the 32-byte HMAC-SHA256 value gives 64 characters.
			hex.append(String.format("%02x", value));
		}
		return "\u2063CMD|Z|" + timestamp + "|" + hex + "|" + encoded;
	}
	
	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
	
	private static void post(String url, String token, String content) throws Exception {
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"content\":\"" + content + "\",\"username\":\"Hook\"}"));
		// null posts as a webhook would, with no Authorization header.
		if(token != null) {
			request.header("Authorization", "Bot " + token);
		}
		final int status = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
		assertTrue(status / 100 == 2, "HTTP " + status);
	}
	
	@Test
	void rostersShareTheNetworkTabAndDropAStoppedServer() throws Exception {
		network("", "");
		b.send("join Bob").await("Bob logged in");
		a.send("join Steve");
		b.await("[Bob] player-info [ADD_PLAYER, UPDATE_LISTED]: " + STEVE_UUID + " name=Steve properties=0 listed=false;");
		b.await("[Bob] tab header: Network | Cross-server chat || footer: B: 1/20 TPS 20 | A (1): Steve | Network: 2 online");
		TabJobsTest.awaitStatus(b, "[status] 1/20 | Network | --------------- | B: 1/20 | A: 1/20");
		final String roster = Files.readString(gameA.resolve("config/CrossServerChat/tab-message.txt")).strip();
		// A's roster text is written to tab-message.txt and posted to channel 111 exactly once.
		assertEquals(1, discord.count("POST #111 " + roster + " "));
		assertEquals(1, discord.count("POST #111 ", "|A|"), "one post of A's roster, then edits only");
		a.close();
		b.await("[Bob] player-info remove: [" + STEVE_UUID + "]");
		b.await("footer: B: 1/20 TPS 20 | Network: 1 online");
		a = StandIn.server(gameA, 25565, port);
		// With the same name and port ServerIdentity.init gives A the same id, and A edits its old
		// roster post instead of posting a new one.
		discord.await("EDIT #111 " + roster + " ");
		
		final UUID zed = UUID.randomUUID();
		// A roster from a server C stamped 68 s in the past with one player Zed: B shows it first,
		// then removes Zed.
		final String stale = "\u2063TAB|" + UUID.randomUUID() + "|C|" + (System.currentTimeMillis() - 68_000) + "|20|Zed#" + zed;
		post("http://127.0.0.1:" + port + "/api/v10/channels/111/messages", "other", stale);
		b.await("C (1): Zed");
		b.await("[Bob] player-info remove: [" + zed + "]");
	}
	
	@Test
	void aProtocolChannelCarriesRostersAndCommandsButNotChat() throws Exception {
		network("protocolChannelId = \"222\"\n", "protocolChannelId = \"222\"\n");
		discord.send("111 Alice first");
		b.send("join Bob").await("[Bob] system: [DISCORD] <Alice> first");
		a.send("join Steve").send("op Steve").send("as Steve hi");
		discord.await("POST #111 ");
		discord.await(": [A] Steve: hi");
		a.send("as Steve /server_all say hi").send("as Steve /y");
		// With protocolChannelId set, commands and rosters go to 222 while chat stays on 111.
		assertTrue(discord.await("CMD|A|").startsWith("POST #222 "));
		assertTrue(discord.count("POST #222 ", "TAB|", "|A|") > 0);
		assertEquals(0, discord.count("#111 ", "TAB|"));
		assertEquals(0, discord.count("#111 ", "CMD|"));
	}
	
	@Test
	void aWrongChannelIsLoggedAndReloadReconnects() throws Exception {
		port = StandIn.freePort();
		discord = StandIn.discord(port, "111");
		StandIn.write(gameA, "config.toml", config("A", "").replace("\"111\"", "\"999\""));
		a = StandIn.server(gameA, 25565, port);
		a.await("Bot cannot read Discord channel 999");
		discord.assertNone("limit=20", 2000);
		StandIn.write(gameA, "config.toml", config("A", ""));
		a.send("/cross_server reload").await("Discord channel poll started for 111");
	}
}
