package hu.garvilor.penalty.data;

import com.google.common.collect.Lists;

import hu.garvilor.penalty.event.PlayerPunishEvent;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * An punishment class which contains the punishment uses.
 */
public class PenaltyLevel
{
	/**
	 * The stored command block. The command will not contains the "/" (Slash) character!<br>
	 * There is some fillable texts: "<target>", which will replaced to the target name, "<caller>", which will
	 * the caller players name, "<level>" which will be filled with the punishment level of the target.
	 */
	protected List<String> commands = new ArrayList<>();
	/**
	 * Returns with the commands which is needed for executing the punishment.
	 * 
	 * @return
	 */
	public List<String> getCommands()
	{
		// The live list is returned, so edits change what execute runs.
		return commands;
	}
	/**
	 * The level of the punishment.
	 */
	protected LevelInterval _interval = LevelInterval.getNotSet();
	/**
	 * The target's personal messages of the punishment command.
	 */
	protected List<String> playerLines = new ArrayList<>();
	/**
	 * The caller's personal messages of the punishment command.
	 */
	protected List<String> callerLines = new ArrayList<>();
	/**
	 * The broadcast messages to every player which is online.
	 */
	protected List<String> broadcastLines = new ArrayList<>();
	
	/**
	 * Applies this level directly to a player
	 * 
	 * @param sender The sender of the punishment.
	 * @param pp The target player.
	 * @param level The punishment level.
	 */
	public final void apply(CommandSender sender, PenaltyPlayer pp, int level)
	{
		execute(new PlayerPunishEvent(pp, level, sender));
	}
	
	/**
	 * Completes the command by PlayerPunishEvent and executes the punishment command.
	 * 
	 * @param event The educated {@link PlayerPunishEvent event}.
	 */
	public void execute(final PlayerPunishEvent event)
	{
		CommandSender caller = event.getSender();
		for (String cmd : commands)
		{
			String localCmd = completeFillable(cmd, event);
			
			// Commands run as the console. A command whose math block could not be solved is
			// skipped, and only the caller is told.
			if (localCmd != null) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), localCmd);
			else if (caller != null) caller.sendMessage("§4Invalid command: §7" + cmd);
		}
		
		// Send the names to the unique players.
		Player target;
		if ((target = event.getPlayer().getPlayer()) != null)
			// A line whose math block could not be solved is not sent.
			for (String line : playerLines)
				if ((line = completeFillable(line, event)) != null) target.sendMessage(line);
		// Caller
		if (caller != null)
		{
			for (String line : callerLines)
				if ((line = completeFillable(line, event)) != null) caller.sendMessage(line);
		}
		// >> Broadcast <<
		if (broadcastLines.size() > 0)
		{
			Player[] players = Bukkit.getOnlinePlayers();
			List<Player> ntncplayers;
			// The broadcast list starts as every online player minus the target, matched by name
			// ignoring case, and minus the caller. Those two are handled per line below.
			ntncplayers = Lists.newArrayList(players);
			
			for (Player player : players)
			{
				if (player.getName().equalsIgnoreCase(event.getPlayerName())) ntncplayers.remove(player);
				if (caller instanceof Player) ntncplayers.remove(caller);
			}
			for (int i = 0;i < broadcastLines.size();i++)
			{
				String line = broadcastLines.get(i);
				boolean targetbanned, callerbanned;
				
				// A tag is matched anywhere in the line and every copy of it is removed, so the
				// tag never shows in the sent text.
				if (line.contains("[@no-target]") || line.contains("[@notarget]") || line.contains("[@nt]"))
				{
					line = line.replace("[@no-target]", "").replace("[@notarget]", "").replace("[@nt]", "");
					targetbanned = true;
				}
				else targetbanned = false;
				
				// Caller
				if (line.contains("[@no-caller]") || line.contains("[@nocaller]") || line.contains("[@nc]"))
				{
					line = line.replace("[@no-caller]", "").replace("[@nocaller]", "").replace("[@nc]", "");
					callerbanned = true;
				}
				else callerbanned = false;
				
				// Cleaning fillable text.
				line = completeFillable(line, event);
				if (line == null) continue;
				
				// Sending to all players whose not affected by the one of the conditions below (themself).
				for (Player player : ntncplayers)
				{
					player.sendMessage(line);
				}
				// Sending to the recipients if the identifiers are not set.
				boolean same = false;
				// When the caller is the target, the line is sent once and only if neither tag is
				// set, so a self-punishing player is not messaged twice.
				if (caller instanceof Player && caller.equals(target))
					if (!targetbanned && !callerbanned)
					{
						target.sendMessage(line);
						// Setting value of <same> for ignoring sending message over to target and caller if this action happened.
						same = true;
					}
				// If the caller is the target but a tag is set, this branch still sends to them
				// when the other tag is unset.
				if (!same)
				{
					// Sending to the target.
					if (!targetbanned && target != null)
						target.sendMessage(line);
					// Sending to the caller.
					if (!callerbanned && caller != null)
						caller.sendMessage(line);
				}
			}
		}
	}
	
	/**
	 * Completes the text's fillable segments. The segments will be different for the every {@link PlayerPunishEvent event}.
	 * 
	 * @param line The unfinished line.
	 * @param event An educated event with information.
	 * @return Completed line. If some segment unable to completed, then it will return with the {@code null} value.
	 */
	protected final String completeFillable(String line, final PlayerPunishEvent event)
	{
		// Cleaning fillable text.
		line = line.replace("<level>", String.valueOf(event.getPenaltyLevel()));
		
		// A line that keeps its braces is not evaluated. A failed expression makes the whole line
		// null.
		boolean fail;
		
		// Mathematical calculator.
		if (line.contains("{") && line.contains("}"))
		{
			ScriptEngineManager mgr = new ScriptEngineManager();
			ScriptEngine engine = mgr.getEngineByName("JavaScript");
			
			int index1;
			// Blocks are solved from left to right. A closing brace before the first opening brace
			// is dropped, and the search starts again.
			while ((index1 = line.indexOf("{")) > -1)
			{
				int index2;
				if ((index2 = line.indexOf("}")) > -1)
				{
					if (index2 > index1)
					{
						fail = false;
						// The expression from line.
						String expression = line.substring(index1 + 1, index2);
						
						// The solution.
						Object o = null;
						
						try
						{
							o = engine.eval(expression);
						}
						catch (ScriptException e)
						{
							fail = true;
							Bukkit.getConsoleSender().sendMessage("§cFailed to solve it");
						}
						// An expression without a value cannot be replaced.
						if (!fail && o == null) fail = true;
						if (!fail)
						{
							int num = 0;
							try
							{
								// The result is rounded to an int, for example {5*1.5} with level
								// 3 becomes 8, the rounded value of 7.5.
								num = (int)Math.round(Double.parseDouble(o.toString()));
							}
							catch (NumberFormatException nfe)
							{
								fail = true;
							}
							
							if (!fail)
							{
								// Replacing to solution.
								line = line.replace("{" + expression + "}", String.valueOf(num));
							}
						}
						if (fail) return null;
					}
					else line = line.replaceFirst("}", "");
				}
				else break;
			}
		}
		// Names are filled in after the calculation, so they are never evaluated as script.
		line = line.replace("<target>", event.getPlayerName())
		.replace("<targetnick>", event.getPlayerDisplayName())
		.replace("<caller>", event.getCallerName());
		return line;
	}
	
	/**
	 * Returns with the punishment levels from the readable list of inner file lines.
	 * 
	 * @param lines The educated lines.
	 */
	public static final PenaltyLevel fromLines(List<String> lines)
	{
		PenaltyLevel level = new PenaltyLevel();
		
		for (String line : lines)
		{
			// Keys are compared in lower case, and the interval head is also parsed from the
			// lower-case text.
			line = line.trim();
			String l = line.toLowerCase();
			String noSpaces = l.replaceAll(" ", "");
			
			if (l.startsWith("level"))
			{
				if (l.contains(":"))
				{
					if (noSpaces.equals("levels:"))
					{
						level._interval = LevelInterval.allLevels();
						continue;
					}
					if (!l.contains(" "))
					{
						continue;
					}
					// The argument is the text between the first space and the colon. For example,
					// "level 2.5:" gives "2.5", a range from 2 to 5.
					String arg = l.substring(l.indexOf(" ") + 1, l.indexOf(":")).trim();
					boolean ok = true;
					int num = 0;
					if (arg.startsWith("."))
					{
						// Like ".<int>"
						arg = arg.replace(".", ""); // Now the arg is has <int> but the "." character.
						
						try
						{
							num = Integer.parseInt(arg);
						}
						catch (NumberFormatException nfe)
						{
							Bukkit.getConsoleSender().sendMessage("[Penalty] §4Invalid level interval: \"" + arg + "\"");
							ok = false;
						}
						if (ok)
						{
							level._interval = LevelInterval.intervalTo(num);
						}
					}
					else if (arg.endsWith("."))
					{
						// Like "<int>."
						arg = arg.replace(".", ""); // Now the arg is has <int> but the "." character.
						
						try
						{
							num = Integer.parseInt(arg);
						}
						catch (NumberFormatException nfe)
						{
							Bukkit.getConsoleSender().sendMessage("[Penalty] §4Invalid level interval: \"" + arg + "\"");
							ok = false;
						}
						if (ok)
						{
							level._interval = LevelInterval.intervalFrom(num);
						}
					}
					else if (arg.contains("."))
					{
						// A middle dot splits the bounds. Text between the first and last dots
						// makes the parse fail and is logged.
						int num2 = 0;
						try
						{
							num = Integer.parseInt(arg.substring(0, arg.indexOf(".")));
							num2 = Integer.parseInt(arg.substring(arg.lastIndexOf(".") + 1));
						}
						catch (NumberFormatException e)
						{
							Bukkit.getConsoleSender().sendMessage("[Penalty] §4Invalid level interval: \"" + arg + "\"");
							ok = false;
						}
						
						if (ok)
						{
							level._interval = LevelInterval.intervalBetween(num, num2);
						}
					}
					else
					{
						if (arg.equals("*"))
						{
							level._interval = LevelInterval.allLevels();
						}
						else
						{
							try
							{
								num = Integer.parseInt(arg);
							}
							catch (NumberFormatException nfe)
							{
								Bukkit.getConsoleSender().sendMessage("[Penalty] §4Invalid level interval: \"" + line + "\"");
								Bukkit.getConsoleSender().sendMessage("[Penalty] §4  Penalty level head must end with ':' mark");
								Bukkit.getConsoleSender().sendMessage("[Penalty] §e  Recommended: \"" + line + ":\"");
								ok = false;
							}
							
							if (ok)
							{
								level._interval = LevelInterval.oneLevel(num);
							}
						}
					}
				}
				else
				{
					Bukkit.getConsoleSender().sendMessage("[Penalty] §4Invalid penalty level node: \"" + line + "\"");
					Bukkit.getConsoleSender().sendMessage("[Penalty] §4  Penalty level head must end with ':' mark");
					Bukkit.getConsoleSender().sendMessage("[Penalty] §e  Recommended: \"" + line + ":\"");
				}
			}
			else if (noSpaces.startsWith("run:"))
			{
				// Command and text lines keep their original case, because only the trimmed line,
				// not the lower-case copy, is stored.
				line = line.substring(line.indexOf(":") + 1).trim();
				// If the <line> contains slash at the first time, then the slash will be removed.
				if (line.length() > 0) if (line.charAt(0) == '/') line = line.substring(1);
				level.commands.add(line.trim());
			}
			else if (noSpaces.startsWith("playertext:"))
			{
				line = line.substring(line.indexOf(":") + 1);
				level.playerLines.add(line.trim());
			}
			else if (noSpaces.startsWith("callertext:"))
			{
				line = line.substring(line.indexOf(":") + 1);
				level.callerLines.add(line.trim());
			}
			else if (noSpaces.startsWith("broadcast:"))
			{
				line = line.substring(line.indexOf(":") + 1);
				level.broadcastLines.add(line.trim());
			}
		}
		
		return level;
	}
	
	/**
	 * Returns with the level interval.
	 * 
	 * @return
	 */
	public final LevelInterval getLevelInterval()
	{
		return _interval;
	}
	
	/**
	 * Saves the object to lines.
	 * 
	 * @return The saved lines.
	 */
	public final List<String> saveToLines()
	{
		List<String> lines = new ArrayList<>();
		lines.add("level " + _interval + ":");
		// The slash is written back on save and removed on load, so a save and load round trip
		// keeps commands unchanged.
		for (String cmd : commands) lines.add("  run: /" + cmd);
		for (String ptext : playerLines) lines.add("  playertext: " + ptext);
		for (String ctext : callerLines) lines.add("  callertext: " + ctext);
		for (String btext : broadcastLines) lines.add("  broadcast: " + btext);
		return lines;
	}
}
