package hu.garvilor.penalty;

import hu.garvilor.penalty.data.Penalty;
import hu.garvilor.penalty.data.PenaltyConfig;
import hu.garvilor.penalty.data.PenaltyPlayer;
import hu.garvilor.penalty.utils.Logger;

import java.io.File;
import java.io.IOException;

import org.bukkit.command.CommandSender;

/**
 * Owns the API, the command executor and the config, and exposes itself through a static accessor
 * once constructed.
 */
public final class PenaltyShell
{
	private PenaltyKernel kernel;
	private PenaltyAPI api;
	private PenaltyExecutor exe;
	protected PenaltyConfig _config = new PenaltyConfig();
	
	public PenaltyAPI getAPI() { return this.api; }
	public PenaltyConfig getConfig() { return this._config; }
	
	public PenaltyShell(PenaltyKernel kernel)
	{
		// A file named "debug" in the data folder turns on console debug output; its contents are
		// ignored.
		if (new File(kernel.getDataFolder().getAbsoluteFile() + File.separator + "debug").exists())
		{
			logger.setConsoleDebug(true);
		}
		
		// The static reference is set before the API and executor are created, so code they run
		// can reach getShell().
		shell = this;
		this.kernel = kernel;
		api = new PenaltyAPI(this);
		exe = new PenaltyExecutor(this);
		
		// Throws if "penalty" is not declared as a command of the plugin; the same holds for
		// "punish" and "penalties" below.
		kernel.getCommand("penalty").setExecutor(exe);
		File f = config_file();
		if (f.exists())
		{
			// When loading fails the default settings stay in force.
			if (loadConfig(f)) { logger.logGeneral("Config loaded"); } else { logger.logError("§4~Failed to load the config"); }
			logger.logGeneral("§bFile format: " + _config.getFileFormat());
		}
		else { logger.logGeneral("No config file found"); }
		
		kernel.getCommand("punish").setExecutor(exe);
		kernel.getCommand("penalties").setExecutor(exe);
	}
	
	public String getKernelVersion() { return PenaltyKernel.getKernelVersion(); }
	
	/**
	 * Loads the config file.
	 * @param file The file of the config.
	 * @return Whether the config was loaded successfully.
	 */
	public boolean loadConfig(File file)
	{
		// Loads into a fresh object so a failed load leaves the current config in place.
		PenaltyConfig config = new PenaltyConfig();
		boolean success = config.load(file);
		if (success) 
		{
			this._config = config;
			// Custom commands are registered only after a successful load.
			config.registerCustomCommands(this.kernel);
		}
		return success;
	}
	
	/**
	 * Gets the (plugin) directory of PenaltyKernel.
	 */
	public File getFolder() { return kernel.getDataFolder(); }
	
	/**
	 * Loads the database (penalties, players) from files.
	 */
	public void loadDatabase(CommandSender sender)
	{
		// A missing or unreadable penalties file leaves the current penalty list untouched.
		Penalty.Cache.loadFromFile(penalty_file());
		// Only the penalty count goes to the sender; the player count below goes to the log only.
		logger.logGeneral("Penalties loaded (" + Penalty.Cache.size() + ")",sender);
		PenaltyPlayer.Cache.loadCurrentlyNeeded(player_file(), true);
		logger.logGeneral("Player data loaded (" + PenaltyPlayer.Cache.size() + ")");
	}
	
	/**
	 * The penalties database file.
	 */
	protected File penalty_file() { return new File(kernel.getDataFolder().getAbsoluteFile() + File.separator + "penalties.yml"); }
	
	/**
	 * The players database file.
	 */
	protected File player_file() { return new File(kernel.getDataFolder().getAbsoluteFile() + File.separator + "players.yml"); }
	
	/**
	 * The configuration file.
	 */
	protected File config_file() { return new File(kernel.getDataFolder().getAbsoluteFile() + File.separator + "config.yml"); }
	
	/**
	 * Loads all configuration and database parts.
	 */
	public void loadAll(CommandSender sender)
	{
		// Reloads the existing config object in place; a failure is reported only when there is a
		// sender.
		if (_config.load(config_file())) { logger.logGeneral("§2Config loaded", sender);
		} else if (sender != null) { logger.logError("§4~Config failed to load", sender); }
		
		loadDatabase(sender);
	}
	
	/**
	 * Saves the config and the database.
	 */
	public void saveAll(CommandSender sender) throws IOException
	{
		// Unlike savePenalties and savePlayers, an IOException from saving the config propagates,
		// after the database is saved.
		try { _config.saveToFile(config_file()); }
		finally { saveDatabase(sender); }
	}
	
	/**
	 * Saves all database parts.
	 */
	public void saveDatabase(CommandSender sender)
	{
		// Each part catches its own IOException, so a failed penalties save does not stop the
		// player save.
		savePenalties(sender);
		savePlayers(sender);
	}
	
	/**
	 * Saves the penalties into the database file.
	 */
	public void savePenalties() throws IOException { Penalty.Cache.saveToFile(penalty_file()); }
	
	public void savePenalties(CommandSender sender)
	{
		try { savePenalties(); }
		catch (IOException e)
		{
			logger.logError("§4~Failed to save the penalties!", sender);
			// Only the exception's simple class name goes to the sender; the full trace goes to
			// standard error.
			logger.logError("§4~Error: §c" + e.getClass().getSimpleName(), sender);
			e.printStackTrace();
		}
	}
	
	public void savePlayers(CommandSender sender)
	{
		try { savePlayers(); }
		catch (IOException e)
		{
			logger.logError("§4~Failed to save the player data!", sender);
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the version of PenaltyShell.
	 */
	public static final String getShellVersion() { return "0.5.3"; }
	
	@Override
	public String toString() { return "PenaltyShell " + getShellVersion() + " {" + hashCode() + '}'; }
	
	private static PenaltyShell shell = null;
	public static PenaltyShell getShell() { return shell; }
	
	/**
	 * Saves the player data into the database file.
	 */
	public void savePlayers() throws IOException { PenaltyPlayer.Cache.saveToFile(player_file(), true); }
	
	private Logger logger = new Logger("Penalty");
	public Logger getLogger() { return logger; }
}
