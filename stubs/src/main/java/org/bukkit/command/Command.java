// Stand-in for the Bukkit API (no Minecraft server can be had here): only the members the plugin calls.
package org.bukkit.command;

public abstract class Command
{
	private final String label;
	
	protected Command(String label) { this.label = label; }
	
	public String getLabel() { return label; }
}
