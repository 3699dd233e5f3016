package hu.garvilor.penalty.data;

import hu.garvilor.penalty.base.PenaltyShell;
import hu.garvilor.penalty.handler.FileHandler;
import hu.garvilor.penalty.utils.PlayerID4;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Database system of Penalty
 *
 */
public class PenaltyDatabase
{
	protected PenaltyShell _shell;
	
	/**
	 * Constructs a database with a shell
	 * 
	 * @param shell
	 * 		the owner of the database
	 */
	public PenaltyDatabase(PenaltyShell shell)
	{
		this._shell = shell;
		
		this._playersFile = new File(this._shell.getFolder().getAbsoluteFile()+File.separator+"players.yml");
	}

	/**
	 * Player data held in memory; lookups scan this list by name, so entries with a null name are
	 * pruned by getLoadedData.
	 */
	protected List<PenaltyPlayer> _loadedPlayers = new ArrayList<>();
	
	/**
	 * Gets the loaded players
	 * 
	 * @return the loaded player data
	 */
	public List<PenaltyPlayer> getLoadedPlayers()
	{
		return this._loadedPlayers;
	}
	
	protected List<Penalty> _penalties = new ArrayList<>();
	
	/**
	 * Removes the loaded player data from the memory.
	 */
	public void unloadAllData()
	{
		this._loadedPlayers.clear();
	}
	
	/**
	 * Tries to unload unnecesarry data 
	 * (removes data of players who are offline)
	 */
	public void unloadUnnecesarryData()
	{
		// Offline players are collected first and removed afterwards, because removing inside the
		// for-each would throw a ConcurrentModificationException.
		List<PenaltyPlayer> stucked = new ArrayList<>();
		for(PenaltyPlayer pp : this._loadedPlayers)
		{
			OfflinePlayer offp = Bukkit.getOfflinePlayer(pp.getName());
			if(!offp.isOnline())
			{
				stucked.add(pp);
			}
		}
		
		for(PenaltyPlayer pp : stucked)
		{
			this._loadedPlayers.remove(pp);
		}
	}
	
	/**
	 * Gets or loads a player data
	 * 
	 * @param playername
	 * 		the target
	 * @return a PenaltyPlayer object, representing the target, or null if the players file cannot
	 * 		be read
	 */
	public PenaltyPlayer getPlayerData(String playername)
	{
		// 1. Was loaded before
		PenaltyPlayer player = getLoadedData(playername);
		// A loaded entry wins over the file, so unsaved changes in memory are never overwritten by
		// the saved copy.
		if(player != null) return player;
		
		// 2. Not yet loaded but saved data exists; an unreadable file gives no data at all
		try { player = loadPlayer(playername); } catch (IOException e) { return null; }
		if(player != null) return player;
		
		// 3. First time enter
		PenaltyPlayer pp = new PenaltyPlayer(PlayerID4.get(playername));
		// A brand-new player is added to memory only; it reaches the file on the next savePlayers.
		this._loadedPlayers.add(pp);
		return pp;
	}
	
	/**
	 * Loads a player profile from the file
	 * 
	 * @param name
	 * 		the target
	 * @return the loaded player data, or null if no saved data was found
	 * @throws IOException
	 * 		if the players file cannot be read
	 */
	protected PenaltyPlayer loadPlayer(String name) throws IOException
	{
		// Returns null when the file is missing, which makes getPlayerData fall through to a new
		// empty player.
		if(this._playersFile.exists())
		{
			ArrayList<String> lines = FileHandler.readLinesFromFile(this._playersFile, "UTF-8");
			
			if(lines != null)
			{
				List<String> pdLines = null;
				for(String line : lines)
				{
					// Lines indented by two spaces are node lines of the current section; they are
					// kept only while the matching player's section is open.
					if(line.startsWith("  "))
					{
						if(pdLines != null) pdLines.add(line);
					}
					else
					{
						// Lines indented by exactly one space belong to no section and are
						// ignored.
						if(line.startsWith(" ")) continue;
						
						int index;
						// A header needs a name before the colon; an index of 0 (":x") is not
						// taken as a header.
						if((index = line.indexOf(":")) > 0)
						{
							// The next header closes the matching section, so the first match is
							// returned and later duplicates of the same name are never read.
							if(pdLines != null) 
							{
								PenaltyPlayer pp = PenaltyPlayer.fromLines(pdLines, false);
								this._loadedPlayers.add(pp);
								return pp;
							}
							
							// Names match case-insensitively, so "Steve:" in the file serves a
							// lookup of "steve".
							if(name.equalsIgnoreCase(line.substring(0, index).trim()))
							{
								pdLines = new ArrayList<>();
								pdLines.add(line);
							}
							else
								pdLines = null;
							
							
						}
					}
				}
				// The matching section may be the last one in the file, with no following header
				// to close it.
				if(pdLines != null)
				{
					PenaltyPlayer pp = PenaltyPlayer.fromLines(pdLines, false);
					this._loadedPlayers.add(pp);
					return pp;
				}
				
			}
			else
				throw new NotImplementedException("Could not read the lines from the file.");
		}
		return null;
	}
	
	protected List<PenaltyPlayer> loadPlayers(File file, List<String> names)
	{
		List<String> forload = new ArrayList<>();
		for(String name : names)
		{
			// Names already in memory are skipped so their in-memory state is not replaced by the
			// file copy.
			if(getLoadedData(name) == null) {
				forload.add(name);
			}
		}
		List<PenaltyPlayer> players = PenaltyPlayer.Cache.load_byName(file, forload, false);
		for(PenaltyPlayer pp : players)
		{
			this._loadedPlayers.add(pp);
		}
		
		return players;
	}
	
	protected List<PenaltyPlayer> loadPlayers(List<String> names)
	{
		return loadPlayers(this._playersFile, names);
	}

	/**
	 * Gets the penalty names from the database
	 * 
	 * @return the penalty names
	 */
	public String[] getPenaltyNames()
	{
		String[] names = new String[this._penalties.size()];
		for(int i=0; i<this._penalties.size();i++)
		{
			names[i] = _penalties.get(i).getName();
		}
		return names;
	}
	
	/**
	 * Prefers an exact-case match; failing that, returns the last case-insensitive match found, or
	 * null if none.
	 */
	protected PenaltyPlayer getLoadedData(String name)
	{
		PenaltyPlayer p = null;
		
		// Null entries and entries with null names are removed after the scan, since removing
		// during iteration would fail.
		List<PenaltyPlayer> bugged = new ArrayList<>();
		for(PenaltyPlayer pp : this._loadedPlayers)
		{
			if(pp != null)
			{
				if(pp.getName() != null)
				{
					if(pp.getName().equalsIgnoreCase(name))
					{
						if(pp.getName().equals(name))
						{
							return pp;
						}
						else
						{
							p = pp;
						}
					}
				}
	            else
	            {
					bugged.add(pp);
	            }
			}
			else
			{
				bugged.add(pp);
			}
		}
		
		if(bugged.size() > 0)
		{
			for(PenaltyPlayer pp : bugged)
			{
				this._loadedPlayers.remove(pp);
				if(pp == null)
					Bukkit.getConsoleSender().sendMessage("§cBugged playerdata removed, reason: null data");
				else
					Bukkit.getConsoleSender().sendMessage("§cBugged playerdata removed, reason: null name");
			}
			return p;
		}
		
		return p;
	}
	
	/**
	 * Exports the PenaltyPlayer data to a file
	 * 
	 * @param path
	 * 		the filepath
	 * @param checkExistData
	 * 		should it check for saved data from the same players
	 * 
	 * @throws IOException
	 * 		if an I/O error occured
	 */
	protected void savePlayersToFile(String path, boolean checkExistData) throws IOException
	{
		// A separate database is used as a merge buffer so this instance's loaded list is not
		// disturbed by reading the file.
		PenaltyDatabase saveDB = new PenaltyDatabase(this._shell);
		File file = new File(path);
		if(file.exists())
		{
			try {
				// loadAllPlayers reads this instance's players file, not the given path, so the
				// merge base is always players.yml.
				saveDB.loadAllPlayers();
				
				for(PenaltyPlayer pp : this._loadedPlayers)
				{
					for(PenaltyPlayer pp2 : saveDB._loadedPlayers)
					{
						if(pp2.getName().equalsIgnoreCase(pp.getName()))
						{
							// Breaking right after remove avoids a ConcurrentModificationException
							// on the inner list.
							saveDB._loadedPlayers.remove(pp2);
							break;
						}
					}
				}
			} catch (IOException e) { throw e; }
			
		}
		
		// In-memory players are appended after stale copies were dropped, so they replace saved
		// data of the same name.
		for(PenaltyPlayer pp : this._loadedPlayers)
		{
			saveDB._loadedPlayers.add(pp);
		}

		PenaltyPlayer.Cache.saveToFile(saveDB.getLoadedPlayers(), new File(path));
	}
	
	public void savePlayersToFile(String path) throws IOException
	{
		savePlayersToFile(path, true);
	}
	
	protected void loadAllPlayers() throws IOException
	{
		loadAllPlayers(this._playersFile);
	}
	
	protected void loadAllPlayers(File file) throws IOException
	{
		if(file.exists())
		{
			List<PenaltyPlayer> players = PenaltyPlayer.Cache.Util.loadPlayers(file, false);
			for(PenaltyPlayer pp : players)
			{
				for(PenaltyPlayer loadedPP : this._loadedPlayers)
				{
					// An existing entry with the same name (any case) is replaced by the file
					// version.
					if(loadedPP.getName().equalsIgnoreCase(pp.getName()))
					{
						// Breaking right after remove keeps the for-each from throwing.
						this._loadedPlayers.remove(loadedPP);
						break;
					}
				}
				
				this._loadedPlayers.add(pp);
			}
		}
		else
			throw new FileNotFoundException();
	}
	
	/**
	 * Gets a penalty by it's name
	 * 
	 * @param name
	 * 		the penalty name
	 * @return the Penalty object
	 */
	public Penalty getPenalty(String name)
	{
		Penalty result = null;
		for(Penalty p : this._penalties)
		{
			if(p.getName().equalsIgnoreCase(name))
			{
				if(p.getName().equals(name)) return p;
				else
					result = p;
			}
		}
		
		return result;
	}
	
	/**
	 * Loads the database from a folder.
	 * 
	 * @param f
	 * 		the folder, where the penalty database is located
	 */
	public void loadFromFolder(File f)
	{
		if(f.exists()) 
		{
			//1. Penalties from penalties file
			if(f.isDirectory())
			{
				File file = new File(f.getAbsoluteFile()+File.separator+"penalties.yml");
				loadPenaltiesFromFile(file);
			}
		}
		
		//2. Local player data
		this._loadedPlayers.clear();
		Player[] players;
		if((players = Bukkit.getServer().getOnlinePlayers()).length > 0)
		{
			List<String> names = new ArrayList<>();
			for(Player p : players) names.add(p.getName());
			loadPlayers(names);
		}
	}
	
	/**
	 * Loads the penalties from a file.
	 * 
	 * @param f
	 * 		the penalty file
	 */
	public void loadPenaltiesFromFile(File f)
	{
		if(f.exists())
		{
			List<Penalty> penalties = Penalty.Cache.getPenalties(f, this._shell.getConfig().fileFormat);

			// A null result keeps the previous penalty list instead of clearing it.
			if(penalties != null)
			{
				this._penalties = penalties;
			}
		}
	}
	
	/**
	 * Exports the Penalty data to a file
	 * 
	 * @param file
	 * 		the Penalty file
	 * @throws IOException
	 * 		if an I/O error occured
	 */
	public void savePenaltiesToFile(File file) throws IOException
	{
		try {
			FileHandler.saveToFile(savePenaltiesToLines(), file,"UTF-8");
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * Exports the Penalty data to a file
	 * 
	 * @param path
	 * 		the filepath
	 * @throws IOException 
	 * 		if an I/O error occured
	 */
	public void savePenaltiesToFile(String path) throws IOException
	{
		try {
			FileHandler.saveToFile(savePenaltiesToLines(), new File(path),"UTF-8");
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * Exports the Penalty data to a list of lines
	 * 
	 * @return a toString example of the Penalty data
	 */
	public List<String> savePenaltiesToLines()
	{
		// Returns null only when the list is null, and an empty list when there are no penalties.
		if(this._penalties != null)
		{
			if(this._penalties.size() > 0)
			{
				List<String> lines = new ArrayList<>();
				for(Penalty p : this._penalties)
				{
					lines.addAll(p.saveToLines());
				}
				return lines;
			}
			else
				return new ArrayList<>();
		}
		else
			return null;
	}
	
	/**
	 * Saves the Penalty list to the Penalty file
	 * 
	 * @return true, if the penalty file is saved successfully
	 */
	public boolean savePenalties()
	{
		try
		{
			savePenaltiesToFile(new File(this._shell.getFolder().getAbsolutePath()+File.separator+"penalties.yml"));
			return true;
		}catch(IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Gets the Penalty list
	 * 
	 * @return penalty list
	 */
	public List<Penalty> getPenalties()
	{
		return this._penalties;
	}
	
	private File _playersFile = null;
	
	public File getFileOfPlayers()
	{
		return this._playersFile;
	}
	
	public static final String getDatabaseVersion()
	{
		return "1.2.1.0";
	}

	public boolean savePlayers() {
		try
		{
			savePlayersToFile(this._shell.getFolder().getAbsoluteFile()+File.separator+"players.yml");
			return true;
		}catch(IOException e)
		{
			return false;
		}
	}
}
