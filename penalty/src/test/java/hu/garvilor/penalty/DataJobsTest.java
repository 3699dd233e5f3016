/*
 * Drives the plugin through console commands and checks both the replies and the YAML files left
 * in the data folder: penalties.yml, players.yml and config.yml. Each test starts from an emptied
 * data folder and a freshly enabled plugin, which the base class sets up. Some tests disable and
 * enable the server to check what is written on stop and read on start. Hand-written files are put
 * in place with write before a reload or an enable, so that the load picks them up.
 */
package hu.garvilor.penalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.garvilor.penalty.data.Penalty;
import hu.garvilor.penalty.data.PenaltyPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * Editing penalties, saving, reloading and the settings, with the files they write and read.
 */
public class DataJobsTest extends PluginTestBase
{
	/**
	 * Two penalties in the on-disk layout. warn has an exact level and an open-ended 2.. level,
	 * and other has the * level. Tests compare the saved file against these lines joined with
	 * newlines, so the spacing here must stay as the plugin writes it back.
	 */
	private static final String[] WARN = {
		"penalty: warn",
		"  aliases: [w, wa]",
		"  level 1:",
		"    run: /penalty set <target> other {<level> * 10}",
		"    playertext: You were warned by <caller>.",
		"    callertext: You warned <targetnick>.",
		"  level 2..:",
		"    broadcast: [@nt]<target> reached <level>",
		"    broadcast: [@nc]Caller excluded",
		"penalty: other",
		"  aliases: o",
		"  level *:",
		"    run: /say hi"
	};
	
	@Test
	public void createAndDeletePenalties() throws Exception
	{
		assertHas(console("penalty add warn"), "New penalty created: warn");
		assertHas(read("penalties.yml"), "penalty: warn");
		// A second add under a taken name is refused, and that refusal is the whole console reply.
		assertEquals("The penalty name is already taken.", console("penalty add warn"));
		console("penalty add mute");
		assertHas(console("penalty delete warn"), "Penalty removed: warn");
		// Deleting warn leaves only the bare header of mute: one line with a trailing newline.
		assertEquals("penalty: mute\n", read("penalties.yml"));
		assertEquals("Penalty nope not found.", console("penalty delete nope"));
	}
	
	@Test
	public void addAndRemoveLevels() throws Exception
	{
		console("penalty add warn");
		// Covers each interval form: exact, closed range, upper-bounded, lower-bounded and all.
		for (String interval : new String[] {"1", "2..3", "..5", "4..", "*"})
		{
			assertHas(console("penalty addlevel warn " + interval), "Level '" + interval + "' added to penalty: warn");
		}
		// Levels are written in the order they were added, not sorted, and overlapping ranges are
		// kept side by side.
		assertEquals("penalty: warn\n  level 1:\n  level 2..3:\n  level ..5:\n  level 4..:\n  level *:\n", read("penalties.yml"));
		// The duplicate reply points at info index 2, the position of 2..3 in the level list.
		assertHas(console("penalty addlevel warn 2..3"), "Interval already exists.", "/p info warn 2");
		assertHas(console("penalty addlevel warn abc"), "Invalid level interval: abc");
		assertHas(console("penalty removelevel warn abc"), "Invalid level interval: abc");
		// The rejected commands left the cache untouched, so all five levels are still there.
		assertEquals(5, Penalty.Cache.get("warn").getPenaltyLevels().size());
		assertHas(console("penalty removelevel warn 2..3"), "The level 2..3 has been removed.");
		assertFalse(read("penalties.yml").contains("2..3"));
		// Removing the same interval a second time reports it as missing.
		assertEquals("Penalty level 2..3 not found.", console("penalty removelevel warn 2..3"));
	}
	
	@Test
	public void penaltyAndLevelInfo() throws Exception
	{
		write("penalties.yml", WARN);
		console("penalty reload");
		assertHas(console("penalty info warn"), "Name: warn", "#1 level 1", "#2 level 2..");
		// Index 1 selects level 1, whose run, playertext and callertext lines are each numbered
		// from #1. The run line is shown without its leading slash.
		assertHas(console("penalty info warn 1"), "Levels: 1", "#1: penalty set <target> other {<level> * 10}",
				"Player lines:", "#1: You were warned by <caller>.", "Caller lines:");
		assertHas(console("penalty info warn 2"), "Broadcast lines:", "#2: [@nc]Caller excluded");
		// WARN has two levels, so 9 is out of range, and a non-number gets its own message.
		assertHas(console("penalty info warn 9"), "Invalid index: 9", "Must be between 1 and 2");
		assertEquals("Invalid index number: x", console("penalty info warn x"));
		assertEquals("Penalty type not found.", console("penalty info nope"));
	}
	
	@Test
	public void handWrittenPenaltiesSurviveASaveAndARestart() throws Exception
	{
		// The file is written while the plugin is off, so the following enable reads it.
		SERVER.disable();
		write("penalties.yml", WARN);
		SERVER.enable();
		console("penalty add mute");
		// Adding mute rewrites the file from the cache. The hand-written lines come back byte for
		// byte, with mute appended.
		assertEquals(String.join("\n", WARN) + "\npenalty: mute\n", read("penalties.yml"));
		restart();
		// After the restart, the cache reloaded from disk renders the same lines. A final newline
		// is added here because saveToLines gives lines without one.
		assertEquals(String.join("\n", WARN) + "\npenalty: mute\n", String.join("\n", Penalty.Cache.saveToLines()) + "\n");
	}
	
	@Test
	public void stopSavesEverythingAndClearsTheCaches() throws Exception
	{
		SERVER.join("Steve");
		console("penalty add warn");
		console("penalty set Steve warn 4");
		// Deleting both files shows that disable writes them again from memory.
		new File(DATA, "config.yml").delete();
		new File(DATA, "penalties.yml").delete();
		SERVER.disable();
		try
		{
			// The default settings include a punish delay of 10 and saving on stop.
			assertHas(read("config.yml"), "punish-delay: 10", " onStop: true");
			assertEquals("penalty: warn\n", read("penalties.yml"));
			assertHas(read("players.yml"), "  warn: 4");
			// Both caches are empty once the plugin is disabled.
			assertEquals(0, Penalty.Cache.size());
			assertEquals(0, PenaltyPlayer.Cache.size());
		}
		finally { SERVER.enable(); }
	}
	
	@Test
	public void setLevelOutlastsAGarbageCollectionUntilSaved() throws Exception
	{
		SERVER.join("Steve");
		console("penalty add warn");
		console("penalty set Steve warn 3");
		// The level set by the command must stay in memory through a collection that runs before
		// any save, and then reach players.yml with the explicit save.
		System.gc();
		assertHas(console("penalty player Steve"), "-warn: 3");
		console("penalty save all");
		assertHas(read("players.yml"), "  warn: 3");
	}
	
	@Test
	public void saveAllPlayersAndUsage() throws Exception
	{
		SERVER.join("Steve");
		console("penalty add warn");
		console("penalty set Steve warn 2");
		new File(DATA, "config.yml").delete();
		new File(DATA, "penalties.yml").delete();
		// save players writes players.yml; the two deleted files reappear after save all.
		assertHas(console("penalty save players"), "Successfully saved.");
		assertHas(read("players.yml"), "  warn: 2");
		assertHas(console("penalty save all"), "Successfully saved.");
		assertTrue(new File(DATA, "config.yml").exists() && new File(DATA, "penalties.yml").exists());
		// Without a target, save answers with its usage.
		assertHas(console("penalty save"), "Use: /penalty save <what>");
	}
	
	@Test
	public void anUnreadablePlayersFileIsNeitherReplacedNorOverwritten() throws Exception
	{
		SERVER.join("Steve");
		SERVER.join("Bob");
		console("penalty add warn");
		console("punish Steve warn");
		File players = new File(DATA, "players.yml");
		// A directory under the file's name can be neither read nor written as a file.
		assertTrue(players.delete() && players.mkdir());
		// With the file unreadable, Bob's player data is not created, and save all reports a
		// failure.
		assertHas(console("punish Bob warn"), "PenaltyPlayer has not been created: Bob");
		assertHas(console("penalty save all"), "Failed to save the player data!");
	}
	
	@Test
	public void reloadPutsHandEditedFilesInForce() throws Exception
	{
		SERVER.join("Steve");
		write("penalties.yml", WARN);
		// A zero delay lets the second punish run at once, raising other to level 2.
		write("config.yml", "punish-delay: 0");
		assertHas(console("penalty reload"), "Load process finished.");
		assertHas(console("penalties"), "-warn", "-other");
		console("punish Steve other");
		assertHas(console("punish Steve other"), "punished 'Steve' with 'other' level 2");
	}
	
	@Test
	public void settingsSetTheDelayTheSavesAndTheLogFile() throws Exception
	{
		SERVER.join("Steve");
		write("penalties.yml", WARN);
		// Turns off both autosaves, sends the log to a file under logs named by <date>, and logs
		// errors but not general messages.
		write("config.yml", "punish-delay: 60", "autosave:", " onPunish: false", " onStop: false",
				"logging:", " file: logs/<date>", " general: off", " errors: on");
		console("penalty reload");
		console("punish Steve other");
		assertHas(console("punish Steve other"), "Wait 60 seconds");
		// With onPunish false, punishing does not create players.yml.
		assertFalse(new File(DATA, "players.yml").exists());
		console("penalty addlevel other abc");
		// The pattern must match the date the plugin puts in place of <date> in the log file name.
		String log = read("logs/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		// The addlevel with the invalid interval is logged as a warning.
		assertHas(log, "WARN]:   Penalty level head must end with ':' mark");
		// general: off keeps INFO lines out of the file.
		assertFalse(log, log.contains("INFO"));
		SERVER.disable();
		SERVER.enable();
		// With onStop false, a disable does not write players.yml either.
		assertFalse(new File(DATA, "players.yml").exists());
	}
}
