package hu.garvilor.penalty.data;

import hu.garvilor.penalty.PenaltyShell;
import hu.garvilor.penalty.handler.FileHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.NotImplementedException;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Keeps penalty definitions and the cached player data, and reads and writes them in the players
 * file and the penalty file of the plugin folder.
 */
public class PenaltyDatabase
{
	/**
	 * The database manager constructor.
	 * 
	 * @param shell The shell of the plugin.
	 */
	public PenaltyDatabase(PenaltyShell shell)
	{
		_shell = shell;
		_playersFile = new File(_shell.getFolder().getAbsoluteFile() + File.separator + "players.yml");
	}
	/**
	 * The reference to the plugin shell for saving.
	 */
	protected PenaltyShell _shell;
	
	/**
	 * The loaded player data.
	 */
	protected List<PenaltyPlayer> _loadedPlayers = new ArrayList<>();
	/**
	 * Returns with the loaded players.
	 * 
	 * @return
	 */
	public final List<PenaltyPlayer> getLoadedPlayers()
	{
		// The live list is returned, so callers that add or remove entries change the cache
		// directly.
		return _loadedPlayers;
	}
	/**
	 * The loaded penalties.
	 */
	protected List<Penalty> _penalties = new ArrayList<>();
	
	/**
	 * Unloads all loaded playerdata for memory saving.
	 */
	public final void unloadAllData()
	{
		_loadedPlayers.clear();
	}
	/**
	 * Unloads the loaded data of the players which are currently not online.<br>
	 * For example, this method is used for optimizing the RAM usage.
	 */
	public void unloadUnnecesarryData()
	{
		// This is the same list object as the cache, not a copy, so removing from it shrinks the
		// cache.
		List<PenaltyPlayer> losable = _loadedPlayers;
		List<PenaltyPlayer> stucked = new ArrayList<>();
		
		// Offline entries are gathered first and removed in a second loop, because removing during
		// this loop would throw a ConcurrentModificationException.
		for (PenaltyPlayer pp : losable)
		{
			OfflinePlayer offp = Bukkit.getOfflinePlayer(pp.getUUID());
			if (!offp.isOnline())
				stucked.add(pp);
		}
		for (PenaltyPlayer pp : stucked)
		{
			losable.remove(pp);
		}
	}
	
	/**
	 * Returns with the data of the player. This method will search the loaded data, if it is not loaded,
	 * then the data will be loaded. If the data has not exists in the database, it will create and returns with a new
	 * playerdata which is empty.
	 * 
	 * @param playername
	 * @return
	 */
	@Deprecated
	public PenaltyPlayer getPlayerData(String playername)
	{
		@SuppressWarnings("deprecation")
		UUID id = Bukkit.getOfflinePlayer(playername).getUniqueId();
		// A null id gives null here; the UUID overload gives null when the players file cannot be
		// read.
		if (id != null) return getPlayerData(id);
		return null;
	}
	/**
	 * Returns with the data of the player. This method will search the loaded data, if it is not loaded,
	 * then the data will be loaded. If the data has not exists in the database, it will create and returns with a new
	 * playerdata which is empty.
	 * 
	 * @param uuid The target UUID.
	 * @return
	 */
	public PenaltyPlayer getPlayerData(UUID uuid)
	{
		// Lookup order is cache, then file, then a new empty entry, so the file is read at most
		// once for each uncached id.
		PenaltyPlayer player = getLoadedData(uuid);
		if (player != null) return player;
		
		// An unreadable players file gives no data, so no empty entry replaces the stored one.
		try { player = loadPlayer(uuid); } catch (IOException e) { return null; }
		if (player != null) return player;
		// The new entry goes into the cache at once, so a later save writes it even if nothing was
		// recorded for it.
		PenaltyPlayer pp = new PenaltyPlayer(uuid);
		_loadedPlayers.add(pp);
		
		return pp;
	}
	
	/**
	 * Loads a player by UUID.
	 * 
	 * @param id The uuid of the target.
	 * @return
	 * @throws IOException An exception will be thrown when the players file cannot be read.
	 */
	protected PenaltyPlayer loadPlayer(UUID id) throws IOException
	{
		if (id == null) return null;
		if (_playersFile.exists())
		{
			String[] lines;
			try
			{
				lines = FileHandler.readLinesFromFile(_playersFile, "UTF-8");
			}
			catch (IOException e)
			{
				throw e;
			}
			if (lines != null) 
			{
				List<String> pdLines = null; // The lines of the selected player.
				for (String line : lines)
				{
					// Lines indented by two spaces belong to the player entry above them and are
					// kept only while a matching entry is open.
					if (line.startsWith("  "))
					{
						if (pdLines != null) pdLines.add(line);
					}
					else if (!line.startsWith(" "))
					{
						// A top-level line with a colon after its first character opens a new
						// entry. Seeing one while an entry is open means the open entry is
						// complete.
						int index = line.indexOf(":");
						if (index > 0)
						{
							if (pdLines != null)
							{
								PenaltyPlayer pp = PenaltyPlayer.fromLines(pdLines);
								_loadedPlayers.add(pp);
								return pp;
							}
							// line[0...index] -> the player uuid.
							UUID fileId = null;
							try
							{
								// A key that is not a UUID leaves fileId null. The equals check
								// below then fails, so that section is skipped rather than
								// stopping the read.
								fileId = UUID.fromString(line.substring(0, index).trim());
							}
							catch (Exception ex)
							{
								
							}
							
							// Compare ids, and it is equals, then it will be selected.
							if (id.equals(fileId))
							{
								pdLines = new ArrayList<>();
								pdLines.add(line);
							}
							else pdLines = null;
						}
					}
				}
				// If the last item is selected but the loop has ended, then it must be loaded.
				if (pdLines != null)
				{
					PenaltyPlayer pp = PenaltyPlayer.fromLines(pdLines);
					_loadedPlayers.add(pp);
					return pp;
				}
			}
			else throw new NotImplementedException("Could not read the lines from the file.");
		}
		return null;
	}
	
	/**
	 * Loads players by name.
	 * 
	 * @param file The local file which is contains the data.
	 * @param names The names of players
	 * @return
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	protected List<PenaltyPlayer> loadPlayers_byName(File file, List<String> names)
	{
		List<UUID> ids = new ArrayList<>();
		for (String name : names)
			ids.add(Bukkit.getOfflinePlayer(name).getUniqueId());
		return loadPlayers(file, ids);
	}
	
	/**
	 * Loads players from local database directly by there own UUID.
	 * 
	 * @param file The local file which is contains the data.
	 * @param ids The UUIDs of players.
	 * @return
	 */
	protected List<PenaltyPlayer> loadPlayers(File file, List<UUID> ids)
	{
		// Null ids and ids already cached are dropped, so the file read never produces a second
		// entry for a cached player.
		List<UUID> forload = new ArrayList<>();
		for (UUID id : ids)
		{
			if (id != null)
				if (getLoadedData(id) == null)
					forload.add(id);
		}
		List<PenaltyPlayer> players = PenaltyPlayer.loadPlayers(file, forload);
		for (PenaltyPlayer pp : players)
		{
			_loadedPlayers.add(pp);
		}
		
		// Only the players loaded by this call are returned, not the ones that were already
		// cached.
		return players;
	}
	/**
	 * Loads players by name.
	 * 
	 * @param names The names of players
	 * @return
	 */
	@Deprecated
	protected List<PenaltyPlayer> loadPlayers_byName(List<String> names)
	{
		return loadPlayers_byName(_playersFile, names);
	}
	
	/**
	 * Loads players from local database directly by there own UUID.
	 * 
	 * @param ids The UUIDs of players.
	 * @return
	 */
	protected List<PenaltyPlayer> loadPlayers(List<UUID> ids)
	{
		return loadPlayers(_playersFile, ids);
	}
	
	/**
	 * Returns with the names from the loaded penalty names.
	 * 
	 * @return A {@link String} set.
	 */
	public String[] getPenaltyNames()
	{
		String[] names = new String[_penalties.size()];
		for (int i = 0;i < _penalties.size();i++)
			names[i] = _penalties.get(i).getName();
		return names;
	}
	
	/**
	 * Returns with the loaded playerdata.
	 * 
	 * @param name Target name.
	 * @return The loaded data of the player.
	 */
	@Deprecated
	public PenaltyPlayer getLoadedData(String name)
	{
		@SuppressWarnings("deprecation")
		UUID uuid = Bukkit.getOfflinePlayer(name).getUniqueId();
		if (uuid != null) return getLoadedData(uuid);
		else return null;
	}
	/**
	 * Returns with the loaded data of the target player.
	 * 
	 * @param id The uuid of the target.
	 * @return The loaded data from the {@link PenaltyDatabase#_loadedPlayers loaded players list}.
	 */
	public PenaltyPlayer getLoadedData(UUID id)
	{
		// The inner equals test repeats the outer one, so a match is always returned at once and p
		// stays null.
		PenaltyPlayer p = null; // The overall set.
		
		List<PenaltyPlayer> bugged = new ArrayList<>(); // The bugged list.
		
		// Null entries and entries with a null UUID are collected here and removed after the loop,
		// so the list is not changed during iteration.
		for (PenaltyPlayer pp : _loadedPlayers)
		{
			if (pp != null)
			{
				if (pp.getUUID() != null)
				{
					if (pp.getUUID().equals(id))
					{
						// Save to overall set, but if it is owning the name that it will directly returned.
						if (pp.getUUID().equals(id)) return pp;
						else p = pp;
					}
				}
				else bugged.add(pp);
			}
			else bugged.add(pp);
		}
		if (bugged.size() > 0)
		{
			for (PenaltyPlayer pp : bugged)
			{
				// The removal happens as a side effect of a plain lookup, so any call can shrink
				// the cache.
				_loadedPlayers.remove(pp);
				if (pp == null) Bukkit.getConsoleSender().sendMessage("§cBugged playerdata removed, reason: null data");
				else Bukkit.getConsoleSender().sendMessage("§cBugged playerdata removed, reason: null name");
			}
			
			return p;
		}
		return p;
	}
	
	/**
	 * Saves the loaded data of players to file. The data already saved in the players file is kept,
	 * and the entries of the loaded players replace their older ones.
	 * 
	 * @param path The path of the final file.
	 * @param checkExistData Unused.
	 * @throws IOException An exception will be thrown when the system cannot to write the new data to the file.
	 */
	protected void savePlayersToFile(String path, boolean checkExistData) throws IOException
	{
		// A second database reads the file, so the file contents can be merged without touching
		// this cache.
		PenaltyDatabase saveDB = new PenaltyDatabase(_shell);
		File file = new File(path);
		if (file.exists())
		{
			try
			{
				// The merge source is always the default players file, even when path names
				// another file.
				saveDB.loadAllPlayers();
				for (PenaltyPlayer pp : _loadedPlayers)
				{
					for (PenaltyPlayer pp2 : saveDB._loadedPlayers)
					{
						// Every file entry for a cached UUID is dropped, so the cached copy wins
						// and no UUID is written twice.
						if (pp2.getUUID().equals(pp.getUUID()))
						{
							saveDB._loadedPlayers.remove(pp2);
							break;
						}
					}
				}
			}
			catch (IOException e)
			{
				throw e;
			}
		}
		for (PenaltyPlayer pp : _loadedPlayers)
		{
			saveDB._loadedPlayers.add(pp);
		}
		PenaltyPlayer.savePlayersToFile(saveDB.getLoadedPlayers(), new File(path));
	}
	
	/**
	 * Saves the loaded data of players to file.
	 * 
	 * @param path The path of the final file.
	 * @throws IOException An exception will be thrown when the system cannot to write the new data to the file.
	 */
	public void savePlayersToFile(String path) throws IOException
	{
		savePlayersToFile(path, true);
	}
	
	/**
	 * Loads all player from the saved file. This plugin using the {@code players.yml} file for saving the playerdatas.
	 * 
	 * @throws IOException An exception will be thrown when loading the file is failed because of I/O reson.
	 */
	public void loadAllPlayers() throws IOException
	{
		loadAllPlayers(_playersFile);
	}
	
	/**
	 * Loads all player from the saved file. This plugin using the {@code players.yml} file for saving the playerdatas.
	 * 
	 * @param file The local file which must exists and contains the players.
	 * @throws IOException An exception will be thrown when loading the file is failed because of I/O reson.
	 */
	public void loadAllPlayers(File file) throws IOException
	{
		// The file entry replaces any cached entry with the same UUID, so this load makes the file
		// win over the cache.
		if (file.exists())
		{
			List<PenaltyPlayer> players = PenaltyPlayer.loadPlayers(file);
			for (PenaltyPlayer pp : players)
			{
				for (PenaltyPlayer loadedPP : _loadedPlayers)
				{
					// A cached entry with a null UUID throws a NullPointerException here.
					if (loadedPP.getUUID().equals(pp.getUUID()))
					{
						_loadedPlayers.remove(loadedPP);
						break;
					}
				}
				_loadedPlayers.add(pp);
			}
		}
		else throw new FileNotFoundException();
	}
	
	/**
	 * Returns with a loaded {@link Penalty punishment information}.
	 * 
	 * @param name The selected name.
	 * @return
	 */
	public Penalty getPenalty(String name)
	{
		Penalty result = null;
		for (Penalty p : _penalties)
		{
			if (p.getName().equalsIgnoreCase(name))
			{
				// An exact-case match wins at once. Otherwise the last case-insensitive match is
				// returned, and null if there is none.
				if (p.getName().equals(name)) return p;
				else result = p;
			}
		}
		return result;
	}
	
	/**
	 * Load database from directory.
	 * 
	 * @param f The directory of the local files.
	 */
	public void loadFromFolder(File f)
	{
		// Punishments
		if (f.exists() && f.isDirectory())
		{
			loadPenaltiesFromFile(new File(f.getAbsolutePath() + File.separator + "penalties.yml"));
		}
		// Playerdatas
		_loadedPlayers.clear();
		Player[] players = null;
		if ((players = Bukkit.getServer().getOnlinePlayers()).length > 0)
		{
			List<UUID> ids = new ArrayList<>();
			for (Player p : players)
			{
				ids.add(p.getUniqueId());
			}
			loadPlayers(ids);
		}
	}
	
	/**
	 * Applies the loaded data of {@code penalties} from the target file from local storage.
	 * 
	 * @param f The file which contains the data.
	 */
	public void loadPenaltiesFromFile(File f)
	{
		if (f.exists())
		{
			List<Penalty> penalties = Penalty.getPenalties(f, _shell.getConfig().fileFormat);
			// A null result keeps the penalties already loaded instead of clearing them.
			if (penalties != null) _penalties = penalties;
		}
	}
	
	/**
	 * Saves the loaded data of penalties to file.
	 * 
	 * @param file The final file.
	 */
	public void savePenaltiesToFile(File file) throws IOException
	{
		try
		{
			FileHandler.saveToFile(savePenaltiesToLines(), file, "UTF-8");
		}
		catch (IOException e)
		{
			throw e;
		}
	}
	
	/**
	 * Saves the loaded data of penalties to file.
	 * 
	 * @param path The path of the final file.
	 */
	public void savePenaltiesToFile(String path) throws IOException
	{
		try
		{
			FileHandler.saveToFile(savePenaltiesToLines(), new File(path), "UTF-8");
		}
		catch (IOException e)
		{
			throw e;
		}
	}
	
	/**
	 * Returns with the saved lines of the penalties.
	 * 
	 * @return
	 */
	public List<String> savePenaltiesToLines()
	{
		// An empty penalty list gives an empty line list, which writes an empty file.
		if (_penalties != null)
		{
			if (_penalties.size() > 0)
			{
				List<String> lines = new ArrayList<>();
				for (Penalty p : _penalties)
				{
					lines.addAll(p.saveToLines());
				}
				return lines;
			}
			else return new ArrayList<String>();
		}
		else return null;
	}
	
	/**
	 * Saves the penalty information automatically.
	 * 
	 * @return Returns with {@code true} if the data is saved successfuly.
	 */
	public boolean savePenalties()
	{
		try
		{
			savePenaltiesToFile(new File(_shell.getFolder().getAbsolutePath() + File.separator + "penalties.yml"));
		}
		catch (IOException e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns with the loaded {@link Penalty penalties}.
	 * 
	 * @return
	 */
	public final List<Penalty> getPenalties()
	{
		return _penalties;
	}
	
	/**
	 * The file of playesdatas.
	 */
	private File _playersFile = null;
	/**
	 * Returns with the file of the players' data.
	 * 
	 * @return
	 */
	public final File getFileOfPlayers()
	{
		return _playersFile;
	}
	
	/**
	 * Returns with the version of the PenaltyShell playerdatabase format.
	 * 
	 * @return The version of the database format.
	 */
	public static final String getDatabaseVersion()
	{
		// This version string names the player database format.
		return "1.3.1.2";
	}
	/**
	 * Saves the loaded data of players automatically.
	 * 
	 * @return Returns with {@code true} if the data is saved successfuly.
	 */
	public boolean savePlayers()
	{
		try
		{
			savePlayersToFile(_shell.getFolder().getAbsoluteFile() + File.separator + "players.yml");
		}
		catch (IOException e)
		{
			return false;
		}
		return true;
	}
}
