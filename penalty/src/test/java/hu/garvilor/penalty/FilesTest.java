/*
 * Writes each data file by hand, loads it through an enable, reload or restart, and checks what
 * the plugin reads and what it writes back. The round trips show that the load and save formats
 * agree, including the comments and blank lines in the config.
 */
package hu.garvilor.penalty;

import static org.junit.Assert.assertEquals;

import hu.garvilor.penalty.data.Penalty;

import java.util.UUID;

import org.junit.Test;

/**
 * The penalties, players and config files read back what they hold, with several entries.
 */
public class FilesTest extends PluginTestBase
{
	@Test
	public void penaltiesReadTheLevelsFormAndBareAliases() throws Exception
	{
		SERVER.disable();
		// The levels key is read as the * level, and a bare alias without brackets is accepted.
		write("penalties.yml", "penalty: mute", "  aliases: m", "  levels:", "    run: /say muted", "penalty: ban", "  level 3:");
		SERVER.enable();
		assertEquals("*", Penalty.Cache.get("mute").getPenaltyLevels().get(0).getLevelInterval().toString());
		// On save, levels is written as level *, and ban keeps its level with no entries under it.
		assertEquals("[penalty: mute,   aliases: m,   level *:,     run: /say muted, penalty: ban,   level 3:]", Penalty.Cache.saveToLines().toString());
	}
	
	@Test
	public void playersFileKeepsEveryBlockAcrossPunishmentsAndRestarts() throws Exception
	{
		UUID steve = SERVER.join("Steve").getUniqueId(), alex = SERVER.join("Alex").getUniqueId(), bob = SERVER.join("Bob").getUniqueId();
		SERVER.disable();
		write("penalties.yml", "penalty: warn", "penalty: mute");
		// Three player blocks keyed by UUID, each holding one or two penalties.
		write("players.yml", steve + ":", "  warn: 2", "  mute: 1", alex + ":", "  warn: 5", bob + ":", "  mute: 3");
		// Quitting before the enable leaves all three players offline, so their data comes from
		// the file.
		SERVER.quit("Steve");
		SERVER.quit("Alex");
		SERVER.quit("Bob");
		SERVER.enable();
		assertHas(console("penalty player Steve"), "-warn: 2", "-mute: 1");
		assertHas(console("penalty player Alex"), "-warn: 5");
		assertHas(console("penalty player Bob"), "-mute: 3");
		SERVER.join("Alex");
		console("punish Alex warn");
		// Punishing Alex and restarting rewrites players.yml, and the blocks of Steve and Bob must
		// survive although only Alex was online.
		restart();
		assertHas(console("penalty player Alex"), "-warn: 6");
		assertHas(console("penalty player Steve"), "-warn: 2", "-mute: 1");
		assertHas(console("penalty player Bob"), "-mute: 3");
	}
	
	@Test
	public void configIsReadAndWrittenBackInTheSameLayout() throws Exception
	{
		// Comment lines, blank lines and single-space indentation are included, so the save must
		// keep the layout it read.
		String[] config = {"#commands:", "#  penalty: <coming>", "#  penalties: <coming>", "#  punish: <coming>", "",
			"punish-delay: 3", "debug: true", "file-format: UTF-8", "#allow-edit: <dunno>", "punish-offline: false", "",
			"autosave:", " #onReload: <coming>", " onPunish: false", " onStop: false", "",
			"logging:", " file: logs/test", " general: off", " errors: on", " debug: on"};
		write("config.yml", config);
		console("penalty reload");
		// A delay of 3 rather than the default shows that the reload took effect.
		assertEquals(3, PenaltyShell.getShell().getConfig().getDelayTime());
		console("penalty save all");
		assertEquals(String.join("\n", config) + "\n", read("config.yml"));
	}
}
