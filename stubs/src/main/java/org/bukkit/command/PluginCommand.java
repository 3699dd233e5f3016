// Stand-in for the Bukkit API (no Minecraft server can be had here): only the members the plugin calls.
package org.bukkit.command;

import java.util.List;

/**
 * A command declared in plugin.yml: its aliases, its usage (sent when the executor returns false) and its executor.
 */
public final class PluginCommand extends Command
{
	private final List<String> aliases;
	private final String usage;
	private CommandExecutor executor;
	
	public PluginCommand(String name, List<String> aliases, String usage)
	{
		super(name);
		this.aliases = aliases;
		this.usage = usage;
	}
	
	public List<String> getAliases() { return aliases; }
	public String getUsage() { return usage; }
	/**
	 * Null until set, unlike Bukkit's plugin default.
	 */
	public CommandExecutor getExecutor() { return executor; }
	public void setExecutor(CommandExecutor executor) { this.executor = executor; }
}
