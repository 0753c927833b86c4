package poe.cross_server_chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** One stand-in program (a Minecraft server or Discord) in its own JVM, driven through its console. */
final class StandIn implements AutoCloseable {
	static final String MOD = "poe.cross_server_chat.Cross_server_chat";
	private final Process process;
	private final PrintWriter console;
	private final List<String> lines = new ArrayList<>();
	private int mark;
	
	private StandIn(List<String> command) throws IOException {
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
		final Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while((line = in.readLine()) != null) {
					synchronized(lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (IOException ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}
	
	/** A server in the game folder; discordPort 0 leaves the Discord address as it is. */
	static StandIn server(Path game, int port, int discordPort, String... modIds) throws IOException {
		final List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path")));
		if(discordPort > 0) {
			command.add("-Dcross_server_chat.discordApi=http://127.0.0.1:" + discordPort + "/api/v10");
		}
		command.addAll(List.of("net.minecraft.server.Main", game.toString(), Integer.toString(port), "20", MOD));
		command.addAll(List.of(modIds));
		final StandIn server = new StandIn(command);
		server.await("Done!");
		return server;
	}
	
	static StandIn discord(int port, String... channels) throws IOException {
		final List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path"), "discordstandin.DiscordStandIn", Integer.toString(port)));
		command.addAll(List.of(channels));
		final StandIn discord = new StandIn(command);
		discord.await("Discord stand-in on");
		return discord;
	}
	
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
	
	/** Writes config/CrossServerChat/<name> in the game folder. */
	static void write(Path game, String name, String text) throws IOException {
		final Path file = game.resolve("config/CrossServerChat").resolve(name);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}
	
	private static String java() {
		return Path.of(System.getProperty("java.home"), "bin", "java").toString();
	}
	
	/** Types a console line; later awaits look only at what is printed after it. */
	StandIn send(String line) {
		mark();
		console.println(line);
		return this;
	}
	
	/** Later awaits look only at what is printed from now on. */
	StandIn mark() {
		synchronized(lines) {
			mark = lines.size();
		}
		return this;
	}
	
	/** The first line since the mark that contains the text, waiting up to 30 s; the mark moves past it. */
	String await(String text) {
		final String line = find(text, 30_000);
		if(line == null) {
			fail("No line with '" + text + "'. Output:\n" + String.join("\n", snapshot()));
		}
		return line;
	}
	
	/** Awaits the marker, then gives the last line before it, since the mark, that contains the text. */
	String lastBefore(String marker, String text) {
		final int from;
		synchronized(lines) {
			from = mark;
		}
		await(marker);
		synchronized(lines) {
			for(int i = mark - 2; i >= from; i--) {
				if(lines.get(i).contains(text)) {
					return lines.get(i);
				}
			}
		}
		return fail("No line with '" + text + "' before '" + marker + "'");
	}
	
	void assertNone(String text, long millis) {
		assertFalse(find(text, millis) != null, "Unexpected line with '" + text + "'");
	}
	
	/** How many lines so far contain every part. */
	long count(String... parts) {
		return snapshot().stream().filter(line -> java.util.Arrays.stream(parts).allMatch(line::contains)).count();
	}
	
	private String find(String text, long millis) {
		final long end = System.currentTimeMillis() + millis;
		synchronized(lines) {
			while(true) {
				for(int i = mark; i < lines.size(); i++) {
					if(lines.get(i).contains(text)) {
						mark = i + 1;
						return lines.get(i);
					}
				}
				final long left = end - System.currentTimeMillis();
				if(left <= 0) {
					return null;
				}
				try {
					lines.wait(left);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
	}
	
	private List<String> snapshot() {
		synchronized(lines) {
			return new ArrayList<>(lines);
		}
	}
	
	/** Ends the console input, as "stop" does, and waits for the program to exit. */
	@Override
	public void close() throws Exception {
		console.close();
		if(!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}
}
