/*
 * Checks what the plugin does on enable: it copies the default config to an empty data folder and
 * logs the load results. It also checks the informational commands: the main menu by permission,
 * the web, developer and help pages, and the core page with its versions and debug toggle. The
 * last part covers the API and the punish event. Logs are read from the console sender's received
 * messages, which the base class clears before each enable.
 */
package hu.garvilor.penalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.garvilor.penalty.event.PlayerPunishEvent;
import hu.garvilor.penalty.utils.PlayerID4;

import java.io.File;

import org.junit.Test;

import standin.StandInServer.StandInPlayer;

/**
 * Enable, menus, help, core and the API, as the server runs them.
 */
public class ServerJobsTest extends PluginTestBase
{
	@Test
	public void enableOnAFreshFolderCopiesTheConfigAndLoads()
	{
		// The base class emptied the folder before the enable, so this file was written by the
		// enable.
		assertTrue(new File(DATA, "config.yml").exists());
		String log = text(SERVER.getConsoleSender().received);
		assertHas(log, "Config loaded", "File format: UTF-8", "Penalties loaded (0)", "Player data loaded (0)");
		// The log is passed as the message, so a failure shows the whole log.
		assertFalse(log, log.contains("Failed"));
		assertHas(console("penalties"), "Penalties");
	}
	
	@Test
	public void anUnreadableConfigLeavesTheDefaultsAndTheDataIsStillSaved() throws Exception
	{
		SERVER.disable();
		File config = new File(DATA, "config.yml");
		// A directory under the config's name cannot be read as a file.
		assertTrue(config.delete() && config.mkdir());
		SERVER.enable();
		// Loading goes on with the default settings after the config fails.
		assertHas(text(SERVER.getConsoleSender().received), "Failed to load the config", "File format: UTF-8", "Penalties loaded (0)");
		SERVER.join("Steve");
		console("penalty add warn");
		console("penalty set Steve warn 2");
		// Reload reports the config failure but still finishes.
		assertHas(console("penalty reload"), "Config failed to load", "Load process finished.");
		restart();
		// Steve's level was saved and read back although the config never loaded.
		assertHas(console("penalty player Steve"), "-warn: 2");
	}
	
	@Test
	public void mainMenuShowsWhatThePermissionsAllow() throws Exception
	{
		// The console sees every menu entry.
		assertHas(console("penalty"), "Use: /punish", "SetLevel: /penalty set", "Reload: /penalty reload", "Core: /penalty core");
		// p with no arguments shows the menu to an op as well.
		assertHas(as(SERVER.op(SERVER.join("Opal").getName()), "p"), "PlayerInfo: /penalty player", "Save: /penalty save");
		// A player without permissions gets the command's usage only.
		assertEquals("/penalty help", as(SERVER.join("Guest"), "penalty"));
	}
	
	@Test
	public void websiteAndDeveloperPages() throws Exception
	{
		for (String page : new String[] {"website", "web", "site", "page", "bukkitpage"})
		{
			// Each page alias gives the same address.
			assertHas(console("penalty " + page), "http://dev.bukkit.org/bukkit-plugins/penalty/");
		}
		assertHas(as(SERVER.op(SERVER.join("Opal").getName()), "penalty website"), "Website: http://dev.bukkit.org/bukkit-plugins/penalty/");
		assertHas(console("penalty dev"), "Developer: Alex Sample", "E-mail: developer@mail.example");
	}
	
	@Test
	public void helpListPagesAndUnknownPage()
	{
		// The help index lists the subpages by their commands.
		assertHas(console("penalty help"), "/penalty help levels", "/penalty help dev");
		assertHas(console("penalty help levels"), "Help: Levels", "playertext: text that target can read");
		for (String page : new String[] {"use", "setup", "flags", "interval", "formula", "keywords", "dev"})
		{
			assertHas(console("penalty help " + page), "Help: ");
		}
		assertEquals("No page found.", console("penalty help nope"));
	}
	
	@Test
	public void coreShowsVersionsPlayersAndTogglesDebug() throws Exception
	{
		assertHas(console("penalty core"), "plugin: Beta 1.2.2.5", "kernel: 1.2.2.5", "shell: 0.5.3", "Penalties loaded: 0");
		// No player data is loaded before anyone is punished.
		assertEquals("No players loaded currently.", console("penalty core playerdata"));
		console("penalty add warn");
		SERVER.join("Steve");
		console("punish Steve warn");
		// One punish gives Steve one penalty tag.
		assertHas(console("penalty core playerdata"), "-Steve (1 tags)");
		// Each call flips debug, so two calls bring it back to off.
		assertHas(console("penalty core debug"), "Debug turned on");
		assertHas(console("penalty core debug"), "Debug turned off");
		StandInPlayer op = SERVER.op(SERVER.join("Opal").getName());
		assertHas(as(op, "penalty core debug"), "Debug turned on");
		assertHas(as(op, "penalty core debug"), "Debug turned off");
	}
	
	@Test
	public void apiGivesPlayerDataVersionsAndFiresThePunishEvent() throws Exception
	{
		StandInPlayer steve = SERVER.join("Steve");
		console("penalty add warn");
		// Clears earlier events, so the punish event is the first one recorded.
		SERVER.events.clear();
		console("punish Steve warn");
		PlayerPunishEvent event = (PlayerPunishEvent)SERVER.events.get(0);
		assertEquals("Steve", event.getPlayerName());
		assertEquals(1, event.getPenaltyLevel());
		
		PenaltyAPI api = PenaltyShell.getShell().getAPI();
		// getNodes maps penalty names to levels held as strings.
		assertEquals("1", api.getPlayerData("Steve").getNodes().get("warn"));
		assertEquals("1", api.getPlayerData(steve.getUniqueId()).getNodes().get("warn"));
		// Lookups by name, by UUID and by PlayerID4 reach the same data.
		assertEquals("1", api.getPlayerData(PlayerID4.get(steve)).getNodes().get("warn"));
		assertNull(api.getPlayerData("Nobody"));
		assertEquals("0.2", api.getAPIVersion());
		assertEquals("0.5.3", api.getShellVersion());
		assertEquals("1.2.2.5", api.getKernelVersion());
	}
}
