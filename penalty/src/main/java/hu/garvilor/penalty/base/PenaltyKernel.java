/*
 * Plugin entry point that builds the shell on enable and loads its database, and on disable saves
 * and then unloads it.
 */
package hu.garvilor.penalty.base;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class PenaltyKernel extends JavaPlugin {
	protected PenaltyShell _shell;
	
	public void onEnable() {
		_shell = new PenaltyShell(this);
		
		_shell.loadDatabase();
	}
	
	public void onDisable() {
		try {
			_shell.saveAll();
		} catch (IOException e) {
			Bukkit.getConsoleSender().sendMessage("[§cPenalty§r]§c Failed to save the database!");
		}
		// Runs even when saving failed, so unsaved data is still dropped.
		_shell.getDatabase().unloadAllData();
	}
	
	public static final String getKernelVersion() { return "1.2.2"; }
	
	@Override public String toString() { return "PenaltyKernel " + getKernelVersion() + " {" + hashCode() + '}'; }
}
