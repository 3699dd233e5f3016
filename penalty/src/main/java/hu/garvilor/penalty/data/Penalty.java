package hu.garvilor.penalty.data;

import hu.garvilor.penalty.PenaltyShell;
import hu.garvilor.penalty.event.PlayerPunishEvent;
import hu.garvilor.penalty.handler.FileHandler;
import hu.garvilor.penalty.handler.Tag;
import hu.garvilor.penalty.handler.TagStructureHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Defines a punishment (penalty) method 
 * that belongs to the PenaltyAPI.
 * <p>Every penalty is identified by an ID.
 */
public class Penalty
{
	/**
	 * getTag returns a new copy of the id; getName returns the stored string itself.
	 */
	private String _id = "<unnamed>";
	public String getTag() { return new String(_id); }
	private List<String> _aliases = new ArrayList<String>();
	private List<PenaltyLevel> _levels = new ArrayList<PenaltyLevel>();
	private Penalty() { }
	
	public Penalty(String id) { this._id = id;}
	/**
	 * Gets the name (tag) of this penalty.
	 */
	public String getName() { return _id; }
	
	/**
	 * Gets the current level of this penalty of this player.
	 * @param data
	 */
	public int getLevel(PenaltyPlayer data)
	{
		// Levels are kept as strings in the player's node map under the penalty id; a missing or
		// non-numeric entry counts as level 0.
		if (data.getNodes().containsKey(_id))
		{
			int level = 0;
			boolean ok = true;
			String value = data.getNodes().get(_id);
			try { level = Integer.parseInt(value); }
			catch (NumberFormatException nfe)
			{
				PenaltyShell.getShell().getLogger().logError("§4~Invalid loaded level node <" + _id + '|' + value + ">"); ok=false;
			}
			if (ok) { return level; }
		}
		
		return 0;
	}
	
	/**
	 * Sets the penalty level of this penalty of this player.
	 * A level of zero or less removes the penalty level of the player.
	 * <br/>The player is not punished by this method!
	 * @param data
	 * @param level
	 */
	public void setLevel(PenaltyPlayer data, int level)
	{
		// Zero or less removes the node, which getLevel reads back as 0.
		if (level > 0) { data.getNodes().put(_id, String.valueOf(level)); } else { data.getNodes().remove(_id); }
	}
	
	/**
	 * Increases the level of the penalty of the player by one and punishes him 
	 * with the newly reached level.
	 * @param player The player that will be punished.
	 * @return Whether the player was punished successfully.
	 */
	public boolean punish(PenaltyPlayer player)
	{
		// Level 2 stored gives a punishment at level 3.
		return punish(player, this.getLevel(player) + 1, null);
	}
	
	/**
	 * Increases the level of the penalty of the player by one and punishes him 
	 * with the newly reached level.
	 * @param player The player that will be punished.
	 * @param sender The sender of the command.
	 * @return Whether the player was punished successfully.
	 */
	public boolean punish(PenaltyPlayer player, CommandSender sender)
	{
		return punish(player, this.getLevel(player) + 1, sender);
	}
	
	/**
	 * Sets the level of the penalty of the player to the given level and punishes him 
	 * with every penalty level whose interval contains it.
	 * @param player The player that will be punished.
	 * @param level The level to punish with.
	 * @return Whether the player was punished successfully.
	 */
	public boolean punish(PenaltyPlayer player, int level)
	{
		return punish(player, level, null);
	}
	
	/**
	 * Sets the level of the penalty of the player to the given level and punishes him 
	 * with every penalty level whose interval contains it.
	 * @param player The player that will be punished.
	 * @param level The level to punish with.
	 * @param sender The command sender.
	 * @return Whether the player was punished successfully.
	 */
	public boolean punish(PenaltyPlayer player, int level, CommandSender sender)
	{
		// Listeners can cancel the event; if they do, neither the stored level nor any action
		// changes.
		PlayerPunishEvent event = new PlayerPunishEvent(player, level, sender);
		Bukkit.getPluginManager().callEvent(event);
		if (!event.isCancelled()) 
		{
			// Unlike setLevel, the level is stored even when it is zero or less.
			player.getNodes().put(_id, String.valueOf(level));
			for (PenaltyLevel plevel : _levels)
			{
				// Every matching level fires, in list order, so overlapping intervals like 1..5
				// and 3 both run at level 3.
				if (plevel.getLevelInterval().contains(level)) { plevel.execute(event); }
			}
			return true;
		}
		return false;
	}
	
	public static Penalty fromLines(List<String> lines)
	{
		// Starts from "<unnamed>"; a penalty line with no text after "penalty:" keeps that
		// default.
		Penalty p = new Penalty(); String l; List<String> levelLines = new ArrayList<String>(); boolean level=false;
		
		for (String line : lines)
		{
			line = line.trim(); l=line.toLowerCase();
			// Each "level" line closes the previous block and opens a new one that includes this
			// header line.
			if (l.startsWith("level"))
			{
				if (level && levelLines.size() > 0) { p._levels.add(PenaltyLevel.fromLines(levelLines)); }
				levelLines.clear(); level = true;
			} 
			// Penalty and aliases keys are read only before the first level header; afterwards all
			// lines belong to level blocks.
			if (!level)
			{
				// The key is matched case-insensitively, but the id keeps the case of the trimmed
				// line.
				if (l.startsWith("penalty:")) { line = line.substring(8).trim(); if (line.length() > 0) { p._id = line; } }
				else if (l.startsWith("aliases:")) { List<String> aliases = Penalty.getStrings(line.substring(8).trim()); for (String alias : aliases) { if (!p._aliases.contains(alias)) { p._aliases.add(alias); } } }
			} else { levelLines.add(line); }
		}
		
		// Flushes the final level block, since no later header closes it.
		if (level && levelLines.size() > 0) { p._levels.add(PenaltyLevel.fromLines(levelLines)); }
		return p;
	}
	private static List<String> getStrings(String line)
	{
		// Takes bracketed or bare lists: "[a, b,c]" gives a, b and c.
		line = line.replace("[", "").replace("]","").replace("\t"," ");
		while (line.contains("  ")) { line = line.replace("  ", " "); }
		
		String[] parts = line.split(" ");
		List<String> strings = new ArrayList<String>();
		for (String part : parts)
		{
			int index;
			// Each comma splits off an entry; "a,,b" gives an empty entry between a and b.
			while ((index = part.indexOf(",")) > -1)
			{
				strings.add(part.substring(0, index));
				part = part.substring(index + 1);
			}
			// The empty rest after a trailing comma ("w," of "[w, wa]") is not an entry.
			if (part.length() > 0) { strings.add(part); }
		}
		return strings;
	}
	public static final Penalty fromTag(Tag t)
	{
		List<String> lines = t.convertToLines_withoutDepth();
		for (int i=0;i < lines.size(); i++)
		{ if (lines.get(i).trim().toLowerCase().startsWith("level")) { lines.set(i, lines.get(i) + ":"); } }
		return Penalty.fromLines(lines);
	}
	
	/**
	 * Gets the levels of the penalty as a List.
	 */
	public List<PenaltyLevel> getPenaltyLevels() { return _levels; }
	public List<String> saveToLines()
	{
		List<String> lines = new ArrayList<String>();
		lines.add("penalty: " + _id);
		if (_aliases.size() > 0)
		{
			if (_aliases.size() > 1)
			{
				// Several aliases are written as a bracketed list and a single alias bare;
				// getStrings reads both forms.
				String aliases = "  aliases: [" + _aliases.get(0);
				for (int i=1; i < _aliases.size(); i++)
				{
					aliases += ", " + _aliases.get(i);
				}
				aliases += "]";
				lines.add(aliases);
			} else { lines.add("  aliases: " + _aliases.get(0)); }
		}
		if (_levels.size() > 0)
		{
			for (PenaltyLevel level : _levels)
			{
				for (String line : level.saveToLines()) { lines.add("  " + line); }
			}
		}
		return lines;
	}
	
	/**
	 * This class is a storage of penalty methods.
	 * You can manage them from here.
	 */
	public static final class Cache
	{
		public static ArrayList<Penalty> getPenalties(File f) { return Cache.getPenalties(f, "UTF-8"); }
		public static ArrayList<Penalty> getPenalties(File f, String encoding)
		{
			ArrayList<String> lines;
			try { lines = FileHandler.readLinesFromFile(f, encoding); }
			catch(IOException e)
			{
				PenaltyShell.getShell().getLogger().logError("§4~Failed to read the file:"); 
				PenaltyShell.getShell().getLogger().logError("§4~Path: §c" + f.getAbsolutePath());
				e.printStackTrace();
				return null;
			}
			
			// Only top-level tags named "penalty" (any case) are kept; other tags are skipped.
			List<Tag> tags = TagStructureHandler.loadTags(lines);
			if (tags != null && tags.size() > 0)
			{
				ArrayList<Penalty> penalties = new ArrayList<Penalty>();
				for (Tag t : tags) 
				{
					if (t.name.equalsIgnoreCase("penalty")) 
					{
						Penalty p = Penalty.fromTag(t);
						if (p!=null) { penalties.add(p); } else
						{ PenaltyShell.getShell().getLogger().debug("§cPenalty \"" + t.value + "\" failed to load!"); }
					} 
				}
				return penalties;
			} else { return null; }
		}
		
		private static ArrayList<Penalty> list = new ArrayList<Penalty>();
		public static ArrayList<Penalty> getPenalties() { return list; }
		
		public static String[] getPenaltyNames()
		{
			String[] names = new String[list.size()];
			for (int i=0; i < list.size(); i++) { names[i] = list.get(i).getName(); }
			return names;
		}
		
		/**
		 * Saves the penalty data to a file.
		 * @param path The save path.
		 */
		public static void saveToFile(String path) throws IOException
		{ try { FileHandler.saveToFile(saveToLines(), new File(path), "UTF-8"); } catch (IOException e) { throw e; } }
		
		/**
		 * Finds the penalty by its name, preferring an exact match over a case-insensitive one.
		 * If it is not found, it will return null.
		 * @param name The name of the penalty to find.
		 */
		public static Penalty get(String name)
		{
			Penalty result = null;
			for (Penalty p : list)
			{
				if (p.getName().equalsIgnoreCase(name))
				{
					// An exact-case match returns at once; otherwise the last case-insensitive
					// match is returned.
					if (p.getName().equals(name)) { return p; } else { result = p; }
				}
			}
			return result;
		}
		
		/**
		 * Loads the penalty data from the cache file.
		 */
		public static void loadFromFile(File f)
		{
			if (f.exists()) 
			{
				ArrayList<Penalty> penalties = Cache.getPenalties(f, "UTF-8");
				// The list is replaced as a whole only on success, so a read error keeps the old
				// penalties.
				if (penalties != null) { list = penalties; }
			}
		}
		
		/**
		 * Saves the penalty data to a file.
		 * @param file The save file.
		 */
		public static void saveToFile(File file) throws IOException
		{ try { FileHandler.saveToFile(saveToLines(), file, "UTF-8"); } catch (IOException e) { throw e; } }
		
		public static ArrayList<String> saveToLines()
		{
			if (list != null)
			{
				if (list.size() > 0)
				{
					ArrayList<String> lines = new ArrayList<String>();
					for (Penalty p : list)
					{
						lines.addAll(p.saveToLines());
					}
					return lines;
				} else { return new ArrayList<String>(); }
			}
			return null;
		}
		
		public static int size() { return list.size(); }
	}
}
