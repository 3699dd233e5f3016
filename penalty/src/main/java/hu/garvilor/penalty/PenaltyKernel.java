package hu.garvilor.penalty;

import hu.garvilor.penalty.data.Penalty;
import hu.garvilor.penalty.data.PenaltyPlayer;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin main.<br/>
 * The main role of this class is to instantiate the {@link PenaltyShell}
 * during Bukkit loading the plugin.
 */
public final class PenaltyKernel extends JavaPlugin
{
	/**
	 * The shell of the plugin.
	 * The most of the plugin API features can be 
	 * found under this object.
	 */
	protected PenaltyShell shell;
	
	/**
	 * Penalty kernel constructor.
	 * Do not instantiate this class manually.
	 */
	public PenaltyKernel() { static_kernel = this; }
	
	/**
	 * Creates the shell, which registers commands and reads the config, before the database load
	 * so loading can log through it. A fresh data folder gets the default config first.
	 */
	@Override
	public void onEnable()
	{
		saveDefaultConfig();
		shell = new PenaltyShell(this);
		shell.loadDatabase(Bukkit.getConsoleSender());
	}
	
	@Override
	public void onDisable()
	{
		if (shell.getConfig().save_onstop) 
		{
			try { shell.saveAll(Bukkit.getConsoleSender()); }
			catch (IOException e)
			{
				// The failure is only logged; the caches below are still cleared.
				PenaltyShell.getShell().getLogger().logError("§c Failed to save the database!");
			}
		}
		
		// Clearing both caches keeps stale penalties and players from surviving a reload.
		Penalty.Cache.getPenalties().clear();
		PenaltyPlayer.Cache.unloadAllData();
	}
	
	/**
	 * The version of PenaltyKernel what this plugin was built with.
	 */
	public static final String getKernelVersion() { return "1.2.2.5"; }
	
	/**
	 * Set by the constructor; getPluginVersion reports "not yet loaded" until Bukkit has built the
	 * plugin.
	 */
	private static PenaltyKernel static_kernel = null;
	public static final String getPluginVersion()
	{ return static_kernel != null ? "Beta " + static_kernel.getDescription().getVersion() : "not yet loaded"; }
	
	@Override
	public String toString() { return "PenaltyKernel " + getKernelVersion() + " {" + hashCode() + '}'; }
}
