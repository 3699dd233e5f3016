// Stand-in for the Bukkit API (no Minecraft server can be had here): only the members the plugin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncPlayerChatEvent extends Event
{
	private final Player player;
	private final String message;
	private boolean cancelled;
	
	public AsyncPlayerChatEvent(Player player, String message)
	{
		this.player = player;
		this.message = message;
	}
	
	public Player getPlayer() { return player; }
	public String getMessage() { return message; }
	/**
	 * No isCancelled here, unlike Bukkit.
	 */
	public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
