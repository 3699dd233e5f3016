/*
 * Stores each player's penalty data as node/value string pairs in a static in-memory list and
 * moves it to and from a text file. In the file, a block starts with an unindented "identifier:"
 * line and is followed by two-space-indented "node: value" lines. fromLines parses one block, and
 * saveToLines writes the same shape back. getData looks in the cached list first, then in
 * players.yml in the plugin folder, and can then create an empty entry. The save methods merge
 * cached entries over those already stored in a file, and the unload methods drop entries from the
 * cache.
 */
package hu.garvilor.penalty.data;

import hu.garvilor.penalty.PenaltyShell;
import hu.garvilor.penalty.handler.FileHandler;
import hu.garvilor.penalty.utils.PlayerID4;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Per-player penalty data held as node/value pairs and kept in a cache until the cache unloads it.
 */
public class PenaltyPlayer {
	/**
	 * Set only when a block header is kept as a name; getName falls back to the id's player name
	 * when this is null.
	 */
	protected String name;
	protected PlayerID4 pid;
	public String getName() {
		return name != null ? name : (pid != null ? pid.getPlayerName() : null);
	}
	public PlayerID4 getPlayerID() {
		return pid;
	}
	
	/**
	 * Penalty data keyed by node. An empty map makes the player innocent, and innocent players are
	 * left out when saving.
	 */
	protected HashMap<String, String> nodes = new HashMap<String, String>();
	
	/**
	 * Used by fromLines, which fills pid or name from the block header afterwards.
	 */
	protected PenaltyPlayer() {
		
	}
	
	protected PenaltyPlayer(PlayerID4 id) {
		this.pid = id;
	}
	
	/**
	 * Returns the live map, so changes made through it alter the cached entry and what is saved
	 * next.
	 */
	public HashMap<String, String> getNodes() {
		return nodes;
	}
	
	public Player getPlayer() {
		return this.pid.getPlayer();
	}
	
	public static PenaltyPlayer getPlayer(PlayerID4 id, boolean createNew) {
		return Cache.getData(id, createNew);
	}
	
	/**
	 * Two-space-indented lines are split at their first colon into a trimmed node and value. Any
	 * other line with a colon is a header, and its text before the colon is the identifier. For
	 * example, ["abc:", "  mute: 3"] with getPID false gives name "abc" and nodes {mute=3}. A null
	 * or empty list gives null, and only the empty case is logged.
	 */
	protected static PenaltyPlayer fromLines(List<String> lines, boolean getPID) {
		if(lines == null) return null;
		if(lines.size() > 0) {
			PenaltyPlayer player = new PenaltyPlayer();
			for(String line : lines) {
				if(line.startsWith("  ")) {
					int index;
					if((index = line.indexOf(":")) > 0) {
						String node = line.substring(0, index).trim();
						String value = line.substring(index + 1).trim();
						player.nodes.put(node, value);
					}
				} else {
					if(line.contains(":")) {
						line = line.substring(0, line.indexOf(":")).trim();
						if(getPID) {
							// If the header cannot be read as an id, it is kept as a name, and the
							// id comes from the UUID Bukkit returns for that offline player name.
							try {
								player.pid = PlayerID4.get(line);
							} catch(Exception e) {
								player.name = line;
								player.pid = PlayerID4.get(Bukkit.getOfflinePlayer(player.name).getUniqueId());
							}
						} else {
							player.name = line;
						}
					}
				}
			}
			return player;
		} else {
			PenaltyShell.getShell().getLogger().logError("Not enough text data to declare a PenaltyPlayer object.");
		}
		return null;
	}
	
	public boolean isInnocent() {
		if(nodes.size() == 0) {
			return true;
		}
		return false;
	}
	
	public static final class Cache {
		/**
		 * Every loaded or newly created entry is appended here, and lookups scan it linearly by
		 * pid.
		 */
		protected static ArrayList<PenaltyPlayer> players = new ArrayList<PenaltyPlayer>();
		
		/**
		 * Returns a snapshot of the cache entries.
		 */
		public static ArrayList<PenaltyPlayer> getCacheMirror() {
			return new ArrayList<PenaltyPlayer>(players);
		}
		
		protected static void saveToFile(List<PenaltyPlayer> players, File outputFile) throws IOException {
			FileHandler.saveToFile(saveToLines(players), outputFile, "UTF-8");
		}
		
		/**
		 * Each header line uses the pid identifier, else the name, else "<unknown>". One "  key:
		 * value" line per node follows, which is the shape fromLines reads back.
		 */
		protected static ArrayList<String> saveToLines(List<PenaltyPlayer> players) {
			ArrayList<String> lines = new ArrayList<String>();
			for(PenaltyPlayer pp : players) {
				if(pp.isInnocent()) continue;
				if(pp.pid != null) {
					lines.add(pp.pid.getIdentifier() + ":");
				} else if(pp.name != null) {
					lines.add(pp.name + ":");
				} else {
					lines.add("<unknown>:");
				}
				for(String key : pp.getNodes().keySet()) {
					lines.add("  " + key + ": " + pp.getNodes().get(key));
				}
			}
			return lines;
		}

		/**
		 * Removes every cached entry whose offline player is not online. An entry with no offline
		 * player object is kept and reported on standard error.
		 */
		@SuppressWarnings("deprecation")
		public static final void unloadUnnecesarryData() {
			Iterator<PenaltyPlayer> ite = players.iterator();
			while(ite.hasNext()) {
				PenaltyPlayer pp = ite.next();
				
				OfflinePlayer offp = pp.getPlayerID().getOfflinePlayer();
				if(offp != null) {
					if(!offp.isOnline()) {
						ite.remove();
					}
				} else {
					System.err.println("[Penalty] No offline player object for: " + pp);
				}
			}
		}
		
		public static final PenaltyPlayer getLoadedData(PlayerID4 id) {
			return getData(id, false);
		}
		
		/**
		 * Resolves the name to an id first; a name with no id gives null without touching the
		 * cache or the file.
		 */
		@Deprecated
		public static PenaltyPlayer getLoadedData(String name) {
			PlayerID4 id;
			if((id = PlayerID4.get(name)) != null) {
				return getLoadedData(id);
			} else {
				return null;
			}
		}
		
		/**
		 * Lookup order is the cache first, then the players file, then a new empty entry if
		 * createNew is set. A read error prints and gives null, so no empty entry replaces the
		 * stored one.
		 */
		public static final PenaltyPlayer getData(PlayerID4 id, boolean createNew) {
			// No id (a player the server does not know) has no data, and none is created for it.
			if(id == null) return null;
			// Matches by pid equality, so the first cached entry for an id wins.
			for(PenaltyPlayer cached : players) {
				if(cached.pid.equals(id)) {
					return cached;
				}
			}
			
			try {
				// A successful load has already added the entry to the cache.
				PenaltyPlayer pp = loadPlayer(id, getPlayersFile(), true);
				if(pp != null) {
					return pp;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			if(createNew) {
				PenaltyPlayer pp = new PenaltyPlayer(id);
				players.add(pp);
				return pp;
			}
			return null;
		}
		
		/**
		 * Returns the block whose header identifier equals id's identifier, after caching it.
		 * Returns null if the file is missing or no header matches, and logs and rethrows read
		 * failures.
		 */
		protected static PenaltyPlayer loadPlayer(PlayerID4 id, File playersFile, boolean getPID) throws IOException {
			if(id == null) return null;
			if(!id.isActual()) id.actualize();
			Object playerId = id.getIdentifier();
			int index;
			if(playersFile.exists()) {
				ArrayList<String> lines;
				try {
					lines = FileHandler.readLinesFromFile(playersFile, "UTF-8");
				} catch (IOException e) {
					PenaltyShell.getShell().getLogger().logError("Could not read the file: " + playersFile.getAbsolutePath());
					throw new IOException("Could not read the file: " + playersFile.getAbsolutePath(), e);
				}
				if(lines != null) {
					List<String> pdLines = null;
					for(String line : lines) {
						if(line.startsWith("  ")) {
							if(pdLines != null) pdLines.add(line);
							continue;
						}
						// Lines with a single leading space belong to no block and are ignored.
						if(line.startsWith(" ")) continue;
						if((index = line.indexOf(":")) > 0) {
							//compare to the previous data
							if(pdLines != null) {
								// A matching block ends at the next header. It is cached and
								// returned only when its parsed pid also equals id; otherwise
								// scanning goes on.
								PenaltyPlayer pp = fromLines(pdLines, getPID);
								if(pp.pid.equals(id)) {
									players.add(pp);
									return pp;
								}
							}
							// Only a header whose stored identifier equals the wanted one opens a
							// block. Any other header closes the current block, so its indented
							// lines are skipped.
							Object storedId = PlayerID4.ID_STORAGE_MODES.actualize(line.substring(0, index).trim());
							if(playerId.equals(storedId)) {
								PenaltyShell.getShell().getLogger().debug("equals? " + playerId + " =?= " + storedId + " --- yea!");
								pdLines = new ArrayList<String>();
								pdLines.add(line);
							} else {
								PenaltyShell.getShell().getLogger().debug("equals? " + playerId + " =?= " + storedId + " --- nope");
								pdLines = null;
							}
						}
					}
					// A matching block at the end of the file is cached and returned without the
					// pid check made for earlier blocks.
					if(pdLines != null) {
						PenaltyPlayer pp = fromLines(pdLines, getPID);
						players.add(pp);
						return pp;
					}
				} else {
					throw new IOException("Could not read the lines from the file - null");
				}
			}
			return null;
		}

		@Deprecated
		protected static List<PenaltyPlayer> load_byName(File file, List<String> names, boolean getPID) {
			List<PlayerID4> ids = new ArrayList<PlayerID4>();
			for(String name : names) {
				ids.add(PlayerID4.get(name));
			}
			return load(file, ids, getPID);
		}
		
		public static List<PenaltyPlayer> loadCurrentlyNeeded(File file, boolean getPID) {
			ArrayList<PlayerID4> ids = new ArrayList<PlayerID4>();
			for(Player p : Bukkit.getOnlinePlayers()) {
				ids.add(PlayerID4.get(p));
			}
			return load(file, ids, getPID);
		}
		
		public static List<PenaltyPlayer> load(File file, List<PlayerID4> ids, boolean getPID) {
			// Works on a copy so the caller's list is left unchanged.
			List<PlayerID4> forload = new ArrayList<PlayerID4>(ids);
			Iterator<PlayerID4> ite = forload.iterator();
			while(ite.hasNext()) {
				PlayerID4 id = ite.next();
				// getLoadedData goes through getData, which also reads the players file, so ids
				// found there are cached by that call and not loaded again below.
				if(id == null || getLoadedData(id) != null) ite.remove();
			}
			List<PenaltyPlayer> players = new ArrayList<PenaltyPlayer>();
			try {
				// No players file yet means no stored players.
				if(file.exists()) players = Util.loadPlayers(file, forload, getPID);
			} catch (IOException e) {
				PenaltyShell.getShell().getLogger().logError("§cFailed to load playerData from file: " 
						+ file.getAbsolutePath());
				e.printStackTrace();
				return null;
			}
			// Entries loaded here are appended to the cache; null is returned instead when reading
			// fails.
			for(PenaltyPlayer pp : players) {
				PenaltyPlayer.Cache.players.add(pp);
			}
			return players;
		}

		public static void saveToFile(File dest) throws IOException {
			saveToFile(null, dest, true);
		}
		
		public static void saveToFile(File dest,  boolean checkExistData) throws IOException {
			saveToFile(null, dest, checkExistData);
		}
		
		/**
		 * With no source, only the cached entries are written. With a source (or dest itself, when
		 * checkExistData is set and dest exists), all stored blocks are read, and each cached
		 * player replaces the stored block whose name maps to its identifier. Innocent players are
		 * skipped when writing, so a cached player with no nodes drops its stored block: a file
		 * holding A and B, plus an empty cached A, saves only B.
		 */
		public static void saveToFile(File source, File dest, boolean checkExistData) throws IOException {
			List<PenaltyPlayer> allForSave = null;
			if(source == null && checkExistData) {
				if(dest.exists()) {
					source = dest;
				}
			}
			if(source == null) {
				allForSave = getCacheMirror();
			} else {
				if(!source.exists()) {
					throw new FileNotFoundException("Source file not found: " + source.getAbsolutePath());
				}
				try {
					// getPID is false, so each stored header stays in name, which the loop below
					// maps to an identifier for matching.
					allForSave = Util.loadPlayers(source, false);
					PenaltyShell.getShell().getLogger().debug("Loaded " + allForSave.size() + " players for save");
					for(PenaltyPlayer pp : getCacheMirror()) {
						for(PenaltyPlayer savedPp : allForSave) {
							if(pp.getPlayerID().getIdentifier()
									.equals(PlayerID4.ID_STORAGE_MODES.actualizeIfNeeded(savedPp.getName()))) {
								// The removal is followed at once by break, so iteration never
								// continues over the changed list.
								allForSave.remove(savedPp);
								break;
							}
						}
						allForSave.add(pp);
					}
				} catch (IOException e) {
					throw e;
				}
			}

			PenaltyShell.getShell().getLogger().debug("Saving: " + allForSave.size());
			PenaltyPlayer.Cache.saveToFile(allForSave, dest);
		}

		
		/**
		 * Each file entry replaces the cached entry with the same pid, and file entries with no
		 * cached match are not added. A missing file throws FileNotFoundException.
		 */
		public static void loadAllPlayers(File file, boolean getPID) throws IOException {
			if(file.exists()) {
				List<PenaltyPlayer> players = Util.loadPlayers(file, getPID);
				loop : for(PenaltyPlayer fromFile : players) {
					for(PenaltyPlayer cached : PenaltyPlayer.Cache.players) {
						if(cached.pid.equals(fromFile.pid)) {
							// The inner loop is left right after the list changes, via continue
							// loop.
							PenaltyPlayer.Cache.players.remove(cached);
							PenaltyPlayer.Cache.players.add(fromFile);
							continue loop;
						}
					}
				}
			} else {
				throw new FileNotFoundException();
			}
		}

		public static void unloadUnnecessaryData() {
			unloadUnnecesarryData();
		}

		public static void unloadAllData() {
			players.clear();
		}

		
		public static int size() {
			return players.size();
		}

		
		/**
		 * getData always reads this players.yml in the shell's folder.
		 */
		private static final File getPlayersFile() {
			String folder = PenaltyShell.getShell().getFolder().getAbsolutePath();
			return new File(folder + File.separator + "players.yml");
		}
		
		public static final class Util {
			/**
			 * Reads the whole file, then keeps only blocks whose header maps to an id in forload.
			 * A header not in forload closes the current block, so its indented lines are dropped.
			 * Blocks that fromLines cannot build are skipped.
			 */
			protected static List<PenaltyPlayer> loadPlayers(File file, List<PlayerID4> forload, boolean getPID) throws IOException {
				List<PenaltyPlayer> nowloaded = new ArrayList<PenaltyPlayer>();
				ArrayList<String> lines = new ArrayList<String>();
				
				String line;
				int index;
				FileInputStream fis = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(fis, "UTF8");
				BufferedReader br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {
					lines.add(line);
				}
				br.close();
				
				List<String> pdLines = null;
				for(String fileLine : lines) {
					if(fileLine.startsWith("  ")) {
						if(pdLines != null) pdLines.add(fileLine);
					} else {
						if((index = fileLine.indexOf(":")) > 0) {
							if(pdLines != null) {
								PenaltyPlayer pp = fromLines(pdLines, getPID);
								if(pp != null) {
									nowloaded.add(pp);
								}
							}
							if(forload.contains(PlayerID4.get(fileLine.substring(0, index).trim()))) {
								if(pdLines != null) {
									// fromLines does not keep the list it is given, so the same
									// list can be cleared and reused for the next block.
									pdLines.clear();
								} else {
									pdLines = new ArrayList<String>();
								}
								pdLines.add(fileLine);
							} else {
								pdLines = null;
							}
						}
					}
				}
				// The last block has no following header, so it is flushed after the loop.
				if(pdLines != null) {
					PenaltyPlayer pp = fromLines(pdLines, getPID);
					if(pp != null) {
						nowloaded.add(pp);
					}
				}
				return nowloaded;
			}

			/**
			 * Loads every block in the file with no id filter; the save merge and loadAllPlayers
			 * use this.
			 */
			protected static List<PenaltyPlayer> loadPlayers(File file, boolean getPID) throws IOException {
				List<PenaltyPlayer> nowLoaded = new ArrayList<PenaltyPlayer>();
				ArrayList<String> lines = new ArrayList<String>();
				// Unlike the filtered overload, this reader accepts any unindented line that contains
				// a colon as the start of a block.
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
				String line;
				while ((line = br.readLine()) != null) {
					lines.add(line);
				}
				br.close();
				List<String> pdLines = null;
				for(String fileLine : lines) {
					if(fileLine.startsWith("  ")) {
						if(pdLines != null) pdLines.add(fileLine);
					} else {
						if(fileLine.contains(":")) {
							if(pdLines != null) {
								PenaltyPlayer pp = fromLines(pdLines, getPID);
								if(pp != null) {
									nowLoaded.add(pp);
								}
								pdLines.clear();
							} else {
								pdLines = new ArrayList<String>();
							}
							pdLines.add(fileLine);
						}
					}
				}
				if(pdLines != null) {
					PenaltyPlayer pp = fromLines(pdLines, getPID);
					if(pp != null) {
						nowLoaded.add(pp);
					}
					pdLines.clear();
				}
				return nowLoaded;
			}
		}
	}
	

}
