// Stand-in for the Bukkit API (no Minecraft server can be had here): only the members the plugin calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer
{
	String getName();
	UUID getUniqueId();
	boolean isOnline();
	boolean hasPlayedBefore();
	Player getPlayer();
}
