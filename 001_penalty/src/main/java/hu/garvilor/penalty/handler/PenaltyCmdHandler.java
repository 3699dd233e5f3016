/*
 * Handles the penalty, punish and penalties commands, all of which require Penalty.Base; without
 * it, or for any other label, onCommand returns false. /penalty picks a subcommand from its
 * lowercased first argument, and the order of the else-if chain sets the permission tiers:
 * website, dev and help are open to every Base holder, the next branch stops anyone without
 * Penalty.Use, and save, reload and core also require Penalty.Op. /punish applies a named penalty
 * to an online player and enforces a per-player cooldown through the delays map and getDelay. Data
 * comes from the shell's database and config, and help text from a map built when the handler is
 * created.
 */
package hu.garvilor.penalty.handler;

import hu.garvilor.penalty.PenaltyKernel;
import hu.garvilor.penalty.PenaltyShell;
import hu.garvilor.penalty.data.Penalty;
import hu.garvilor.penalty.data.PenaltyDatabase;
import hu.garvilor.penalty.data.PenaltyLevel;
import hu.garvilor.penalty.data.PenaltyPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public final class PenaltyCmdHandler implements CommandExecutor {
	private PenaltyShell _shell;
	/**
	 * Maps a player name to the System.currentTimeMillis() of that player's last successful
	 * punishment; getDelay reads it and removes entries whose cooldown has ended.
	 */
	protected HashMap<String, Long> delays = new HashMap<>();
	public PenaltyCmdHandler(PenaltyShell shell){
		_shell = shell;
	}
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(sender.hasPermission("Penalty.Base")){
			if(cmd.getLabel().equalsIgnoreCase("penalty")){
				if(args.length > 0){
					String arg0 = args[0].toLowerCase();
					// Players get a plain message; any other sender gets it through a tagged
					// Messager channel.
					if(arg0.equals("website") || arg0.equals("bukkit") || arg0.equals("page") || arg0.equals("webpage")){
						
						if(sender instanceof Player){
							sender.sendMessage("§7Website: §bhttp://dev.bukkit.org/bukkit-plugins/penalty/");
						}else{
							Messager channel = Messager.newEmpty("[Penalty] [Website]");
							channel.target = sender;
							channel.send("§bhttp://dev.bukkit.org/bukkit-plugins/penalty/");
							channel.free();
						}
						
					}else if(arg0.equals("dev") || arg0.equals("developer")){
						
						Messager channel = Messager.newEmpty("[Penalty] [About]");
						channel.target = sender;
						channel.send("§7Developer: §aAlex Example");
						channel.send("§7BukkitDev: §fExampleDev");
						channel.send("§7Bukkit: §fExampleUser");
						channel.send("§7E-mail: §fauthor@mail.example");
						channel.free();
						
					}else if(arg0.equals("help")){
						
						Messager channel = Messager.newEmpty("[Penalty] [Help]");
						channel.target = sender;
						
						// Every argument after "help" is joined with spaces to form the page key,
						// which getHelpPage lowercases; the title uses only args[1], with its
						// first letter upper-cased and the rest lower-cased, so "/penalty help
						// LEVELS" shows page "levels" titled "Levels".
						if(args.length > 1){
							String page = args[1];
							for(int i = 2; i < args.length; i++){
								page += " " + args[i];
							}
							// Page lines go straight to the sender; the channel opened above is
							// used only for the page index below and is freed either way.
							String[] lines = getHelpPage(page);
							if(lines != null){
								sender.sendMessage("§7==== Help: §f" + args[1].substring(0, 1).toUpperCase() + args[1].substring(1, args[1].length()).toLowerCase() + " §7============");
								for(final String line : lines){
									sender.sendMessage(line);
								}
								sender.sendMessage("§7=========================");
							}else{
								sender.sendMessage("§7No page found.");
							}
							
						}else{
							
							channel.send("§7==== §fPenalty Help §7=======================");
							channel.send("§7 -§f/penalty help use");
							channel.send("§7 -§f/penalty help setup");
							channel.send("§7 -§f/penalty help levels");
							channel.send("§7 -§f/penalty help flags");
							channel.send("§7 -§f/penalty help keywords");
							channel.send("§7 -§f/penalty help formula");
							channel.send("§7=============================================");
						}
						
						channel.free();
						
					}else if(!sender.hasPermission("Penalty.Use")){
						
						// This branch sits after website, dev and help so those stay reachable
						// without Penalty.Use; any other subcommand from such a sender stops here.
						sender.sendMessage("§7No penalty command found like that.");
						
					}else if(arg0.equals("player") || arg0.equals("playerinfo") || arg0.equals("pinfo") || arg0.equals("pi")){
						
						// Needs exactly one name; a record with no nodes is reported as innocent,
						// while a missing record gives the not-found message.
						if(args.length == 2){
							PenaltyPlayer p = _shell.getDatabase().getPlayerData(args[1]);
							if(p != null){
								Set<String> nodes = p.getNodes().keySet();
								if(nodes.size() > 0){
									sender.sendMessage("§7Player: §f" + p.getName());
									for(String node : nodes){
										sender.sendMessage("  §7-" + node + ": §f" + p.getNodes().get(node));
									}
								}else{
									sender.sendMessage("§7Player §f" + p.getName() + " §7is innocent.");
								}
							}else{
								sender.sendMessage("§7Player \"" + args[1] + "\" not found.");
							}
						}else{
							sender.sendMessage("§7/penalty " + arg0 + " <playername>");
						}
						
					}else if(arg0.equals("info")){
						
						// Two arguments list a penalty's levels numbered from 1; three show one
						// level's interval and its numbered command lines.
						if(args.length == 2 || args.length == 3){
							Penalty p = _shell.getDatabase().getPenalty(args[1]);
							if(p != null){
								int index;
								if(args.length == 2){
									sender.sendMessage("§8---------------------");
									sender.sendMessage("§7Name: §f" + p.getName());
									sender.sendMessage("§7Levels:");
									index = 1;
									for(final PenaltyLevel level : p.getPenaltyLevels()){
										sender.sendMessage("§7 #" + index++ + " level " + level.getLevelInterval());
									}
									sender.sendMessage("§8---------------------");
								}else{
									try{
										index = Integer.parseInt(args[2]);
									}catch(final NumberFormatException nfe){
										sender.sendMessage("§7Invalid index: " + args[2]);
										return true;
									}
									// levels are listed starting from #1
									if(index < 1 || index > p.getPenaltyLevels().size()){
										sender.sendMessage("§7Invalid index: " + args[2]);
										return true;
									}
									// The shown numbers start at 1, so "/penalty info spam 2"
									// reads getPenaltyLevels().get(1); non-numeric or out-of-range
									// input has already been answered above with return true.
									final PenaltyLevel level = p.getPenaltyLevels().get(index - 1);
									sender.sendMessage("§8---------------------");
									sender.sendMessage("§7Levels: " + level.getLevelInterval());
									sender.sendMessage("§7Lines:");
									for(int i = 0; i < level.getCommands().size(); i++){
										sender.sendMessage("§7  #" + (i + 1) + ": " + level.getCommands().get(i));
									}
									sender.sendMessage("§8---------------------");
								}
							}else{
								sender.sendMessage("§7Penalty type not found.");
							}
						}else{
							sender.sendMessage("§7Use: /penalty info <penalty>");
						}
						
					}else if(sender.hasPermission("Penalty.Op") && arg0.equals("save")){
						
						// The Op check is part of each condition, so a sender without Penalty.Op
						// falls through to the final unknown-command message.
						try {
							_shell.saveAll();
						} catch (final IOException e) {
							if(sender instanceof ConsoleCommandSender){
								sender.sendMessage("§7[§cPenalty§r] [§cError§r] §cSave failed.");
							}else{
								sender.sendMessage("§7[Penalty] §cSave failed.");
							}
							e.printStackTrace();
							// Returning here keeps the success message from being sent after a
							// failed save.
							return true;
						}
						sender.sendMessage("§7[Penalty] §2Successfully saved.");
						
					}else if(sender.hasPermission("Penalty.Op") && arg0.equals("reload")){
						
						// Reloads from the shell's folder; the finished message is sent without
						// checking any result.
						_shell.getDatabase().loadFromFolder(_shell.getFolder());
						sender.sendMessage("§7Load process finished.");
						
					}else if(sender.hasPermission("Penalty.Op") && arg0.equals("core")){
						
						// With no further argument, shows component versions and the counts of
						// penalties and loaded players; a second argument of playerdata, pds or
						// players lists each loaded player with its node count.
						if(args.length == 1){
							Messager channel = Messager.newEmpty("[Penalty] [§3Core§r]");
							channel.target = sender;
							channel.send("§3==== §bPenalty Core §3=======================");
							channel.send("§3Version: -§bplugin§3: §b" + PenaltyKernel.getPluginVersion());
							channel.send("§3           -§bkernel§3: §b" + PenaltyKernel.getKernelVersion());
							channel.send("§3           -§bshell§3: §b" + PenaltyShell.getShellVersion());
							channel.send("§3           -§bdatabases§3: §b" + PenaltyDatabase.getDatabaseVersion());
							channel.send("§3           -§bcommands§3: §b" + getExecutorVersion());
							channel.send("§3Last edited: 2014. jun. 10. - 17:05 GMT+1");
							channel.send("§3--------------------------------------------");
							channel.send("§3Penalties loaded: §b" + _shell.getDatabase().getPenalties().size());
							channel.send("§3Players loaded: §b" + _shell.getDatabase().getLoadedPlayers().size() + " §3(currently)");
							channel.send("§3--------------------------------------------");
							channel.free();
						}else{
							final String arg1 = args[1].toLowerCase();
							if(arg1.equals("playerdata") || arg1.equals("pds") || arg1.equals("players")){
								sender.sendMessage("§3-- §bPlayers Loaded §3--------------------------");
								for(final PenaltyPlayer pp : _shell.getDatabase().getLoadedPlayers()){
									sender.sendMessage("  §3-§b" + pp.getName() + " §3(" + pp.getNodes().size() + " tags)");
								}
								sender.sendMessage("§3--------------------------------------------");
							}else{
								sender.sendMessage("§3No penalty core command like that.");
							}
						}
						
					}else{
						
						sender.sendMessage("§7No penalty command like that.");
						
					}
				}else{
					// Bare /penalty shows a menu whose Use and Op sections appear only for senders
					// holding those permissions.
					Messager channel = Messager.newEmpty("[Penalty] [Main]");
					channel.target = sender;
					channel.send("§8==== §7Penalty §8=========");
					channel.send("§7Developer: §f/penalty dev");
					if(sender.hasPermission("Penalty.Use")){
						channel.send("§7Penalties: §f/penalties");
						channel.send("§7Use: §f/punish <player> <type>");
					}
					channel.send("§8Help: /penalty help");
					if(sender.hasPermission("Penalty.Op")){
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
			}else if(cmd.getLabel().toLowerCase().equals("punish")){
				// Unlike /penalty, this branch returns false without Penalty.Use; with it, true is
				// returned even when the punishment is refused.
				if(sender.hasPermission("Penalty.Use")){
					if(args.length == 2){
						// Bukkit.getPlayer resolves only online players, so offline targets get
						// the not-online message.
						final Player p = Bukkit.getPlayer(args[0]);
						if(p != null){
							
							final Penalty pen = _shell.getDatabase().getPenalty(args[1]);
							if(pen != null){
								// The record is looked up by UUID, while the cooldown below is
								// keyed by its name.
								final PenaltyPlayer pp = _shell.getDatabase().getPlayerData(p.getUniqueId());
								if(pp != null){
									long delay;
									// A nonzero delay is the remaining cooldown in seconds. The
									// timestamp is stored only when pen.punish reports success, so
									// a failed attempt starts no cooldown; with save_onpunish set,
									// player data is saved right after and a false result is
									// reported to the caller.
									if((delay = getDelay(pp.getName())) == 0){
										if(pen.punish(pp, sender)){
											delays.put(pp.getName(), System.currentTimeMillis());
											if(_shell.getConfig().save_onpunish){
												if(!_shell.getDatabase().savePlayers()){
													sender.sendMessage("[§bdebug§r] §csave after punishment failed!");
												}
											}
										}else{
											Messager.sendEmpty(sender, "Punishment failed.", "[§cPenalty§r] [§cError§r]");
										}
									}else{
										sender.sendMessage("§7Wait " + delay + " seconds before punish that player again.");
									}
								}else{
									sender.sendMessage("§4Error: PenaltyPlayer has not been created");
								}
							}else{
								sender.sendMessage("§7No penalty found on this name.");
							}
							
						}else{
							sender.sendMessage("§7Player is not online.");
						}
					}else{
						sender.sendMessage("§7Use: /" + label + " <player> <type>");
					}
					return true;
				}else{
					return false;
				}
			}else if(cmd.getLabel().equalsIgnoreCase("penalties")){
				if(sender.hasPermission("Penalty.Use")){
					
					final String tagNode = "[Penalties]";
					Messager.sendEmpty(sender, "§8==== §7Penalties §8=========", tagNode);
					for(final String name : _shell.getDatabase().getPenaltyNames()){
						Messager.sendEmpty(sender, "§7  -" + name, tagNode);
					}
					Messager.sendEmpty(sender, "§8==========================", tagNode);
					
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	/**
	 * Returns the seconds left before name may be punished again, or 0. Elapsed time is truncated
	 * to whole seconds: with a delay time of 30 and a punishment 12.5 seconds ago, sec is 12 and
	 * 18 is returned. When sec reaches the delay time the entry is removed, so the map holds only
	 * players still cooling down or not checked since.
	 */
	private long getDelay(String name){
		if(delays.containsKey(name)){
			long sec = (System.currentTimeMillis() - delays.get(name)) / 1000;
			if(sec < _shell.getConfig().getDelayTime()){
				return _shell.getConfig().getDelayTime() - sec;
			}else{
				delays.remove(name);
				return 0;
			}
		}else{
			return 0;
		}
	}
	/**
	 * Returns "0.8.1", shown in the core version list.
	 */
	private static final String getExecutorVersion(){
		String ver = "0.8";
		return ver + ".1";
	}
	
	
	/**
	 * Built per handler instance at construction; its keys are lowercase, matching the lowercased
	 * lookup in getHelpPage.
	 */
	private HashMap<String, String[]> helpPages = setupHelp();

	/**
	 * Returns the stored array for the lowercased name, or null when no page has that key, which
	 * onCommand reports as not found.
	 */
	protected String[] getHelpPage(String name){
		if(helpPages.containsKey(name.toLowerCase())){
			return helpPages.get(name.toLowerCase());
		}else{
			return null;
		}
	}
	/**
	 * Registers seven pages: use, setup, levels, flags, interval, formula and keywords. The help
	 * index lists all but interval, which is reached from the levels page.
	 */
	private static HashMap<String, String[]> setupHelp(){
		HashMap<String, String[]> pages = new HashMap<String, String[]>();
		String[] lines;
		lines = new String[]{
				"§7List penalty types: §f/penalties",
				"§7Use the penalty on a player:",
				"§f  /punish <player> <penalty>"
		};
		pages.put("use", lines);
		lines = new String[]{
				"§7You can setup the penalties in the 'penalties.yml' file.",
				"§7Structure of the penalties:",
				"§7penalty: §fits_name",
				"§7  level §f#§7:",
				"§7    *todo list of level*",
				"§8Levels: §7/penalty help levels"
		};
		pages.put("setup", lines);
		lines = new String[]{
				"§7Structure of a penalty todo level:",
				"§7  level §f#§7:",
				"§7    run: /§fcommand",
				"§7    playertext: §ftext that target can read",
				"§7    callertext: §ftext that caller can read",
				"§7    broadcast: §ftext send to §7(almost)*§f everybody",
				"§8*you can use [@no-target] or [@no-caller] flags in the text.",
				"§8  Broadcast flags: §7/penalty help flags",
				"§8  Fill of the # mark: §7/penalty help interval"
		};
		pages.put("levels", lines);
		lines = new String[]{
				"§7The simple 'Broadcast: §ftext§7' line will send the",
				"§7message to all players who are online on the server.",
				"§7But you can write [@] flags into the text, which will be",
				"§7removed from the shown text, but processed.",
				"§7[§f@no-target§7] / [§f@notarget§7] / [§f@nt§7]",
				"§7 \\denies the target from read the text.",
				"§7[§f@no-caller§7] / [§f@nocaller§7] / [§f@nc§7]",
				"§7 \\denies the caller from read the text.",
				"§7Example: 'broadcast: §f[@nt][@nc]Every1 can read this except target and caller§7'"
		};
		pages.put("flags", lines);
		lines = new String[]{
				"§7The number which follows the 'level: ' can be an interval too.",
				"§7The forms of the interval are the followings:",
				"§7 -§fnum§7:   level §f4§7:    -- lvl 4",
				"§7 -§ffrom§7:   level §f5..§7:    -- lvl 5,6,7..",
				"§7 -§funtil§7:   level §f..3§7:    -- lvl 1,2,3",
				"§7 -§fbetween§7:   level §f2..4§7:    -- lvl 2,3,4"
		};
		// Each key must be lowercase, since getHelpPage lowercases the requested name before the
		// lookup.
		pages.put("interval", lines);
		lines = new String[]{
				"§7Any line inside a penalty todo level can contain expressions.",
				"§7Any expression must in sign '{}'.",
				"§7It is combineable with keywords, for example:",
				"§7  run: /mute <target> {5 + <level> * 10}m"
		};
		pages.put("formula", lines);
		lines = new String[]{
				"§7Keywords will be replaced in the text before run it.",
				"§7You can use the following keywords:",
				"§f <target>§7 - the target's name",
				"§f <targetnick>§7 - the nick of the target",
				"§f <caller>§7 - who typed the command",
				"§f <level>§7 - the penalty level the target reached",
		};
		pages.put("keywords", lines);

		return pages;
	}
}
