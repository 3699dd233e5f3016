// Stand-in for the Bukkit API (no Minecraft server can be had here): only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender
{
	String getDisplayName();
}
