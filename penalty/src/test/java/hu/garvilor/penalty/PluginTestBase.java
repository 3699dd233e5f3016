package hu.garvilor.penalty;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/**
 * Runs the plugin as the stand-in server loads it. One server serves the whole run, as the plugin
 * keeps static state like on a real server; each test gets a fresh data folder and plugin instance.
 */
public abstract class PluginTestBase
{
	protected static final File WORK;
	protected static final StandInServer SERVER;
	static
	{
		try
		{
			// A new temporary folder, so runs never share plugin files.
			WORK = Files.createTempDirectory("penalty-server").toFile();
			SERVER = new StandInServer(WORK, true);
		}
		catch (IOException e) { throw new IllegalStateException(e); }
	}
	/**
	 * Static fields start in textual order, so this must stay below the block that assigns WORK.
	 */
	protected static final File DATA = new File(WORK, "plugins" + File.separator + "Penalty");
	
	@Before
	public void enable() throws Exception
	{
		// Reverse order deletes children before their folders, since a folder is deleted only once
		// empty.
		if (DATA.exists()) { Files.walk(DATA.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
		// Later log checks then see only the messages from this enable.
		SERVER.getConsoleSender().received.clear();
		SERVER.enable();
	}
	
	@After
	public void disable()
	{
		SERVER.disable();
		// Quits everyone, so the next test starts with nobody online.
		for (Player p : SERVER.getOnlinePlayers()) { SERVER.quit(p.getName()); }
	}
	
	/** Stops and starts the plugin, as a server restart does. */
	protected void restart() throws Exception
	{
		SERVER.disable();
		SERVER.enable();
	}
	
	/** Runs a command line as the console and returns what the console received, without colours. */
	protected String console(String line) { return as(SERVER.getConsoleSender(), line); }
	
	protected String as(StandInServer.Sender sender, String line)
	{
		// Only messages received after this index belong to this command.
		int from = sender.received.size();
		SERVER.run(sender, line);
		return text(sender.received.subList(from, sender.received.size()));
	}
	
	protected static String text(List<String> messages)
	{
		// Drops each "§" and the character after it, so "§aHi\r" gives "Hi".
		return String.join("\n", messages).replaceAll("§.", "").replace("\r", "");
	}
	
	protected static String read(String name) throws IOException
	{
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
	}
	
	protected static void write(String name, String... lines) throws IOException
	{
		// Every line ends with "\n", the last one too.
		Files.write(new File(DATA, name).toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
	}
	
	protected static void assertHas(String text, String... parts)
	{
		for (String part : parts)
		{
			if (!text.contains(part)) { throw new AssertionError("Missing \"" + part + "\" in:\n" + text); }
		}
	}
}
