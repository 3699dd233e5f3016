/*
 * Runs punish, p, penalties, set and player info as the console and as online players, and checks
 * what each player receives. setUp writes a config with the given delay and three penalties, then
 * restarts the plugin so it reads them. Levels use formulas in braces and placeholders such as
 * <target>, <caller> and <level>. Any line whose formula fails must not be sent to anyone.
 */
package hu.garvilor.penalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import hu.garvilor.penalty.utils.PlayerID4;
import hu.garvilor.penalty.utils.PlayerID4.ID_STORAGE_MODES;

import org.junit.Test;

import standin.StandInServer.StandInPlayer;

/**
 * Listing, punishing, player info and levels set by hand, as the console and as players.
 */
public class PunishJobsTest extends PluginTestBase
{
	/**
	 * Joined again in each setUp; the base class makes every online player quit after each test.
	 */
	private StandInPlayer steve, alex, bob, cat;
	
	/**
	 * Four players online, Alex an op; a penalty whose levels overlap, one of broadcasts only, and a
	 * plain one. Each kind of text has a line whose formula fails, which nobody may receive.
	 */
	private void setUp(String delay) throws Exception
	{
		steve = SERVER.join("Steve");
		// Alex is the only op. Bob, who is not an op, gets only the usage of punish.
		alex = SERVER.op(SERVER.join("Alex").getName());
		bob = SERVER.join("Bob");
		cat = SERVER.join("Cat");
		// The plugin is off while the files are written, so the enable below reads them.
		SERVER.disable();
		write("config.yml", "punish-delay: " + delay);
		write("penalties.yml",
			"penalty: warn",
			"  level 1:",
			"    run: /penalty set <target> mark {<level> * 10}",
			"    playertext: one <target> <targetnick> by <caller> at <level>",
			"    callertext: you warned <target>",
			"    callertext: {nosuch}",
			"  level 1..3:",
			"    playertext: one-to-three {<level> * 1.5}",
			"  level 2..:",
			"    playertext: two-up",
			"    playertext: {nosuch}",
			"    run: /bad {}",
			"  level *:",
			"    playertext: every",
			"penalty: shout",
			"  levels:",
			"    broadcast: [@nt]not to the target",
			"    broadcast: [@nc]not to the caller",
			"    broadcast: [@nt][@nc]to the others",
			"    broadcast: to all",
			"    broadcast: {nosuch}",
			"penalty: mark");
		// warn's levels 1, 1..3, 2.. and * overlap, so one punish fires every level whose interval
		// holds the new level. The run line of level 1 sets the plain penalty mark to ten times
		// the level, giving 10 on a first punish.
		SERVER.enable();
		// Drops the messages from joining and enabling, so each test sees only what its own
		// commands send.
		for (StandInPlayer p : new StandInPlayer[] {steve, alex, bob, cat}) { p.received.clear(); }
	}
	
	@Test
	public void listsPenaltiesWithoutUsage() throws Exception
	{
		setUp("10");
		// The console gets each line prefixed with [Penalties]; a player gets the same list
		// without the prefix.
		assertEquals("[Penalties] ==== Penalties =========\n[Penalties]   -warn\n[Penalties]   -shout\n[Penalties]   -mark\n[Penalties] ==========================", console("penalties"));
		assertEquals(console("penalties"), console("penalty list"));
		assertEquals("==== Penalties =========\n  -warn\n  -shout\n  -mark\n==========================", as(alex, "penalties"));
	}
	
	@Test
	public void punishRaisesTheLevelRunsTheMatchingLevelsAndSaves() throws Exception
	{
		setUp("10");
		// Steve's first warn is level 1, so levels 1, 1..3 and * fire and 2.. does not.
		// One-to-three gets 1 * 1.5 = 1.5, which is sent as 2.
		String caller = console("punish Steve warn");
		assertHas(text(steve.received), "one Steve Steve by <Console> at 1", "one-to-three 2", "every");
		assertFalse(text(steve.received).contains("two-up"));
		// The reply of the run line reaches the caller: mark is set to 10.
		assertHas(caller, "you warned Steve", "Level for Steve of mark set to 10.", "punished 'Steve' with 'warn' level 1");
		// With the default autosave settings, punishing writes players.yml at once.
		assertHas(read("players.yml"), steve.getUniqueId() + ":", "  warn: 1", "  mark: 10");
		// Within the 10-second delay, the same target cannot be punished again.
		assertHas(console("punish Steve warn"), "Wait 10 seconds before punish that player again.");
		// The reply is exactly the one valid callertext line; the {nosuch} line is dropped.
		assertEquals("you warned Bob", as(alex, "punish Bob warn"));
		assertHas(text(bob.received), "one Bob Bob by Alex at 1");
		assertHas(console("penalty player Bob"), "-warn: 1");
		assertEquals("Player is not online.", console("punish Nobody warn"));
		assertHas(console("punish Steve nope"), "No penalty found on this name.");
		assertEquals("Use: /punish <player> <type>", console("punish Steve"));
		// Without permission, Bob gets the command's usage only.
		assertEquals("/punish <player> <penalty>", as(bob, "punish Steve warn"));
	}
	
	@Test
	public void pShortcutPunishes() throws Exception
	{
		setUp("0");
		assertHas(console("p Steve warn"), "punished 'Steve' with 'warn' level 1");
		as(alex, "p Steve warn");
		assertHas(console("penalty player Steve"), "-warn: 2");
		// The usage names the alias that was typed.
		assertHas(console("p Steve"), "Use: /p <player> <type>");
	}
	
	@Test
	public void levelsWhoseIntervalHoldsTheLevelFireWithTheFormulaRounded() throws Exception
	{
		setUp("0");
		// Set to 2, the punish raises warn to 3. So 1..3, 2.. and * fire, and 3 * 1.5 = 4.5 is
		// sent as 5; both {nosuch} and the bad run line are withheld from Steve.
		console("penalty set Steve warn 2");
		String caller = console("punish Steve warn");
		assertEquals("one-to-three 5\ntwo-up\nevery", text(steve.received));
		assertHas(caller, "Invalid command: bad {}");
		steve.received.clear();
		// Set to 4, the punish gives 5, which lies outside 1..3.
		console("penalty set Steve warn 4");
		console("punish Steve warn");
		assertEquals("two-up\nevery", text(steve.received));
	}
	
	@Test
	public void broadcastFlagsKeepTheLineFromTargetOrCaller() throws Exception
	{
		setUp("0");
		// As caller, Alex gets the lines without [@nc] that are not the failing one.
		assertEquals("not to the target\nto all", as(alex, "punish Steve shout"));
		assertEquals("not to the caller\nto all", text(steve.received));
		// Bystanders get every line except the one whose formula fails.
		assertEquals("not to the target\nnot to the caller\nto the others\nto all", text(bob.received));
		assertEquals(text(bob.received), text(cat.received));
		// The console as caller gets the same lines as a player caller.
		assertHas(console("punish Bob shout"), "not to the target\nto all");
		
		// A caller who is the target gets each line once, unless both flags are set.
		assertEquals("not to the target\nnot to the caller\nto all", as(alex, "punish Alex shout"));
	}
	
	@Test
	public void punishDelayPassesAfterItsSeconds() throws Exception
	{
		setUp("1");
		console("punish Steve warn");
		assertHas(console("punish Steve warn"), "Wait 1 seconds");
		// Waits just past the one-second delay.
		Thread.sleep(1100);
		assertHas(console("punish Steve warn"), "punished 'Steve' with 'warn' level 2");
	}
	
	@Test
	public void playerInfoForPunishedInnocentUnknownAndRestartedPlayers() throws Exception
	{
		setUp("10");
		console("punish Steve warn");
		console("punish Bob warn");
		assertHas(console("penalty player Steve"), "Player: Steve", "-warn: 1", "-mark: 10");
		// pi, pinfo and playerinfo all reach the same player info.
		assertHas(console("penalty pi Nobody"), "Player Nobody not found.");
		console("penalty set Cat mark 2");
		// Setting mark to 0 clears Cat's only penalty, so Cat counts as innocent.
		console("penalty set Cat mark 0");
		assertHas(console("penalty pinfo Cat"), "Player Cat is innocent.");
		// After the restart, Steve's level is read back from players.yml.
		restart();
		assertHas(console("penalty playerinfo Steve"), "-warn: 1");
	}
	
	@Test
	public void setLevelSetsClearsAndRejects() throws Exception
	{
		setUp("10");
		assertHas(console("penalty set Steve warn 3"), "Level for Steve of warn set to 3.", "set penalty level for Steve to 3 of warn");
		assertHas(console("penalty player Steve"), "-warn: 3");
		// Zero clears warn, and since Steve has no other penalty left, Steve becomes innocent.
		assertHas(console("penalty set Steve warn 0"), "Levels for Steve of warn cleared.", "Steve is now innocent.");
		assertEquals("Value 'x' for level is invalid.", console("penalty set Steve warn x"));
		assertEquals("Penalty nope not found.", console("penalty set Steve nope 1"));
		// Nobody is not online and has no stored data.
		assertEquals("Some error may occured. No penalty player data found.", console("penalty set Nobody warn 1"));
	}
	
	@Test
	public void offlineModeKeysPlayersByName() throws Exception
	{
		// The storage mode is static, so the finally block puts UUID mode back for the later
		// tests.
		PlayerID4.setStorageMode(ID_STORAGE_MODES.PlayerName, true);
		try
		{
			setUp("10");
			console("punish Steve warn");
			// In name mode, players.yml keys each block by the player name.
			assertHas(read("players.yml"), "Steve:\n");
			restart();
			assertHas(console("penalty player Steve"), "-warn: 1");
			// In name mode, even a name never seen gets an identifier.
			assertEquals("Nobody", PlayerID4.get("Nobody").getIdentifier());
		}
		finally { PlayerID4.setStorageMode(ID_STORAGE_MODES.UUID, true); }
	}
}
