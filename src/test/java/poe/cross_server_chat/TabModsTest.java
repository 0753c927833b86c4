/*
 * Checks the %chapter% and %level% TAB tokens on a StandIn server that is given ftbquests, mmorpg
 * or neither. Console lines set up chapters, quests, levels and completions. Each check rewrites
 * tab.toml and reloads, so every player's name is sent again.
 */
package poe.cross_server_chat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** %chapter% from FTB Quests and %level% from Mine and Slash, through their stand-ins. */
class TabModsTest {
	/**
	 * Both formats are the same, so a player's own line reads like everyone else's. The bracketed
	 * chapter part and the lvl: part vanish when their token is empty.
	 */
	private static final String NAMES = "tabNameFormat = \"%player% [%chapter%] lvl:%level%\"\ntabSelfFormat = \"%player% [%chapter%] lvl:%level%\"\n";
	
	@TempDir
	Path game;
	
	/** Reload clears the chapter cache and sends every player's TAB name again. */
	private static String nameAfterReload(StandIn server, Path game, String tabToml) throws Exception {
		StandIn.write(game, "tab.toml", NAMES + tabToml);
		return server.send("/cross_server reload").lastBefore("feedback: Reloaded", "[Steve] player-info [UPDATE_DISPLAY_NAME]");
	}
	
	@Test
	void chapterFollowsProgressMarkersAndIdFilters() throws Exception {
		StandIn.write(game, "tab.toml", NAMES + "ftbQuests = true\n");
		try (StandIn server = StandIn.server(game, 25565, 0, "ftbquests")) {
			server.send("chapter 1 chapters/the_nether.snbt visible").send("quest 1 11").send("quest 1 12 optional");
			server.send("chapter 2 chapters/secret.snbt hidden Secret").send("quest 2 21");
			server.send("chapter 3 chapters/c.snbt visible {ftbquests.chapter.the_end}").send("quest 3 31");
			server.send("chapter 4 chapters/act_ii.snbt visible Act Two").send("quest 4 41");
			// Chapter 1 is unfinished, so its name, built from the_nether.snbt, shows. Quest 12 is
			// optional, so completing 11 below finishes the chapter. The hidden chapter 2 is then
			// passed over, and chapter 3's translation key shows as The End.
			server.send("join Steve").await("display='Steve [The Nether]'");
			server.send("complete Steve 11");
			assertName(nameAfterReload(server, game, "ftbQuests = true\n"), "Steve [The End]");
			server.send("complete Steve 31");
			assertName(nameAfterReload(server, game, "ftbQuests = true\n"), "Steve [Act Two]");
			assertName(nameAfterReload(server, game, "ftbQuests = true\nftbQuestIds = [\"0000000000000003\", \"1\"]\n"), "Steve [The End]");
			assertName(nameAfterReload(server, game, "ftbQuests = true\nftbChapterMarkers = [\"1->0000000000000011\", \"4->41\", \"3\"]\n"), "Steve [Act Two]");
			server.send("complete Steve 41");
			// Once quest 41 is done under these markers, the name moves from Act Two back to The
			// End.
			assertName(nameAfterReload(server, game, "ftbQuests = true\nftbChapterMarkers = [\"1->11\", \"4->41\", \"3\"]\n"), "Steve [The End]");
		}
	}
	
	private static void assertName(String line, String name) {
		// The trailing ';' makes the name match whole, so "Steve" fails against "Steve lvl:12".
		assertTrue(line.contains("display='" + name + "';"), line);
	}
	
	@Test
	void levelShowsAndTheListObjectiveHidesWhileOn() throws Exception {
		try (StandIn server = StandIn.server(game, 25565, 0, "mmorpg")) {
			server.send("join Steve").send("join Alex").send("level Steve 12").send("objective kills").await("[Steve] display-objective slot 0: kills");
			final String names = nameAfterReload(server, game, "mineAndSlash = true\n");
			assertName(names, "Steve lvl:12");
			assertName(names, "Alex");
			// Alex has no level set and shows the bare name. While the level is on, the slot 0
			// objective is hidden, and the final reload without mineAndSlash brings kills back.
			server.await("[Steve] display-objective slot 0: none");
			StandIn.write(game, "tab.toml", NAMES);
			server.send("/cross_server reload").lastBefore("feedback: Reloaded", "[Steve] display-objective slot 0: kills");
		}
	}
	
	@Test
	void withoutTheModsTheTokensVanish() throws Exception {
		StandIn.write(game, "tab.toml", NAMES + "ftbQuests = true\nmineAndSlash = true\n");
		try (StandIn server = StandIn.server(game, 25565, 0)) {
			server.send("join Steve").await("display='Steve';");
		}
		try (StandIn server = StandIn.server(game, 25565, 0, "ftbquests", "mmorpg")) {
			server.send("join Steve").send("level Steve 3").send("chapter 1 a.snbt visible One").send("quest 1 11");
			// Reloading with only NAMES also turns both options off, so the tokens are empty even
			// with both modules present.
			assertName(nameAfterReload(server, game, ""), "Steve");
		}
	}
}
