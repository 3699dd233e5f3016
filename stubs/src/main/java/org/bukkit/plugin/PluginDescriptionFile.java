// Stand-in for the Bukkit API (no Minecraft server can be had here): only the members the plugin calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The plugin.yml of a plugin: name, main class, version and commands.
 */
public final class PluginDescriptionFile
{
	private final Map<String, Object> map;
	
	public PluginDescriptionFile(InputStream stream) { map = new Yaml().load(stream); }
	
	/**
	 * A missing key gives the text "null" here, while Bukkit rejects a plugin.yml that lacks name,
	 * main or version.
	 */
	public String getName() { return String.valueOf(map.get("name")); }
	public String getMain() { return String.valueOf(map.get("main")); }
	public String getVersion() { return String.valueOf(map.get("version")); }
	
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() { return (Map<String, Map<String, Object>>)map.get("commands"); }
}
