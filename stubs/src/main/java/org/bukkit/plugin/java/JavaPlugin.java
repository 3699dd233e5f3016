// Stand-in for the Bukkit API (no Minecraft server can be had here): only the members the plugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin
{
	private PluginDescriptionFile description;
	private File dataFolder;
	private final Map<String, PluginCommand> commands = new LinkedHashMap<String, PluginCommand>();
	
	/**
	 * Called by the server that loads the plugin, before onEnable: the plugin.yml and the data folder.
	 */
	@SuppressWarnings("unchecked")
	public final void init(PluginDescriptionFile description, File dataFolder)
	{
		this.description = description;
		this.dataFolder = dataFolder;
		for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet())
		{
			Map<String, Object> values = e.getValue() != null ? e.getValue() : Collections.<String, Object>emptyMap();
			Object aliases = values.get("aliases");
			List<String> list = aliases instanceof List ? (List<String>)aliases : new ArrayList<String>();
			if (aliases instanceof String) { list.add((String)aliases); }
			Object usage = values.get("usage");
			commands.put(e.getKey(), new PluginCommand(e.getKey(), list, usage != null ? usage.toString() : ""));
		}
	}
	
	public void onEnable() { }
	public void onDisable() { }
	
	public String getName() { return description.getName(); }
	public PluginDescriptionFile getDescription() { return description; }
	public File getDataFolder() { return dataFolder; }
	/**
	 * This lookup uses the exact, case-sensitive name, while Bukkit lower-cases the name and asks
	 * the server for the command.
	 */
	public PluginCommand getCommand(String name) { return commands.get(name); }
	public Collection<PluginCommand> getCommands() { return commands.values(); }
	
	/**
	 * Copies the config.yml of the plugin's jar into the data folder, unless one is there.
	 */
	public void saveDefaultConfig()
	{
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) { return; }
		dataFolder.mkdirs();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml"))
		{
			Files.copy(in, file.toPath());
		}
		catch (IOException e) { throw new IllegalStateException("Could not save config.yml", e); }
	}
}
