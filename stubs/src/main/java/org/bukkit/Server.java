// Stand-in for the Bukkit API (no Minecraft server can be had here): only the members the plugin calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server
{
	Player[] getOnlinePlayers();
	boolean getOnlineMode();
	ConsoleCommandSender getConsoleSender();
	PluginManager getPluginManager();
	Player getPlayer(String name);
	OfflinePlayer getOfflinePlayer(String name);
	OfflinePlayer getOfflinePlayer(UUID id);
	boolean dispatchCommand(CommandSender sender, String commandLine);
}
