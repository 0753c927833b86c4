package poe.cross_server_chat;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This server's id on the network. init makes it from the server name and port, so it stays the
 * same across restarts of the same server; until then a random id stands in. An embed footer
 * carries a server's id as its UUID text.
 */
public final class ServerIdentity {
	private static final Pattern UUID_TEXT = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
	private static volatile String id = UUID.randomUUID().toString();
	
	private ServerIdentity() {
	}
	
	public static void init(String serverName, int port) {
		id = UUID.nameUUIDFromBytes((serverName + ":" + port).getBytes(StandardCharsets.UTF_8)).toString();
	}
	
	public static String id() {
		return id;
	}
	
	/**
	 * Example: "sent by 0f8e...-...c2" gives that UUID in lower case; a footer without one gives null.
	 */
	public static String parseFooter(String footer) {
		if(footer == null) {
			return null;
		}
		final Matcher matcher = UUID_TEXT.matcher(footer);
		return matcher.find() ? matcher.group().toLowerCase(Locale.ROOT) : null;
	}
	
	public static boolean isThisServer(String footer) {
		return id.equalsIgnoreCase(String.valueOf(parseFooter(footer)));
	}
	
}
