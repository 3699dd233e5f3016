// Stand-in for the Bukkit API (no Minecraft server can be had here): only the members the plugin calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;

public interface PluginManager
{
	Plugin getPlugin(String name);
	void callEvent(Event event);
}
