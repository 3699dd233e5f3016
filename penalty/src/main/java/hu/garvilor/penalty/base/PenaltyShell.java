/*
 * Connects the plugin to its API object, command handler, config and database. Construction binds
 * the penalty, punish and penalties commands to one shared handler and loads config.yml from the
 * data folder when it exists, keeping the config only if loading succeeds. The database stays null
 * until loadDatabase or loadAll builds it from the data folder, so saveAll needs one of them to
 * have run first. saveAll writes the config when one is held, then penalties.yml and players.yml,
 * back to that folder.
 */
package hu.garvilor.penalty.base;

import hu.garvilor.penalty.data.PenaltyConfig;
import hu.garvilor.penalty.data.PenaltyDatabase;
import hu.garvilor.penalty.handler.PenaltyCmdHandler;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;

@SuppressWarnings("unused")
public final class PenaltyShell {
	private PenaltyKernel _kernel;
	private PenaltyAPI _api;
	private PenaltyCmdHandler _exe;
	
	public PenaltyAPI getAPI() { return _api; }
	
	protected PenaltyDatabase _db = null;
	public PenaltyDatabase getDatabase() { return _db; }
	
	protected PenaltyConfig _config;
	
	public PenaltyConfig getConfig() { return _config; }
	
	
	public PenaltyShell (PenaltyKernel kernel) {
		_kernel = kernel;
		_api = new PenaltyAPI(this);
		_exe = new PenaltyCmdHandler(this);
		
		_kernel.getCommand("penalty").setExecutor(_exe);
		
		// The same absolute data-folder path is rebuilt in loadAll and saveAll, so all three work
		// on one config file.
		File f = new File(_kernel.getDataFolder().getAbsoluteFile() + File.separator + "config.yml");
		if (f.exists()) {
			if (loadConfig(f)) {
				Bukkit.getConsoleSender().sendMessage("[Penalty] Config loaded");
			} else {
				Bukkit.getConsoleSender().sendMessage("[Penalty] §cFailed to load the config");
			}
		} else
			Bukkit.getConsoleSender().sendMessage("[Penalty] No config file found");
		
		_kernel.getCommand("punish").setExecutor(_exe);
		_kernel.getCommand("penalties").setExecutor(_exe);
	}
	
	public String getKernelVersion() { return PenaltyKernel.getKernelVersion(); }
	
	/**
	 * Loads into a new object and swaps it in only on success, so a failed load keeps the previous
	 * config, or null.
	 */
	public boolean loadConfig(File file) {
		PenaltyConfig config = new PenaltyConfig();
		boolean success = config.load(file);
		if (success)
			_config = config;
		return success;
	}
	
	public File getFolder() { return _kernel.getDataFolder(); }
	
	public void loadDatabase() {
		_db = new PenaltyDatabase(this);
		_db.loadFromFolder(_kernel.getDataFolder());
		Bukkit.getConsoleSender().sendMessage("[Penalty] Loaded " + _db.getPenalties().size() + " penalties");
		Bukkit.getConsoleSender().sendMessage("[Penalty] Loaded " + _db.getLoadedPlayers().size() + " players");
	}
	
	/**
	 * Reloads into the existing config object, or loads a new one when none is held, then replaces
	 * the database with a fresh one read from the data folder.
	 */
	public void loadAll() {
		File f = new File(_kernel.getDataFolder().getAbsoluteFile() + File.separator + "config.yml");
		if (_config != null ? _config.load(f) : loadConfig(f)) {
			Bukkit.getConsoleSender().sendMessage("[Penalty] Config loaded");
		} else {
			Bukkit.getConsoleSender().sendMessage("[§cPenalty§r] §cConfig failed to load");
		}
		// The previous database is replaced without being saved, so in-memory changes not yet
		// written by saveAll are discarded.
		_db = new PenaltyDatabase(this);
		
		_db.loadFromFolder(_kernel.getDataFolder());
		Bukkit.getConsoleSender().sendMessage("[Penalty] Loaded " + _db.getPenalties().size() + " penalties");
		Bukkit.getConsoleSender().sendMessage("[Penalty] Loaded " + _db.getLoadedPlayers().size() + " players");
	}
	
	public void saveAll() throws IOException {
		// no config is held when the config file was missing or failed to load
		if (_config != null)
			_config.saveToFile(new File(_kernel.getDataFolder().getAbsoluteFile() + File.separator + "config.yml"));
		// Writes run in the order config, penalties, players; an IOException ends the method and
		// skips the later writes.
		_db.savePenaltiesToFile(_kernel.getDataFolder().getAbsoluteFile() + File.separator + "penalties.yml");
		_db.savePlayersToFile(_kernel.getDataFolder().getAbsoluteFile() + File.separator + "players.yml");
	}
	
	
	public static final String getShellVersion() { return "0.5.2"; }
	
	@Override public String toString() { return "PenaltyShell " + getShellVersion() + " {" + hashCode() + '}'; }
}
