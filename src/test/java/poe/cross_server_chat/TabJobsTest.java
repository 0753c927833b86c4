/*
 * Checks the custom TAB list through the lines a StandIn server prints: header and footer
 * placeholders, per-viewer name formats, the tab command and its saved off state, reloads of
 * edited or broken files, the server-list hover and the editor page in headless Chromium. Each
 * test writes config files with StandIn.write, sends console lines and awaits the output it
 * expects. Leaving a try block stops that server, so a second block in the same test starts again
 * on the same files.
 */
package poe.cross_server_chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The custom TAB list, its commands, the editor page and the server-list hover on one server. */
class TabJobsTest {
	/**
	 * JUnit gives each test method a new empty directory, so no file written in one test reaches
	 * another.
	 */
	@TempDir
	Path game;
	
	@Test
	void headerAndFooterFillPlaceholdersAndDropBlankLines() throws Exception {
		// Header lines are joined with " | " and the footer follows " || ". The title line gives
		// "T x", and the subtitle "&7 " is only a colour code and a space, so it is dropped. The
		// third line becomes "Server 1 1 20 20", and the %worlds% footer line is gone.
		StandIn.write(game, "tab.toml", "title = \"T\"\nsubtitle = \"&7 \"\nheader = [\"%title% x\", \"%subtitle%\", \"%server% %online% %local% %max% %tps%\"]\n"
				+ "footer = [\"before\", \"%worlds% nobody\", \"after\"]\n");
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			server.send("join Steve").await("[Steve] tab header: T x | Server 1 1 20 20 || footer: before | after");
		}
	}
	
	@Test
	void namesFollowTheirFormatsAndLeavingPlayersAreDropped() throws Exception {
		// Through tabNameFormat Steve sees "[Dev] Alex@Server", so %rank% gives "[Dev] " and the
		// chapter and level tail vanishes. Through tabSelfFormat, Steve, who has no rank, sees
		// "me:Steve", and Alex sees "[Dev] me:Alex".
		StandIn.write(game, "tab.toml", "tabNameFormat = \"%rank%%player%@%server% [%chapter%] lvl:%level%\"\ntabSelfFormat = \"%Rank%me:%player%\"\n");
		StandIn.write(game, "ranks.toml", "[[rank]]\nname = \"Dev\"\nplayers = [\"Alex\"]\n");
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			server.send("join Steve").send("join Alex").await("Alex logged in");
			final String seenBySteve = server.await("[Steve] player-info [UPDATE_DISPLAY_NAME]");
			assertTrue(seenBySteve.contains("display='me:Steve'") && seenBySteve.contains("display='[Dev] Alex@Server'"), seenBySteve);
			final String seenByAlex = server.await("[Alex] player-info [UPDATE_DISPLAY_NAME]");
			assertTrue(seenByAlex.contains("display='Steve@Server'") && seenByAlex.contains("display='[Dev] me:Alex'"), seenByAlex);
			server.send("leave Alex").await("Alex logged out");
			final String afterLeave = server.await("[Steve] player-info [UPDATE_DISPLAY_NAME]");
			assertFalse(afterLeave.contains("Alex"), afterLeave);
		}
	}
	
	@Test
	void tabOffClearsTheListAndStaysOffAfterReloadAndRestart() throws Exception {
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			// Off sends an empty header and footer and clears the display names; after that, both
			// the reload and the /csc name must still report it off.
			server.send("join Steve").send("/cross_server tab off").await("[Steve] tab header:  || footer: ");
			server.await("display=none");
			server.await("[console] feedback: Custom TAB disabled.");
			server.send("/cross_server reload").await("Reloaded");
			server.send("/csc tab").await("[console] feedback: Custom TAB is off.");
		}
		// The off state is saved in tab.toml, which is what keeps it off for the second server on
		// the same directory.
		assertTrue(Files.readString(game.resolve("config/CrossServerChat/tab.toml")).contains("enabled = false"));
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			server.send("/cross_server tab").await("Custom TAB is off.");
			server.send("join Steve").send("/cross_server tab toggle").await("[Steve] tab header: Network");
			server.await("[console] feedback: Custom TAB enabled.");
			server.send("/cross_server tab on").send("/cross_server tab").await("Custom TAB is on.");
		}
	}
	
	@Test
	void reloadShowsAnEditedTitleAndFailsOnABrokenFile() throws Exception {
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			// Steve joins before the file is edited, so the new title can reach him only through
			// the reload resending the header.
			server.send("join Steve");
			StandIn.write(game, "tab.toml", "title = \"Camelot\"\n");
			server.send("/cross_server reload").await("[Steve] tab header: Camelot");
			StandIn.write(game, "tab.toml", "title = \"unclosed\n");
			server.send("/cross_server reload").await("[console] failure: Failed to read");
		}
	}
	
	@Test
	void hoverListsTheWorldsUnlessThisOneIsLeftOut() throws Exception {
		StandIn.write(game, "config.toml", "serverName = \"A\"\n[serverList]\nenabled = true\nlineFormat = \"%world% has %online% of %max%\"\n");
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			server.send("join Steve");
			awaitStatus(server, "[status] 1/20 | Network | --------------- | A has 1 of 20");
			StandIn.write(game, "config.toml", "serverName = \"A\"\n[serverList]\nenabled = true\nincludeLocal = false\n");
			server.send("/cross_server reload").await("Reloaded");
			awaitStatus(server, "[status] 1/20 | Network | ---------------");
		}
	}
	
	/** The host rebuilds its status every 5 s and the mod replaces it within a second. */
	static void awaitStatus(StandIn server, String expected) throws InterruptedException {
		// Twenty tries 500 ms apart cover about 10 s, which is two rebuild periods. The last
		// assertion sends one more status, so a failure shows it beside the expected one.
		for(int i = 0; i < 20; i++) {
			if(server.send("status").await("[status]").equals(expected)) {
				return;
			}
			Thread.sleep(500);
		}
		assertEquals(expected, server.send("status").await("[status]"));
	}
	
	/** The page in headless Chromium: the title field is typed in, and the box's text becomes tab.toml. */
	@Test
	void theEditorPageWritesATabTomlTheModReads() throws Exception {
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			final String page = Files.readString(game.resolve("config/CrossServerChat/tab-editor.html"));
			assertFalse(page.contains("http"), "the page uses no network");
			final Path probe = game.resolve("probe.html");
			// The script types into the field named title and fires input on the form so the page
			// refills the out box. It then copies that box's value into a pre element, which the
			// DOM dump will include.
			Files.writeString(probe, page.replace("</body>", "<script>document.getElementsByName('title')[0].value = 'Edited';"
					+ "document.getElementById('form').dispatchEvent(new Event('input'));"
					+ "var dump = document.createElement('pre'); dump.id = 'dump'; dump.textContent = document.getElementById('out').value;"
					+ "document.body.appendChild(dump);</script></body>"));
			// --dump-dom prints the DOM after the scripts run. The profile sits in the temp
			// directory, and stderr is discarded so an unread pipe cannot stall Chromium.
			final Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
					"--disable-background-networking", "--disable-component-update", "--disable-sync",
					"--user-data-dir=" + game.resolve("chromium"), "--dump-dom", probe.toUri().toString())
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			final String dom = new String(chromium.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			// 15 is the length of <pre id="dump">. &amp; is unescaped last, so a text "&lt;" in
			// the file stays as written instead of becoming "<".
			final String toml = dom.substring(dom.indexOf("<pre id=\"dump\">") + 15, dom.indexOf("</pre>"))
					.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			assertTrue(toml.contains("ftbChapterMarkers = []"), toml);
			StandIn.write(game, "tab.toml", toml);
			server.send("join Steve").send("/cross_server reload").await("[Steve] tab header: Edited | Cross-server chat");
		}
	}
}
