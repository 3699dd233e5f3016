/*
 * Single executor for the "penalty", "punish" and "penalties" commands, dispatching on the
 * registered command label and then on the first argument. Every label first requires the
 * Penalty.Base permission. Under "penalty", dev and help need nothing more, other subcommands need
 * Penalty.Use, and save/reload/core additionally need Penalty.Op. Every "penalty" path returns
 * true. False is returned for an unmatched label, a missing Base permission, or punish/penalties
 * without Penalty.Use. Player, penalty and save operations all go through the shell's database.
 */
package hu.garvilor.penalty.handler;

import hu.garvilor.penalty.base.PenaltyKernel;
import hu.garvilor.penalty.base.PenaltyShell;
import hu.garvilor.penalty.data.Penalty;
import hu.garvilor.penalty.data.PenaltyDatabase;
import hu.garvilor.penalty.data.PenaltyLevel;
import hu.garvilor.penalty.data.PenaltyPlayer;

import java.io.IOException;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public final class PenaltyCmdHandler implements CommandExecutor {
	public PenaltyCmdHandler(PenaltyShell shell) {
		this._shell = shell;
	}
	
	private PenaltyShell _shell;
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Without Base permission, every label falls through to return false.
		if ( sender.hasPermission("Penalty.Base") ) {
			// This matches the registered command name, not the alias the sender typed, ignoring
			// case.
			if ( cmd.getLabel().equalsIgnoreCase("penalty") ) {
				// Penalty
				if ( args.length > 0 ) {
					// Only the subcommand is lowercased, so "HELP" matches; later arguments are
					// kept as typed.
					String arg0 = args[0].toLowerCase();
					
					if ( arg0.equals("dev") || arg0.equals("developer") ) { // >>> ABOUT COMMAND
						// Through an empty-mode channel, console output carries the tag while
						// players see plain lines.
						Messager channel = Messager.newEmpty("[Penalty] [About]");
						channel.target = sender;
						
						channel.send("§7Developer: §aJohn Example");
						channel.send("§7BukkitDev: §fexampledev");
						channel.send("§7Bukkit: §fexampleuser");
						channel.send("§7E-mail: §fdeveloper@mail.example");
						
						channel.free();
					} else if ( arg0.equals("help") ) { // >>> HELP COMMAND
						Messager channel = Messager.newEmpty("[Penalty] [Help]");
						channel.target = sender;
						
						// Extra words are joined with spaces, so "/penalty help setup levels"
						// gives page "setup levels". The reply differs only in colouring between
						// console and player.
						if ( args.length > 1 ) {
							String page = args[1];
							for ( int i = 2; i < args.length; i++ )
								page = page+" "+args[i];
							
							if ( sender instanceof ConsoleCommandSender ) {
								sender.sendMessage("§7<§2Helperbot§7> Sorry, no help pages yet.");
								sender.sendMessage("§7<§2Helperbot§7> I'm working on it :)");
							} else {
								sender.sendMessage("§f<§6Helperbot§f> Sorry, no help pages yet.");
								sender.sendMessage("§f<§6Helperbot§f> I'm working on it :)");
							}
						} else {
							channel.send("§7==== §fPenalty Help §7=======================");
							channel.send("§7 -§f/penalty help use");
							channel.send("§7 -§f/penalty help setup");
							channel.send("§7 -§f/penalty help setup levels");
							channel.send("§7 -§f/penalty help setup keywords");
							channel.send("§7 -§f/penalty help setup formula");
							channel.send("§7=============================================");
						}
						
						channel.free();
					} else if ( sender.hasPermission("Penalty.Use") ) { // >>> COMMAND PACKAGE
						if ( arg0.equals("player") || arg0.equals("playerinfo") || arg0.equals("pinfo") || arg0.equals("pi") ) {
							// Exactly one player name is required. Each node key of the stored
							// player is listed with its value, and an empty node map is reported
							// as innocent.
							if ( args.length == 2 ) {
								PenaltyPlayer p = _shell.getDatabase().getPlayerData(args[1]);
								if ( p != null ) {
									Set<String> nodes = p.getNodes().keySet();
									if ( nodes.size() > 0 ) {
										sender.sendMessage("§7Player: §f"+p.getName());
										
										for ( String node : nodes ) {
											sender.sendMessage("  §7-"+node+": §f"+p.getNodes().get(node));
										}
									} else {
										sender.sendMessage("§7Player §f"+p.getName()+" §7is innocent.");
									}
									return true;
								} else {
									sender.sendMessage("§7Player \""+args[1]+"\" not found.");
								}
							} else {
								sender.sendMessage("§7/penalty "+arg0+" <playername>");
							}
						} else if ( arg0.equals("info") ) {
							if ( args.length == 2 ) {
								// The penalty is looked up by name, and its levels are printed one
								// line per level interval.
								Penalty p = _shell.getDatabase().getPenalty(args[1]);
								if ( p != null ) {
									sender.sendMessage("§8---------------------");
									sender.sendMessage("§7Name: §f"+p.getName());
									sender.sendMessage("§7Levels:");
									for ( PenaltyLevel level : p.getPenaltyLevels() )
										sender.sendMessage("§7 -level "+level.getLevelInterval());
									sender.sendMessage("§8---------------------");
									
									return true;
								} else {
									sender.sendMessage("§7Penalty type not found.");
								}
							} else {
								sender.sendMessage("§7Use: /penalty info <penalty>");
							}
						} else if ( sender.hasPermission("Penalty.Op") && arg0.equals("save") ) {
							// On IOException, the message format depends on console versus player.
							// The stack trace is printed, and the early return skips the success
							// line.
							try {
								/* save all changes to files */
								_shell.saveAll();
							} catch (IOException e) {
								if ( sender instanceof ConsoleCommandSender ) {
									sender.sendMessage("§7[§cPenalty§r] [§cError§r] §cSave failed.");
								} else {
									sender.sendMessage("§7[Penalty] §cSave failed.");
								}
								
								e.printStackTrace();
								return true;
							}
							
							sender.sendMessage("§7[Penalty] §2Successfully saved.");
						} else if ( sender.hasPermission("Penalty.Op") && arg0.equals("reload") ) {
							/* reload whole database */
							_shell.getDatabase().loadFromFolder(_shell.getFolder());
							
							sender.sendMessage("§7Load process finished.");
						} else if ( sender.hasPermission("Penalty.Op") && arg0.equals("core") ) {
							// With no second argument, this prints component versions plus the
							// number of penalties and of players currently held in memory.
							if ( args.length == 1 ) {
								Messager channel = Messager.newEmpty("[Penalty] [§3Core§r]");
								channel.target = sender;
								
								channel.send("§3==== §bPenalty Core §3=======================");
								channel.send("§3Version: -§bplugin§3: §bBeta 1.2");
								channel.send("§3           -§bkernel§3: §b"+PenaltyKernel.getKernelVersion());
								channel.send("§3           -§bshell§3: §b"+PenaltyShell.getShellVersion());
								channel.send("§3           -§bdatabases§3: §b"+PenaltyDatabase.getDatabaseVersion());
								channel.send("§3           -§bcommands§3: §b"+getExecutorVersion());
								channel.send("§3Last edited: 2014. jun. 4. - 19:25 GMT+1");
								channel.send("§3--------------------------------------------");
								channel.send("§3Penalties loaded: §b"+_shell.getDatabase().getPenalties().size());
								channel.send("§3Players loaded: §b"+_shell.getDatabase().getLoadedPlayers().size()+" §3(currently)");
								channel.send("§3--------------------------------------------");
								
								channel.free();
							} else {
								// The second argument picks a core view. Any of three aliases
								// lists each loaded player with its node count; anything else gets
								// an error line.
								String arg1 = args[1].toLowerCase();
								if ( arg1.equals("playerdata") || arg1.equals("pds") || arg1.equals("players") ) {
									sender.sendMessage("§3-- §bPlayers Loaded §3--------------------------");
									for ( PenaltyPlayer pp : _shell.getDatabase().getLoadedPlayers() ) {
										sender.sendMessage("  §3-§b"+pp.getName()+" §3("+pp.getNodes().size()+" tags)");
									}
									sender.sendMessage("§3--------------------------------------------");
									
									return true;
								} else {
									sender.sendMessage("§3No penalty core command like that.");
								}
							}
						} else {
							sender.sendMessage("§7No penalty command like that.");
						}
					} else {
						sender.sendMessage("§7No penalty command found like that.");
					}
				} else {
					// With no arguments, a menu is shown whose extra lines depend on the sender's
					// permissions. Use adds the penalties and punish lines, and Op adds reload,
					// save and core.
					Messager channel = Messager.newEmpty("[Penalty] [Main]");
					channel.target = sender;
					
					channel.send("§8==== §7Penalty §8=========");
					channel.send("§7Developer: §f/penalty dev");
					
					if ( sender.hasPermission("Penalty.Use") ) {
						channel.send("§7Penalties: §f/penalties");
						channel.send("§7Use: §f/punish <player> <type>");
					}
					
					channel.send("§8Help: /penalty help");
					
					if ( sender.hasPermission("Penalty.Op") ) {
						channel.send("§8--------------------------");
						
						channel.send("§7Reload: §f/penalty reload");
						channel.send("§7Save: §f/penalty save");
						
						channel.send("§8--------------------------");
						
						channel.send("§3Core: §b/penalty core");
					}
					
					channel.send("§8==========================");
					
					channel.free();
				}
				return true;
			} else if ( cmd.getLabel().toLowerCase().equals("punish") ) { // >>> PUNISH COMMAND
				if ( sender.hasPermission("Penalty.Use") ) {
					// Exactly two arguments are needed. The target must be online, the penalty
					// must exist by name, and player data is fetched by the online player's exact
					// name.
					if ( args.length == 2 ) {
						Player p = Bukkit.getPlayer(args[0]);
						if ( p != null ) {
							Penalty pen = _shell.getDatabase().getPenalty(args[1]);
							if ( pen != null ) {
								PenaltyPlayer pp = _shell.getDatabase().getPlayerData(p.getName());
								if ( pp != null ) {
									// The reported level comes from pen.getLevel after punish
									// succeeds. The players are then saved, and a failed save is
									// only reported, not undone.
									if ( pen.punish(pp, sender) ) {
										sender.sendMessage("§7Punished §6"+p.getDisplayName()+"§7 with "+pen.getName()+" level "+pen.getLevel(pp));
										
										if ( !_shell.getDatabase().savePlayers() ) {
											sender.sendMessage("[§bdebug§r] §csave after punishment failed!");
										}
									} else
										Messager.sendEmpty(sender, "Punishment failed.", "[§cPenalty§r] [§cError§r]");
								} else {
									sender.sendMessage("§4Error: PenaltyPlayer has not been created");
								}
							} else {
								sender.sendMessage("§7No penalty found on this name.");
							}
						} else {
							sender.sendMessage("§7Player is not online.");
						}
					} else {
						// The usage line repeats the label the sender actually typed, so an alias
						// shows as typed.
						sender.sendMessage("§7Use: /"+label+" <player> <type>");
					}
					
					// With Use permission, every punish outcome returns true; only a missing Use
					// permission returns false.
					return true;
				} else {
					return false;
				}
			} else if ( cmd.getLabel().equalsIgnoreCase("penalties") ) { // >>> PENALTIES COMMAND
				if ( sender.hasPermission("Penalty.Use") ) {
					// Each penalty name goes through sendEmpty, so the tag appears only on console
					// output. Without Use permission this falls through to return false.
					String tagNode = "[Penalties]";
					
					Messager.sendEmpty(sender, "§8==== §7Penalties §8=========", tagNode);
					
					for ( String name : _shell.getDatabase().getPenaltyNames() )
						Messager.sendEmpty(sender, "§7  -"+name, tagNode);
					
					Messager.sendEmpty(sender, "§8==========================", tagNode);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Reported as the commands version by "/penalty core".
	 */
	private final static String getExecutorVersion() {
		return "0.8.0";
	}
	
}
