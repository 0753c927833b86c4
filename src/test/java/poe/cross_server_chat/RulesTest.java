/*
 * Calls ChatFormatter, TabConfig and ServerIdentity directly in the test JVM, with no server
 * running.
 */
package poe.cross_server_chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import poe.cross_server_chat.chat.ChatFormatter;

/** The rules under the jobs that the console cannot reach: line breaks, quest ids and server ids. */
class RulesTest {
	@Test
	void chatDropsCodesAndLineBreaksAndCapsTheLength() {
		// "§a" and the lone "§" at the end vanish, the line breaks go, and the outer spaces are
		// stripped.
		assertEquals("hello world", ChatFormatter.sanitize(" §ahel\nlo\r world§"));
		assertEquals("", ChatFormatter.sanitize("§l\n"));
		// 300 characters are cut to exactly MAX_LENGTH.
		assertEquals(ChatFormatter.MAX_LENGTH, ChatFormatter.sanitize("x".repeat(300)).length());
	}
	
	@Test
	void questIdsAndMarkersMeetTheFormsTheChaptersUse(@TempDir Path game) throws Exception {
		assertEquals("1a2", TabConfig.normalizeQuestId(" 00000000000001A2 "));
		assertEquals("0", TabConfig.normalizeQuestId("0000"));
		assertEquals("chapter_one", TabConfig.normalizeQuestId("Chapter_One"));
		// Points FML's paths at the temp folder, so TabConfig.load reads the tab.toml written
		// next.
		FMLPaths.loadAbsolutePaths(game);
		StandIn.write(game, "tab.toml", "ftbQuestIds = [\"00000000000000FF\", \" \", \"ff\"]\nftbChapterMarkers = [\"01->0A\", \"2\", \"->3\"]\n");
		TabConfig.load();
		// "00000000000000FF" and "ff" merge into one id; the blank entry and the "->3" marker are
		// dropped.
		assertEquals(Set.of("ff"), TabConfig.ftbQuestIdSet());
		assertEquals(List.of(new TabConfig.FtbChapterMarker("1", "a"), new TabConfig.FtbChapterMarker("2", "")), TabConfig.ftbChapterMarkers());
	}
	
	@Test
	void aServerKnowsItsOwnFooterAndKeepsItsIdAcrossRestarts() {
		ServerIdentity.init("A", 25565);
		final String id = ServerIdentity.id();
		// The same name and port give the same id, as a restart would; changing the name to B
		// later changes it.
		ServerIdentity.init("A", 25565);
		assertEquals(id, ServerIdentity.id());
		// Upper-case footer text still matches, since isThisServer ignores case.
		assertTrue(ServerIdentity.isThisServer("from " + id.toUpperCase()));
		assertEquals(id, ServerIdentity.parseFooter("server " + id));
		ServerIdentity.init("B", 25565);
		assertFalse(ServerIdentity.isThisServer("from " + id));
		assertNull(ServerIdentity.parseFooter("no id here"));
		assertFalse(ServerIdentity.isThisServer(null));
	}
}
