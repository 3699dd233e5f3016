// Stand-in for the Minecraft server that hosts the plugin (no real server can be had here): it loads the
// plugin named by the plugin.yml on the classpath, runs console lines and keeps what each sender received.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server, PluginManager
{
	/**
	 * A sender that keeps every message it received and prints it without colour codes.
	 */
	public abstract static class Sender implements CommandSender
	{
		public final List<String> received = new ArrayList<String>();
		
		public void sendMessage(String message)
		{
			received.add(message);
			System.out.println(prefix() + String.valueOf(message).replaceAll("(?i)§[0-9a-fk-or]", ""));
		}
		
		protected abstract String prefix();
	}
	
	public static final class Console extends Sender implements ConsoleCommandSender
	{
		public boolean hasPermission(String permission) { return true; }
		public boolean isOp() { return true; }
		protected String prefix() { return ""; }
	}
	
	/**
	 * A player the server knows: ops hold every permission, other players none.
	 */
	public final class StandInPlayer extends Sender implements Player
	{
		private final String name;
		private final UUID id;
		boolean online, played, op;
		
		StandInPlayer(String name, UUID id)
		{
			this.name = name;
			this.id = id;
		}
		
		public String getName() { return name; }
		public String getDisplayName() { return name; }
		public UUID getUniqueId() { return id; }
		public boolean isOnline() { return online; }
		public boolean hasPlayedBefore() { return played; }
		public Player getPlayer() { return online ? this : null; }
		/**
		 * Non-ops hold no permission here, while Bukkit also grants them every permission whose
		 * default is true.
		 */
		public boolean hasPermission(String permission) { return op; }
		public boolean isOp() { return op; }
		protected String prefix() { return "[to " + name + "] "; }
	}
	
	private final File folder;
	private final boolean onlineMode;
	private final Console console = new Console();
	private final Map<String, StandInPlayer> players = new LinkedHashMap<String, StandInPlayer>();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private JavaPlugin plugin;
	/**
	 * The events called, kept so tests can read them.
	 */
	public final List<Event> events = new ArrayList<Event>();
	
	/**
	 * @param folder The working folder: the plugin's data folder is plugins/&lt;name&gt; under it, and the
	 * players who have joined are remembered in its known-players.txt.
	 */
	public StandInServer(File folder, boolean onlineMode) throws IOException
	{
		this.folder = folder;
		this.onlineMode = onlineMode;
		if (knownFile().exists())
		{
			for (String line : Files.readAllLines(knownFile().toPath(), StandardCharsets.UTF_8))
			{
				String[] parts = line.split(" ");
				StandInPlayer p = (StandInPlayer)getOfflinePlayer(parts[1]);
				p.played = true;
				p.op = parts.length > 2;
			}
		}
		Bukkit.setServer(this);
	}
	
	private File knownFile() { return new File(folder, "known-players.txt"); }
	
	private void saveKnown() throws IOException
	{
		List<String> lines = new ArrayList<String>();
		for (StandInPlayer p : players.values())
		{
			if (p.played) { lines.add(p.id + " " + p.name + (p.op ? " op" : "")); }
		}
		Files.write(knownFile().toPath(), lines, StandardCharsets.UTF_8);
	}
	
	/**
	 * Loads the plugin of the plugin.yml on the classpath, registers it and its commands, and enables it.
	 */
	public JavaPlugin enable() throws Exception
	{
		PluginDescriptionFile description;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml"))
		{
			description = new PluginDescriptionFile(in);
		}
		plugin = (JavaPlugin)Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(description, new File(new File(folder, "plugins"), description.getName()));
		for (PluginCommand command : plugin.getCommands())
		{
			commands.put(command.getLabel().toLowerCase(), command);
			for (String alias : command.getAliases()) { commands.put(alias.toLowerCase(), command); }
		}
		console.sendMessage("[" + description.getName() + "] Enabling " + description.getName() + " v" + description.getVersion());
		plugin.onEnable();
		return plugin;
	}
	
	public void disable()
	{
		console.sendMessage("[" + plugin.getName() + "] Disabling " + plugin.getName());
		plugin.onDisable();
		commands.clear();
		plugin = null;
	}
	
	public Console getConsoleSender() { return console; }
	public PluginManager getPluginManager() { return this; }
	public boolean getOnlineMode() { return onlineMode; }
	
	public Plugin getPlugin(String name) { return plugin != null && plugin.getName().equals(name) ? plugin : null; }
	
	/**
	 * No listener is registered by the plugin, so an event reaches no one; it is only kept.
	 */
	public void callEvent(Event event) { events.add(event); }
	
	public Player[] getOnlinePlayers()
	{
		List<Player> online = new ArrayList<Player>();
		for (StandInPlayer p : players.values())
		{
			if (p.online) { online.add(p); }
		}
		return online.toArray(new Player[online.size()]);
	}
	
	public Player getPlayer(String name)
	{
		// This needs the full name in any case, while Bukkit's getPlayer also matches an online
		// player by the start of the name.
		StandInPlayer p = players.get(name.toLowerCase());
		return p != null && p.online ? p : null;
	}
	
	public OfflinePlayer getOfflinePlayer(String name)
	{
		StandInPlayer p = players.get(name.toLowerCase());
		if (p == null)
		{
			// This always uses the offline-mode UUID, even when onlineMode is true, while an
			// online-mode server uses the account's UUID.
			p = new StandInPlayer(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
			players.put(name.toLowerCase(), p);
		}
		return p;
	}
	
	public OfflinePlayer getOfflinePlayer(UUID id)
	{
		for (StandInPlayer p : players.values())
		{
			if (p.id.equals(id)) { return p; }
		}
		return new StandInPlayer(null, id);
	}
	
	public StandInPlayer join(String name) throws IOException
	{
		StandInPlayer p = (StandInPlayer)getOfflinePlayer(name);
		p.online = true;
		p.played = true;
		saveKnown();
		console.sendMessage(p.name + " joined the game.");
		return p;
	}
	
	public void quit(String name)
	{
		StandInPlayer p = (StandInPlayer)getOfflinePlayer(name);
		p.online = false;
		console.sendMessage(p.name + " left the game.");
	}
	
	public StandInPlayer op(String name) throws IOException
	{
		StandInPlayer p = (StandInPlayer)getOfflinePlayer(name);
		p.op = true;
		saveKnown();
		console.sendMessage("Made " + p.name + " a server operator.");
		return p;
	}
	
	/**
	 * A command that a plugin dispatches is printed before it runs.
	 */
	public boolean dispatchCommand(CommandSender sender, String commandLine)
	{
		System.out.println("Dispatched: /" + commandLine);
		return run(sender, commandLine);
	}
	
	/**
	 * Runs a command line (without its slash) as the sender; the command's usage is sent when its
	 * executor returns false.
	 */
	public boolean run(CommandSender sender, String commandLine)
	{
		String[] parts = commandLine.split(" ");
		PluginCommand command = commands.get(parts[0].toLowerCase());
		if (command == null)
		{
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return false;
		}
		if (!command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length)))
		{
			// An empty usage still sends one blank line here, while Bukkit sends nothing when the
			// usage is empty.
			for (String line : command.getUsage().replace("<command>", parts[0]).split("\n")) { sender.sendMessage(line); }
		}
		return true;
	}
	
	/**
	 * A console line: join, quit or op a player, "as &lt;name&gt; &lt;command&gt;", or a command run as the console.
	 */
	public void consoleLine(String line) throws IOException
	{
		String[] words = line.split(" ", 3);
		if (words[0].equals("join") && words.length == 2) { join(words[1]); }
		else if (words[0].equals("quit") && words.length == 2) { quit(words[1]); }
		else if (words[0].equals("op") && words.length == 2) { op(words[1]); }
		else if (words[0].equals("as") && words.length == 3)
		{
			Player p = getPlayer(words[1]);
			if (p != null) { run(p, words[2].startsWith("/") ? words[2].substring(1) : words[2]); }
			else { console.sendMessage(words[1] + " is not online."); }
		}
		else { run(console, line.startsWith("/") ? line.substring(1) : line); }
	}
	
	/**
	 * Starts the server in the working folder with the system property online-mode (true by default),
	 * then reads console lines until "stop" or the end of input.
	 */
	public static void main(String[] args) throws Exception
	{
		StandInServer server = new StandInServer(new File(System.getProperty("user.dir")), Boolean.parseBoolean(System.getProperty("online-mode", "true")));
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop"))
		{
			if (line.trim().isEmpty()) { continue; }
			try { server.consoleLine(line.trim()); }
			catch (Exception e) { e.printStackTrace(); }
		}
		server.disable();
	}
}
