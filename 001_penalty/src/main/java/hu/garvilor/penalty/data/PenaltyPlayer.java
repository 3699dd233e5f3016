/*
 * Keeps one player's penalty record as a map of node names to string values, keyed by UUID. The
 * static methods convert records to and from a line format: an unindented "key:" header names the
 * player by UUID or by name, and the lines after it, indented by two spaces, hold "node: value"
 * pairs. Both loadPlayers variants cut a file into header blocks and pass each block to fromLines,
 * while savePlayersToLines writes the same shape back.
 */
package hu.garvilor.penalty.data;

import hu.garvilor.penalty.handler.FileHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PenaltyPlayer {
	protected String name;
	/**
	 * Caches the name; a record read from a UUID header starts with a null name and resolves it
	 * here from the offline player.
	 */
	public String getName() {
		if(name != null){
			return name;
		}else{
			name = Bukkit.getOfflinePlayer(id).getName();
			return name;
		}
	}
	protected UUID id;
	public UUID getUUID(){
		return id;
	}
	/**
	 * getNodes returns this same map, so changes made by callers reach what savePlayersToLines
	 * writes.
	 */
	protected HashMap<String, String> _nodes = new HashMap<>();
	public PenaltyPlayer(final UUID id){
		this.id = id;
		this.name = Bukkit.getOfflinePlayer(id).getName();
	}
	@SuppressWarnings("unused")
	protected PenaltyPlayer(){
		this.id = null;
		this.name = null;
	}
	public HashMap<String, String> getNodes(){
		return _nodes;
	}
	public Player getPlayer(){
		if(id != null){
			return Bukkit.getPlayer(id);
		}else{
			return null;
		}
	}
	/**
	 * Returns null for a null or empty list, or when no header set an id. For "someone:" then "
	 * warns: 2", the header sets name "someone" and its offline UUID, and node "warns" gets value
	 * "2".
	 */
	public static PenaltyPlayer fromLines(List<String> lines){
		if(lines != null){
			if(lines.size() > 0){
				final PenaltyPlayer player = new PenaltyPlayer();
				for(String line : lines){
					// The two leading spaces keep any colon past index 0; key and value are
					// trimmed, and a repeated key keeps the last value.
					if(line.startsWith("  ")){
						int index;
						if((index = line.indexOf(":")) > 0){
							final String node = line.substring(0, index).trim(),
									value = line.substring(index + 1).trim();
							player._nodes.put(node, value);
						}
					}else{
						
						if(line.contains(":")){
							line = line.substring(0, line.indexOf(":")).trim();
							// UUID check
							try {
								// A UUID header leaves name null for getName to fill; anything
								// else is taken as a player name. If several headers appear, the
								// last one wins.
								player.id = UUID.fromString(line);
							} catch (final Exception e) {
								player.name = line;
								player.id = Bukkit.getOfflinePlayer(player.name).getUniqueId();
							}
						}
					}
				}
				if(player.getUUID() != null){
					return player;
				}else{
					Bukkit.getConsoleSender().sendMessage("[Penalty] §eInvalid PenaltyPlayer data from lines: no player name defined");
					Bukkit.getConsoleSender().sendMessage("[Penalty] §bLines:");
					for(String line : lines){
						Bukkit.getConsoleSender().sendMessage("[Penalty] §b   -" + line);
					}
					return null;
				}
			}else{
				Bukkit.getConsoleSender().sendMessage("[§cPenalty§r][§cError§r] Not enough text data to declare a PenaltyPlayer object.");
				return null;
			}
		}else{
			return null;
		}
	}
	/**
	 * Keeps only the blocks whose header resolves to a UUID in forload; returns null if reading
	 * the file fails.
	 */
	public static List<PenaltyPlayer> loadPlayers(final File file, final List<UUID> forload){
		final List<PenaltyPlayer> nowloaded = new ArrayList<>();
		String[] lines;
		try {
			lines = FileHandler.readLinesFromFile(file, "UTF-8");
		} catch (final IOException e) {
			return null;
		}
		if(lines != null){
			List<String> pdLines = null;
			for(String line : lines){
				if(line.startsWith("  ")){
					if(pdLines != null){
						pdLines.add(line);
					}
				}else{
					int index;
					if((index = line.indexOf(":")) > 0){
						
						if(pdLines != null){
							final PenaltyPlayer pp = fromLines(pdLines);
							if(pp != null){
								nowloaded.add(pp);
							}
						}
						
						// A name header is turned into a UUID the same way fromLines does it.
						UUID headerId;
						try {
							headerId = UUID.fromString(line.substring(0, index).trim());
						} catch (final IllegalArgumentException e) {
							headerId = Bukkit.getOfflinePlayer(line.substring(0, index).trim()).getUniqueId();
						}
						// An unwanted header nulls the list so that its indented lines are
						// dropped; a wanted one reuses the list, which fromLines only iterates and
						// does not keep.
						if(forload.contains(headerId)){
							if(pdLines != null){
								pdLines.clear();
							}else{
								pdLines = new ArrayList<String>();
							}
							pdLines.add(line);
						}else{
							pdLines = null;
						}
						
					}
				}
			}
			if(pdLines != null){
				final PenaltyPlayer pp = fromLines(pdLines);
				if(pp != null){
					nowloaded.add(pp);
				}
			}
		}
		return nowloaded;
	}
	/**
	 * Same block splitting without the UUID filter, so every block is parsed; here any unindented
	 * line containing a colon, even at index 0, starts a block.
	 */
	public static List<PenaltyPlayer> loadPlayers(final File file){
		final List<PenaltyPlayer> nowloaded = new ArrayList<>();
		String[] lines;
		try {
			lines = FileHandler.readLinesFromFile(file, "UTF-8");
		} catch (final IOException e) {
			return null;
		}
		List<String> pdLines = null;
		for(String line : lines){
			if(line.startsWith("  ")){
				if(pdLines != null){
					pdLines.add(line);
				}
			}else{
				if(line.contains(":")){
					if(pdLines != null){
						final PenaltyPlayer pp = fromLines(pdLines);
						if(pp != null){
							nowloaded.add(pp);
						}
						pdLines.clear();
					}else{
						pdLines = new ArrayList<String>();
					}
					pdLines.add(line);
				}
			}
		}
		if(pdLines != null){
			final PenaltyPlayer pp = fromLines(pdLines);
			if(pp != null){
				nowloaded.add(pp);
			}
		}
		return nowloaded;
	}
	public static void savePlayersToFile(final List<PenaltyPlayer> players, final File file) throws IOException{
		FileHandler.saveToFile(savePlayersToLines(players), file, "UTF-8");
	}
	/**
	 * The header is the UUID when set, else the name, else "<unknown>"; node lines follow in
	 * HashMap iteration order, which is not fixed.
	 */
	public static List<String> savePlayersToLines(final List<PenaltyPlayer> players){
		final List<String> lines = new ArrayList<String>();
		for(final PenaltyPlayer pp : players){
			if(pp.id != null){
				lines.add(pp.id.toString() + ":");
			}else{
				if(pp.name != null){
					lines.add(pp.name + ":");
				}else{
					lines.add("<unknown>:");
				}
			}
			for(final String key : pp.getNodes().keySet()){
				lines.add("  " + key + ": " + pp.getNodes().get(key));
			}
		}
		return lines;
	}
}
