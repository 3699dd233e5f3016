/*
 * Defines a Bukkit event describing one punishment: the penalty player, the penalty level and,
 * optionally, the command sender who caused it. The target display name and the caller name are
 * resolved once, in the constructor. The target's live display name is used if the player is
 * online; otherwise their stored name is used. The cancel flag is only stored here for listeners
 * to set and read.
 */
package hu.garvilor.penalty.event;

import hu.garvilor.penalty.data.PenaltyPlayer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerPunishEvent extends Event {
	
	private PenaltyPlayer _pp;
	public PenaltyPlayer getPlayer() {
		return _pp;
	}
	
	private int _lvl;
	public int getPenaltyLevel() {
		return _lvl;
	}
	
	private CommandSender _sender;
	public CommandSender getSender() {
		return _sender;
	}
	
	private boolean _cancelled = false;
	public boolean isCancelled() {
		return _cancelled;
	}
	public void cancel() {
		this._cancelled = true;
	}
	public void setCancelled(boolean value) {
		this._cancelled = value;
	}

	String _targetN;
	public String getPlayerName() { return this._pp.getName(); }
	/**
	 * This is the name captured at construction. getPlayerName instead asks the PenaltyPlayer for
	 * its name on every call.
	 */
	public String getPlayerDisplayName() { return this._targetN; }
	
	String _callerN;
	public String getCallerName() { return this._callerN; }
	
	public PlayerPunishEvent(PenaltyPlayer player, int level) {
		this._pp = player;
		
		Player p = player.getPlayer();
		if ( p != null )
			_targetN = p.getDisplayName();
		else
			_targetN = player.getName();
		
		// This constructor has no sender, so the caller name is an empty string and getSender
		// returns null.
		this._callerN = "";
		
		this._lvl = level;
		this._sender = null;
	}
	
	public PlayerPunishEvent(PenaltyPlayer player, int level, CommandSender sender) {
		this._pp = player;
		
		Player p = player.getPlayer();
		if ( p != null )
			_targetN = p.getDisplayName();
		else
			_targetN = player.getName();
		
		// The caller name is the player's display name, "<Console>" for the console, and an empty
		// string for any other sender type.
		if ( sender instanceof Player )
			this._callerN = ((Player)sender).getDisplayName();
		else if ( sender instanceof ConsoleCommandSender )
			this._callerN = "<Console>";
		else
			this._callerN = "";
		
		this._lvl = level;
		this._sender = sender;
	}
	
	/**
	 * One HandlerList is shared by every instance. Bukkit finds it through the static
	 * getHandlerList, and getHandlers must return the same list.
	 */
	private static final HandlerList handlers = new HandlerList();
	 
    public HandlerList getHandlers() {
        return handlers;
    }
 
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
