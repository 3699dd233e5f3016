/*
 * Describes one penalty level: an interval of levels, console commands, and message lines for the
 * punished player, the caller and other online players. fromLines builds a level from config lines
 * by their keyword prefix, and saveToLines writes it back in the same form. apply wraps its
 * arguments in a PlayerPunishEvent, and execute runs the commands as console before sending
 * player, caller and broadcast lines. Every line passes through completeFillable, which replaces
 * <level>, evaluates brace expressions with a JavaScript ScriptEngine, then fills in names; a null
 * result means the line is skipped.
 */
package hu.garvilor.penalty.data;

import com.google.common.collect.Lists;

import hu.garvilor.penalty.PenaltyShell;
import hu.garvilor.penalty.event.PlayerPunishEvent;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PenaltyLevel {

	public PenaltyLevel() {}
	
	public PenaltyLevel(LevelInterval interval) {
		_interval = interval;
	}
	protected List<String> commands = new ArrayList<String>();
	public List<String> getCommands() {
		return commands;
	}
	
	/**
	 * Starts as the not-set interval instead of null; fromLines also falls back to it when an
	 * interval head fails to parse.
	 */
	protected LevelInterval _interval = LevelInterval.getNotSet();
	
	protected ArrayList<String> playerLines = new ArrayList<String>();
	public ArrayList<String> getPlayerLines() {
		return playerLines;
	}
	public boolean hasPlayerLines() {
		if(playerLines != null && playerLines.size() > 0) {
			return true;
		}
		return false;
	}

	protected ArrayList<String> callerLines = new ArrayList<String>();
	public ArrayList<String> getCallerLines() {
		return callerLines;
	}
	public boolean hasCallerLines() {
		// Reports whether any caller lines are stored.
		if(playerLines != null && callerLines.size() > 0) {
			return true;
		}
		return false;
	}
	
	protected ArrayList<String> broadcastLines = new ArrayList<String>();
	public ArrayList<String> getBroadcastLines() {
		return broadcastLines;
	}
	public boolean hasBroadcastLines() {
		if(broadcastLines != null && broadcastLines.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gets called when a player is punished.
	 */
	public final void apply(CommandSender sender, PenaltyPlayer pp, int level) {
		execute(new PlayerPunishEvent(pp, level, sender));
	}

	/**
	 * Gets executed when the level gets applied.
	 * @param event Event with the necessary information about the action
	 */
	public void execute(PlayerPunishEvent event) {
		
		// Fillable values: <target>, <targetnick>, <level>, <caller>
		
		CommandSender caller = event.getSender();
		
		// --- COMMANDS ---
		for(String cmd : commands) {
			if(cmd != null) {
				// Filling fillable values.
				String localCmd = completeFillable(cmd, event);
				
				// Execute command if it is valid.
				if(localCmd != null) {
					// Commands run as the console sender, so they do not depend on the caller's
					// own permissions.
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), localCmd);
				} 
				// Or send error message back to caller
				else if(caller != null) {
					caller.sendMessage("§4Invalid command: §7" + cmd);
				}
			} else {
				caller.sendMessage("§4Null command line!");
			}
		}
		
		// --- PLAYER TEXT ---
		Player target = event.getPlayer().getPlayer();
		if(target != null) {
			for(String line : playerLines) {
				line = completeFillable(line, event);
				// A line whose braces fail to evaluate is not sent.
				if(line != null) target.sendMessage(line);
			}
		}

		// --- CALLER TEXT ---
		if(caller != null) {
			for(String line : callerLines) {
				line = completeFillable(line, event);
				if(line != null) caller.sendMessage(line);
			}
		}
		
		// --- BROADCAST TEXT ---
		if(broadcastLines.size() > 0) {
			List<Player> ntncplayers;
			Player[] players = Bukkit.getOnlinePlayers();
			// Starts from all online players and removes the target (name compared
			// case-insensitively) and a player caller, so those two are handled separately below.
			ntncplayers = Lists.newArrayList(players);
			
			for(Player player : players) {
				if(player.getName().equalsIgnoreCase(event.getPlayerName())) {
					ntncplayers.remove(player);
				}
				
				if(caller instanceof Player) {
					ntncplayers.remove(caller);
				}
			}
			
			boolean same;			
			for(int i=0; i<broadcastLines.size(); i++) {
				String line = broadcastLines.get(i);
			
				// Tags apply per line; "[@nt]Hi <target>" goes to everyone except the target,
				// while the caller still gets it.
				boolean targetbanned = false;
				boolean callerbanned = false;
				// @notarget
				if(line.contains("[@no-target]") || line.contains("[@notarget]") || line.contains("[@nt]")) {
					targetbanned = true;
					line = line.replace("[@no-target]", "");
					line = line.replace("[@notarget]", "");
					line = line.replace("[@nt]", "");
				}
				// @nocaller
				if(line.contains("[@no-caller]") || line.contains("[@nocaller]") || line.contains("[@nc]")) {
					callerbanned = true;
					line = line.replace("[@no-caller]", "");
					line = line.replace("[@nocaller]", "");
					line = line.replace("[@nc]", "");
				}
				
				// Tags are stripped before filling, so they never reach players.
				line = completeFillable(line, event);
				if(line == null) continue;
				
				// Send to everyone but the target and the caller
				for(Player player : ntncplayers) {
					player.sendMessage(line);
				}
				
				// Send to single players.
				same = false;
				if(caller instanceof Player) {
					// When the caller is the target, the line is sent once, and only if neither
					// tag is present; otherwise target and caller each get it according to their
					// own tag.
					if( caller.equals(target) && !targetbanned && !callerbanned) {
						target.sendMessage(line);
						same = true;
					}
				}
				if(!same) {
					if(!targetbanned && target != null) {
						target.sendMessage(line);
					}
					
					if(!callerbanned && caller != null) {
						caller.sendMessage(line);
					}
				}
			}
		}
	}
	
	/**
	 * Fills the fillable values of the line and solves the math expressions in braces.
	 * Returns null if an expression can't be solved.
	 * @param line is the line to fill
	 * @param event is the event
	 */
	protected final String completeFillable(String line, PlayerPunishEvent event) {		
		// <level> is replaced before evaluation, so with level 3 "{<level>*2}" becomes "{3*2}" and
		// then "6".
		line = line.replace("<level>", event.getPenaltyLevel() + "");
		
		// Without both brace characters, the script engine is not created at all.
		if(!line.contains("{") || !line.contains("}")) {
			return fillNames(line, event);
		}
		
		// Solving math operations:
		ScriptEngineManager mgr = new ScriptEngineManager();
	    ScriptEngine engine = mgr.getEngineByName("JavaScript");	    
	    int index1, index2;
	    // Each round uses the first '{' and the first '}'. A '}' that comes before the '{' is
	    // removed and the loop retries: "a}b{1+1}" becomes "ab{1+1}" and then "ab2".
	    while( (index1 = line.indexOf("{")) > -1 && (index2 = line.indexOf("}")) > -1 ) {
	    	// closing brace before the opening one
	    	if(index2 <= index1) {
	    		line = line.replaceFirst("}", "");
	    		continue;
	    	}
	    	boolean fail = false;
	    	
	    	String expression = line.substring(index1+1, index2);
		    Object o = null;
		    int num = 0;
			try {
				o = engine.eval(expression);
			} catch (ScriptException e) {
				fail = true;
				PenaltyShell.getShell().getLogger().logError("§cFailed to solve: " + expression);
			}
			// An expression without a value, such as "{}", cannot be replaced.
			if(!fail && o == null) {
				fail = true;
			}
			
			if(!fail) {
				try {
					// The result goes through toString and is rounded to an int: "7/2" evaluates
					// to 3.5 and becomes 4. A non-numeric result fails.
					num = (int) Math.round(Double.parseDouble(o.toString()));
				} catch (NumberFormatException nfe) {
					fail = true;
				}
				
				if(!fail) {
					// String.replace substitutes every identical braced expression at once, not
					// just the first.
					line = line.replace("{" + expression + "}", num + "");
				}					
			}
			
			if(fail) {
				// One failing expression makes the whole line null, so no partial line is ever
				// sent.
				return null;
			}
	    }
		
		return fillNames(line, event);
	}
	
	private String fillNames(String line, PlayerPunishEvent event) {
		if(line.contains("<target>")) {
			line = line.replace("<target>", event.getPlayerName());
		}
		if(line.contains("<targetnick>")) {
			line = line.replace("<targetnick>", event.getPlayerDisplayName());
		}
		// Unlike the target names, <caller> is replaced without a contains check.
		line = line.replace("<caller>", event.getCallerName());
		return line;
	}
	
	/**
	 * Creates a level configuration from data lines.
	 */
	public static final PenaltyLevel fromLines(List<String> lines) {
		// Keys are matched lowercased and with spaces removed, so "Player Text:" counts as
		// playertext. Values are cut from the trimmed original line and keep their case; lines
		// with no known prefix are ignored.
		PenaltyLevel level = new PenaltyLevel();
		
		for(String line : lines) {
			line = line.trim();
			String l = line.toLowerCase();
			String noSpaces = l.replaceAll(" ", "");

			// Level head (eg: level 1: -2 -> node: interval)
			if(l.startsWith("level")) {				
				if(l.contains(":")) {	
					// "levels:" with no argument selects all levels.
					if(noSpaces.equals("levels:")) {
						level._interval = LevelInterval.allLevels();
						continue;
					} 
					
					// Takes the text between the first space and the colon: "level 2:" passes "2"
					// to parseInterval.
					if(l.contains(" ") && l.indexOf(" ") < l.indexOf(":")) {
						String arg = l.substring(l.indexOf(" ") + 1, l.indexOf(":")).trim();
						level._interval = LevelInterval.parseInterval(arg);
						if(level._interval == null) {
							PenaltyShell.getShell().getLogger().logError("§4Invalid level interval: \"" + line + "\"");
							// Used to avoid null pointer exceptions!
							level._interval = LevelInterval.getNotSet();
						}
					}
				} else {
					PenaltyShell.getShell().getLogger().logError("§4Invalid penalty level node: \"" + line + "\"");
					PenaltyShell.getShell().getLogger().logError("§4  Penalty level head must end with ':' mark");
					PenaltyShell.getShell().getLogger().logError("§e  Recommended: \"" + line + ":\"");
				}
			} 
			else if (noSpaces.startsWith("run:")) {
				line = line.substring(line.indexOf(":") + 1).trim();
				// A leading '/' is removed here, and saveToLines adds it back, so commands
				// round-trip unchanged.
				if(line.length()>0 && line.charAt(0) == '/') {
					line = line.substring(1);
				}
				level.commands.add(line.trim());
			} 
			else if(noSpaces.startsWith("playertext:")) {
				line = line.substring(line.indexOf(":")+1);
				level.playerLines.add(line.trim());
			} 
			else if (noSpaces.startsWith("callertext:")) {
				line = line.substring(line.indexOf(":")+1);
				level.callerLines.add(line.trim());
			}
			else if(noSpaces.startsWith("broadcast:")) {
				line = line.substring(line.indexOf(":")+1);
				level.broadcastLines.add(line.trim());
			}
		}
		
		return level;
	}
	
	public final LevelInterval getLevelInterval() {
		return _interval;
	}
	
	public final List<String> saveToLines() {
		List<String> lines = new ArrayList<String>();
		
		// The interval's text form becomes the head, which fromLines parses back through
		// parseInterval.
		lines.add("level " + _interval + ":");
		for(String cmd : commands) {
			lines.add("  run: /" + cmd);
		}
		for(String ptext : playerLines) {
			lines.add("  playertext: " + ptext);
		}
		for(String ctext : callerLines) {
			lines.add("  callertext: " + ctext);
		}
		for(String btext : broadcastLines) {
			lines.add("  broadcast: " + btext);
		}
		
		return lines;
	}
}
