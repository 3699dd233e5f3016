/*
 * Handles the penalty, punish and penalties commands, checking a permission for each subcommand
 * and replying with plain messages or tagged Messager channels. onCommand first picks a branch by
 * the command label, then by a full regex match on args[0]. It hands work to helpers for help
 * pages, penalty and level display, saving, level setting, the core page and punishing. Edit
 * subcommands change the cached penalties in memory and then ask the shell to save them. Edit
 * actions that match nothing fall through to the use commands, and unknown ones under the p alias
 * are retried as punish. Shared state is the shell, a cooldown map keyed by target name that
 * getDelay reads and prunes, and help pages keyed by regex that are built when the executor is
 * created.
 */
package hu.garvilor.penalty;

import hu.garvilor.penalty.data.LevelInterval;
import hu.garvilor.penalty.data.Penalty;
import hu.garvilor.penalty.data.PenaltyLevel;
import hu.garvilor.penalty.data.PenaltyPlayer;
import hu.garvilor.penalty.handler.Messager;
import hu.garvilor.penalty.utils.PlayerID4;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public final class PenaltyExecutor implements CommandExecutor
{
	/**
	 * Shell that supplies the logger, the config, the penalty and player save routines and the
	 * reload used by the handlers below.
	 */
	private PenaltyShell _shell;
	
	// Delays
	protected HashMap<String, Long> delays = new HashMap<String, Long>();
	
	/**
	 * Keeps the given shell; the empty cooldown map and the help pages are built by field
	 * initializers when the object is created.
	 */
	public PenaltyExecutor( PenaltyShell shell ) {
		_shell = shell;
	}
	
	/*
	  Commands:
	   -penalty
	   -punish
	   -penalties
	 */
	@Override
	public boolean onCommand( CommandSender sender, Command cmd, String label, String[] args ) {
		// Every command handled here needs Penalty.Base; returning false hands the command back to
		// Bukkit, which then shows the command's usage text.
		if( !sender.hasPermission("Penalty.Base") )
			return false;
		
		// Label: penalty
		if( cmd.getLabel().equalsIgnoreCase("penalty") ) {
			// With arguments, args[0] picks the subcommand; website, developer and help are
			// checked before any edit or use permission, so any sender with Penalty.Base can reach
			// them.
			if( args.length > 0 ) { // Do stuff
				String action = args[0].toLowerCase();
				
				// The regex must match the whole word, so it accepts forms such as website, site,
				// page or bukkitpage, and also web or bukkit on their own.
				if( action.matches("(web|bukkit)?(site|page)?") ) {
					// /penalty website see the plugin website
					if( sender instanceof Player )
					{
						// Players get one coloured line; other senders, such as the console, get a
						// tagged channel message and the lookup is logged.
						sender.sendMessage("§7Website: §bhttp://dev.bukkit.org/bukkit-plugins/penalty/");
					}
					else
					{
						final Messager channel = Messager.newEmpty("[Penalty] [Website]");
						channel.target = sender;
						channel.send("§bhttp://dev.bukkit.org/bukkit-plugins/penalty/");
						
						_shell.getLogger().logGeneral("<" + senderName(sender) + "> gets plugin site");
						
						channel.free();
					}
					return true;
				}
				else if( action.matches("(dev(elopers?)?|creator|programmer)s?") ) {
					// /penalty dev see the developer informations
					final Messager channel = Messager.newEmpty("[Penalty] [About]");
					// Each Messager channel in this class is created with a tag, given its target
					// before the first send and freed after the last one.
					channel.target = sender;
					channel.send("§7Developer: §aAlex Sample");
					channel.send("§7BukkitDev: §fsampledev");
					channel.send("§7Bukkit: §fsampleuser");
					channel.send("§7E-mail: §fdeveloper@mail.example");
					channel.free();
					return true;
				}
				else if( action.equals("help") ) {
					// /penalty help
					showHelp(sender, args);
					return true;
				}
				else if( sender.hasPermission("Penalty.Set") && action.matches("set((penalty)?level)?") ) {
					// /penalty set
					setLevel(sender, args);
					return true;
				}
				else if( sender.hasPermission("Penalty.Edit") ) {
					// A sender without Penalty.Set who types set also lands here or below and is
					// treated like any other word. hit stays true only when one of the edit
					// actions below matches. Otherwise control falls through to the Penalty.Use
					// commands, so an editor can still reach them.
					boolean hit = true;
					
					/*
						Penalty editing:
						* New
						* Delete
						* AddLevel
						* RemoveLevel
						* AddLines
						* DeleteLines
					 */
					if( action.matches("(add|new|create|define)(penalty)?") ) {
						// /penalty add|new <name>	:	Create a new penalty
						// Must contain name after add
						if( args.length == 2 ) {
							// A penalty already cached under this name means the name is taken,
							// and nothing is created.
							Penalty p = Penalty.Cache.get(args[1]);
							
							if( p == null )
							{
								// The new penalty is appended to the cached list before logging
								// and saving, so a failed save is only reported and the penalty
								// stays in memory.
								p = new Penalty(args[1]);   // Create the penalty
								Penalty.Cache.getPenalties().add(p);
								
								_shell.getLogger().logGeneral("<" + senderName(sender) + "> created penalty: " + args[1], sender);
								try {
									_shell.savePenalties();	// Save as the old penalty list
								} catch (Exception e) {
									_shell.getLogger().logError("§4Error while save: §c" + e.getClass().getSimpleName(), sender);
								}
								sender.sendMessage("§2New penalty created: " + args[1]);
							}
							else
								sender.sendMessage("§7The penalty name is already taken.");
						}
						else { // args.length != 2
							// Any argument count other than exactly one name ends here, so a name
							// that contains spaces cannot be created.
							sender.sendMessage("§7Use: /" + label + " create <name>");
						}
					}
					else if( action.matches("(delete|remove)(penalty)?") ) {
						// If the penalty collection is empty, we can delete nothing
						if( Penalty.Cache.size() > 0 )
						{
							// /penalty delete|remove <name>	:	Delete a penalty
							// Check the args
							if( args.length == 2 )
							{
								// Deletion looks the penalty up by the given name and reports when
								// nothing matches.
								Penalty p = Penalty.Cache.get(args[1]);
								
								if( p != null )
								{
									// The penalty is removed from memory before the save; if
									// saving throws, the error goes to the log and the sender
									// still sees the removal message.
									Penalty.Cache.getPenalties().remove(p);   // Remove the penalty
									
									_shell.getLogger().logGeneral("<" + senderName(sender) + "> deleted penalty: " + args[1], sender);
									try {
										_shell.savePenalties();	// Save as the old penalty list
									} catch (Exception e) {
										_shell.getLogger().logError("§4Error while save: §c" + e.getClass().getSimpleName(), sender);
									}
									
									sender.sendMessage("§2Penalty removed: " + p.getName());
								}
								else
									sender.sendMessage("§7Penalty §f" + args[1] + "§7 not found.");
							}
							else { // args.length != 2
								sender.sendMessage("§7Use: /" + label + " " + action + " <name>");
							}
						}
						else {
							// The penalty collection's size is zero.
							// There are no penalties
							sender.sendMessage("§7There are no penalties yet.");
						}
					}
					else if( action.matches("(add|create|make|define)(new)?level") ) {
						// /penalty addlevel <penalty> <level#>		:	Adding a level to the specified penalty
						if( Penalty.Cache.size() > 0 )
						{
							// Needs exactly a penalty name and an interval text, for example
							// addlevel ban 2..4.
							if( args.length == 3 )
							{
								Penalty p = Penalty.Cache.get(args[1]);
								
								if( p != null )
								{
									// parseInterval returns null for text it cannot read, which
									// ends the command with a message instead of adding a level.
									LevelInterval interval = LevelInterval.parseInterval(args[2]);
									if( interval == null ) {
										sender.sendMessage("§7Invalid level interval: §f" + args[2]);
										return true;
									}
									
									// i counts levels from 1 so the hint matches /p info, which
									// subtracts one; a clash with the third level gives /p info
									// ban 3.
									int i = 0;
									for( PenaltyLevel level : p.getPenaltyLevels() )
									{
										i++;
										// A duplicate is decided by LevelInterval.equals, so the
										// same interval cannot be added twice to one penalty.
										if( interval.equals(level.getLevelInterval()) )
										{
											sender.sendMessage("§7Interval already exists.");
											sender.sendMessage("§7Check it: /p info " + p.getName() + " " + i);
											return true;
										}
									}

									// The new level goes to the end of the list, so its info
									// number is the old level count plus one.
									p.getPenaltyLevels()
											.add(new PenaltyLevel(interval));
									_shell.getLogger().logGeneral("<" + senderName(sender)
											+ "> added level '" + args[2] + "' to penalty: "
											+ p.getName());
									try
									{
										_shell.savePenalties();	// Save as the old penalty list
									} catch (Exception e) {
										_shell.getLogger().logError("§4Error while save: §c" + e.getClass().getSimpleName(), sender);
									}
									sender.sendMessage("§2Level '" + args[2] + "' added to penalty: " + p.getName());
								}
								else
									sender.sendMessage("§7Penalty §f" + args[1] + "§7 not found.");
							}
							else { // args.length != 3
								sender.sendMessage("§7Use: /" + label + " " + action + " <name> <interval>");
							}
						}
						else {
							// The penalty collection's size is zero.
							// There are no penalties
							sender.sendMessage("§7There are no penalties yet.");
						}
					}
					else if( action.matches("(remove|delete)level") ) {
						// /penalty removelevel <penalty> <level#>		:	Remove level #from the penalty
						if( Penalty.Cache.size() > 0 )
						{
							if( args.length == 3 )
							{
								Penalty p = Penalty.Cache.get(args[1]);
								
								if( p != null )
								{
									// The same interval parsing as addlevel; text it cannot read
									// stops the command before any level is touched.
									LevelInterval interval = LevelInterval.parseInterval(args[2]);
									if( interval == null ) {
										sender.sendMessage("§7Invalid level interval: §f" + args[2]);
										return true;
									}
									// Have to exact match
									int i = 0;
									// A level is removed only when its interval is equal to the
									// parsed one; i is the 0-based list position of the current
									// level and is used to remove by index.
									for( PenaltyLevel level : p.getPenaltyLevels() )
									{
										if( interval.equals(level.getLevelInterval()) )
										{
											// After the removal the method returns at once, so the
											// for-each loop never resumes over the changed list.
											p.getPenaltyLevels().remove(i--);
											_shell.getLogger().logGeneral("<" + senderName(sender)
													+ "> removed level '" + args[2] + "' of penalty: "
													+ p.getName());
											try
											{
												_shell.savePenalties();	// Save as the old penalty list
											} catch (Exception e) {
												_shell.getLogger().logError("§4Error while save: §c" + e.getClass().getSimpleName(), sender);
											}
											sender.sendMessage("§2The level §a" + args[2] + "§2 has been removed.");
											return true;
										}
										i++;
									}
									// Reached when no level's interval equals the parsed one, and
									// the list is left unchanged.
									sender.sendMessage("§7Penalty level §f" + args[2] + "§7 not found.");
								}
								else
									sender.sendMessage("§7Penalty §f" + args[1] + "§7 not found.");
							}
							else { // args.length != 3
								sender.sendMessage("§7Use: /" + label + " " + action + " <name> <interval>");
							}
						}
						else {
							// The penalty collection's size is zero.
							// There are no penalties
							sender.sendMessage("§7There are no penalties yet.");
						}
					}
					else if( action.matches("(add|create|write|make)(new)?line") ) {
						// /penalty addline <penalty> <level#>		:	Add a line to the specified level of the penalty
						if( Penalty.Cache.size() > 0 )
						{
							if( args.length == 3 )
							{
								Penalty p = Penalty.Cache.get(args[1]);
								
								if( p != null )
								{
									LevelInterval interval = LevelInterval.parseInterval(args[2]);
									// Have to exact match
									int i = 0;
									for( PenaltyLevel level : p.getPenaltyLevels() )
									{
										i++;
										if( interval.equals(level.getLevelInterval()) )
										{
											// TODO: Impl
											// TODO: Send msg to caller
											// TODO: Log
											// TODO: Save
											sender.sendMessage("§7Command is under delevopment yet.");
											return true;
										}
									}
									sender.sendMessage("§7Penalty level §f" + args[2] + "§7 not found.");
								}
								else
									sender.sendMessage("§7Penalty §f" + args[1] + "§7 not found.");
							}
							else { // args.length != 3
								sender.sendMessage("§7Use: /" + label + " " + action + " <name> <interval>");
							}
						}
						else {
							// The penalty collection's size is zero.
							// There are no penalties
							sender.sendMessage("§7There are no penalties yet.");
						}
					}
					else if( action.matches("(remove|delete)line") ) {
						// /penalty removeline <?>	: 	Remove a line from specified level of the penalty
						sender.sendMessage("§7Command is under development yet.");
					}
					else if( action.matches("insert(new)?line") ) {
						// /penalty insertline <?>	:	Add a line after the given line number
						sender.sendMessage("§7Command is under development yet.");
					}
					else {
						hit = false;
					}
					
					if( hit )
					{
						return true;
					}
				}
				
				if( sender.hasPermission("Penalty.Use") ) {
					// pinfo matches this regex as well as the penalty-info regex below, so it
					// shows player data; player needs its own equals because the regex requires an
					// i.
					if( action.equals("player") || action.matches("p(layer)?i(nfo(rmations?)?)?") ) {
						// /penalty player <name> 	:	Checking the informations of the player
						if( args.length == 2 ) {
							// PlayerID4.get resolves the typed name; a null result here is
							// reported as a player with no record.
							PenaltyPlayer p = PenaltyPlayer.Cache.getData(PlayerID4.get(args[1]), false);
							
							if( p != null ) {
								_shell.getLogger().logGeneral("<" + senderName(sender) + "> gets info about player: " + p.getName());
								
								// Each node key is listed with its stored value; a record that has
								// no nodes is reported as innocent.
								Set<String> nodes = p.getNodes().keySet();
								if( nodes.size() > 0 )
								{
									sender.sendMessage("§7Player: §f" + p.getName());
									for( String node : nodes ) {
										sender.sendMessage("  §7-" + node + ": §f" + p.getNodes().get(node));
									}
								}
								else {
									sender.sendMessage("§7Player §f" + p.getName() + " §7is innocent.");
								}
							}
							else { // p == null
								sender.sendMessage("§7Player §f" + args[1] + "§7 not found.");
								sender.sendMessage("§7Probably the player is innocent and did no crime yet.");
							}
						}
						else { // args.length != 2
							sender.sendMessage("§7/penalty " + action + " <playername>");
						}
					}
					else if( action.matches("(p(enalty)?)?infos?") ) {
						// /penalty (p)info <penalty>		:	Check the informations of the penalty
						// Or check the informations of the level
						showPenaltyInfo(sender, args);
					}
					else if( sender.hasPermission("Penalty.Op") && action.equals("save") ) {
						// /penalty save ...
						save(sender, args);
					}
					else if( sender.hasPermission("Penalty.Op") && action.matches("(reload|rl)") ) {
						// /penalty reload		:	Reloads all of the penalty data and config
						// * Recaching
						_shell.loadAll(sender);
						// The sender is passed into loadAll, and this closing line is sent once it
						// returns.
						sender.sendMessage("§7Load process finished.");
					}
					else if( sender.hasPermission("Penalty.Op") && action.equals("core") ) {
						// /penalty core		;	Checks the plugin core's informations
						if( args.length == 1 ) {
							// A bare core shows the summary page; a second word picks either the
							// player list or the debug toggle.
							showCore(sender);
						}
						else {
							String subject = args[1].toLowerCase();
							// Matches playerdata, players, pd and pds.
							if( subject.matches("p(layer(data|s)|ds?)") )
							{
								// /p core pd/playerdata(s)
								if( PenaltyPlayer.Cache.size() > 0 )
								{
									sender.sendMessage("§3-- §bPlayers Loaded §3--------------------------");
									// Each row of the listing shows the cached player's name and
									// its node count.
									for( PenaltyPlayer pp : PenaltyPlayer.Cache.getCacheMirror() )
									{
										sender.sendMessage("  §3-§b" + pp.getName() + " §3(" + pp.getNodes().size() + " tags)");
									}
									sender.sendMessage("§3------------------------------------------");
								}
								else { // No players loaded
									sender.sendMessage("§3No players loaded currently.");
								}
							}
							else if( subject.matches("(listen|toggle)?debug(ging)?") )
							{
								// The console has a single debug flag that is flipped; other
								// senders are added to or removed from the logger's debug listener
								// collection.
								if( sender instanceof ConsoleCommandSender )
								{
									_shell.getLogger().setConsoleDebug(
											!_shell.getLogger().isConsoleListeningDebug());
									sender.sendMessage("[§bPenalty§r] Debug turned " +
											(_shell.getLogger().isConsoleListeningDebug() ? "§3on" : "§3off"));
								}
								else { // sender != ConsoleCommandSender
									if( !_shell.getLogger().getDebugListeners().contains(sender) )
									{
										_shell.getLogger().getDebugListeners().add(sender);
										sender.sendMessage("§8[§3Penalty§8] §3Debug turned on");
									}
									else
									{
										_shell.getLogger().getDebugListeners().remove(sender);
										sender.sendMessage("§8[§3Penalty§8] §3Debug turned off");
									}
								}
							}
							else {
								sender.sendMessage("§3No penalty core command like that.");
							}
						}
					}
					else if( action.equals("list") ) {
						if( sender.hasPermission("Penalty.Use") )
						{
							listPenalties(sender);
						}
						else {
							sender.sendMessage("§7You cannot check the list of penalties.");
							if( sender.isOp() ) {
								sender.sendMessage("§7Missing permission: §f§oPenalty.Use");
							}
						}
						return true;
					}
					else {
						// Cross-executor:
						if( label.equalsIgnoreCase("p") ) {
							// Unknown subcommands under the p alias are retried as /punish with
							// the same args. For example, /p somePlayer spam becomes a punish with
							// somePlayer and spam, and the punish command's label sends the retry
							// down the punish branch below.
							return onCommand(sender,
									((PenaltyKernel)Bukkit.getPluginManager().getPlugin("Penalty")).getCommand("punish"),
									label, args);
						}
						else
							sender.sendMessage("§7No penalty command like that.");
					}
				}
				else { // Do not has permission
					// Cross-exe:
					if( label.equalsIgnoreCase("p") ) {
						// Same retry for senders without Penalty.Use; punish then runs its own
						// permission check, logs the attempt and returns false.
						return onCommand(sender,
								((PenaltyKernel)Bukkit.getPluginManager().getPlugin("Penalty")).getCommand("punish"),
								label, args);
					}
					else {
						sender.sendMessage("§7No penalty command found like that.");
					}
				}
			}
			else { // args.length == 0
				/*
					Help: -
					/p
						Punishment:
						/punish
						/penalties
						
						Some informations:
						/penalty player <name>
						/penalty info <name>
					
						Administration:
						/penalty set <player> <penalty> <#of level>
						/penalty reload
						/penalty save <word>			<what>
				 */
				
				final Messager channel = Messager.newEmpty("[Penalty] [Main]");
				// The bare command lists only the entries that the sender's permissions allow.
				channel.target = sender;
				channel.send("§8==== §7Penalty §8=========");
				if( sender.hasPermission("Penalty.Use") )
				{
					channel.send("§7Use: §f/punish");
					channel.send("§7Penalties: §f/penalties");
					channel.send("§7PlayerInfo: §f/penalty player");
					channel.send("§7PenaltyInfo: §f/penalty info");
				}
				if( sender.hasPermission("Penalty.Set") ) {
					channel.send("§7SetLevel: §f/penalty set");
				}
				channel.send("§8Help: /penalty help");
				if( sender.hasPermission("Penalty.Op") ) {
					channel.send("§8--------------------------");
					channel.send("§7Reload: §f/penalty reload");
					channel.send("§7Save: §f/penalty save");
					channel.send("§8--------------------------");
					channel.send("§3Core: §b/penalty core");
				}
				channel.send("§8==========================");
				channel.free();
			}
			
			// Every path of the penalty command that did not return earlier reports the command as
			// handled.
			return true;
		}
		else
		{
			// Commands other than penalty are told apart by their registered label.
			if( cmd.getLabel().toLowerCase().equals("punish") )
			{ return punish(sender, label, args); }
			else if( cmd.getLabel().equalsIgnoreCase("penalties") ) {
				listPenalties(sender);
				return true;
			}
		}
		
		// Only unhandled commands return false.
		return false;
	}
	
	/**
	 * args[1] names what to save; the player save is reached through the static shell getter
	 * rather than the field.
	 */
	private void save( CommandSender sender, String[] args ) {
		// /penalty save ..
		if( args.length == 2 )
		{
			if( args[1].equalsIgnoreCase("all") ) {
				// /penalty save all
				try
				{
					_shell.saveAll(sender);
				} catch (IOException e) {
					// Only IOException is caught here. Console senders get a short line, while
					// other senders get the error through the logger, and the stack trace is
					// printed in both cases.
					if( sender instanceof ConsoleCommandSender )
						sender.sendMessage("§7[§cPenalty§r] [§cError§r] §cSave failed.");
					else {
						_shell.getLogger().logError("§4~Save failed.", sender);
						_shell.getLogger().logError("§4~Error: §c" + e.getClass().getSimpleName().replace("Exception", ""));
					}
					e.printStackTrace();
					return;
				}
				sender.sendMessage("§7[Penalty] §2Successfully saved.");
			}
			else if( args[1].equalsIgnoreCase("players") ) { // /penalty save players
				try
				{
					PenaltyShell.getShell().savePlayers();
				} catch (Exception e) {
					sender.sendMessage("§7[§4Penalty§7] §4Failed to save.");
					sender.sendMessage("§7[§4Penalty§7] §4Error: §c" + e.getClass().getSimpleName());
					e.printStackTrace();
					return;
				}
				sender.sendMessage("§7[Penalty] §2Successfully saved.");
			}
			else if( args[1].equalsIgnoreCase("config") ) {
				// TODO: Impl ConfigSave
				sender.sendMessage("§7Cannot save only config yet.");
			}
			else { // Unknown
				sender.sendMessage("§7Possible to save: §fall§7, §fplayers§7, §o§mconfig");
			}
		}
		else { // args != 2
			sender.sendMessage("§7Use: /penalty save <what>");
			sender.sendMessage("§7Possible to save: §fall§7, §fplayers§7, §o§mconfig");
		}
	}
	
	/**
	 * Showing the help page(s).
	 * 
	 * @param sender
	 * @param args
	 */
	public void showHelp( CommandSender sender, String[] args ) {
		// The channel is used only for the page index; a page that is found is sent straight to
		// the sender.
		final Messager channel = Messager.newEmpty("[Penalty] [Help]");
		channel.target = sender;
		
		if( args.length > 1 )
		{
			// Show page
			String page = args[1];
			// All words after help are joined with single spaces; for example, help set up gives
			// the name set up, which must then fully match one of the page regexes.
			for( int i = 2; i < args.length; i++ )
				page += " " + args[i];
			
			String[] lines;
			if( (lines = getHelpPage(page)) != null )
			{
				// The header uses only the first word, capitalised, so help LEVELS shows Levels.
				sender.sendMessage("§7==== Help: §f" + args[1].substring(0, 1).toUpperCase()
						+ args[1].substring(1, args[1].length()).toLowerCase() + " §7============");
				for( String line : lines )
					sender.sendMessage(line);
				sender.sendMessage("§7=========================");
			}
			else
				sender.sendMessage("§7No page found.");
		}
		else
		{
			// Show help list
			channel.send("§7==== §fPenalty Help §7=======================");
			channel.send("§7 -§f/penalty help use");
			channel.send("§7 -§f/penalty help setup");
			channel.send("§7 -§f/penalty help levels");
			channel.send("§7 -§f/penalty help flags");
			channel.send("§7 -§f/penalty help keywords");
			channel.send("§7 -§f/penalty help formula");
			channel.send("§8 -§7/penalty help dev");
			channel.send("§7=============================================");
		}
		
		channel.free();
	}
	
	protected void showPenaltyInfo( CommandSender sender, String[] args ) {
		// Two args show the penalty summary; three show one level by its 1-based number.
		if( args.length == 2 || args.length == 3 )
		{
			Penalty p = Penalty.Cache.get(args[1]);
			if( p != null )
			{
				if( args.length == 2 ) {
					// Show penalty
					showPenaltyInfo(sender, p);
				}
				else {
					int index;
					try
					{
						index = Integer.parseInt(args[2]);
					} catch (NumberFormatException nfe) {
						sender.sendMessage("§7Invalid index number: " + args[2]);
						return;
					}
					
					// Turns the typed 1-based number into a list index, so 1 becomes 0; the range
					// is checked in showPenaltyLevel.
					index--;
					// Show penalty level
					showPenaltyLevel(sender, p, index);
				}
			}
			else { // p == null
				sender.sendMessage("§7Penalty type not found.");
			}
		}
		else { // args.length != 2 && != 3
			sender.sendMessage("§7Use: /penalty info <penalty> [level]");
		}
	}
	
	/**
	 * Levels are numbered from 1 in list order, the same numbers that the info command and the
	 * addlevel hint use.
	 */
	public void showPenaltyInfo( CommandSender target, Penalty p ) {
		_shell.getLogger().logGeneral("<" + senderName(target) + "> checked penalty info for: " + p.getName());
		
		target.sendMessage("§8---------------------");
		target.sendMessage("§7Name: §f" + p.getName());
		
		if( p.getPenaltyLevels().size() > 0 ) {
			target.sendMessage("§7Levels:");
			int index = 1;
			for( PenaltyLevel level : p.getPenaltyLevels() )
			{
				target.sendMessage("§7 #" + index++ + " level " + level.getLevelInterval());
			}
		}
		else {
			target.sendMessage("§7The penalty is empty.");
		}
		
		target.sendMessage("§8---------------------");
	}
	
	public void showPenaltyLevel( CommandSender sender, Penalty p, int level ) {
		int size = p.getPenaltyLevels().size();
		
		// level is a 0-based index and the message adds one back; with 3 levels and input 5, the
		// sender sees index 5 and the range 1 to 3.
		if( level < 0 || level > size - 1 ) { // Out of bounds
			sender.sendMessage("§7Invalid index: " + (level + 1));
			
			if( size > 1 )
			{
				sender.sendMessage("§7Must be between 1 and " + size);
			}
			else if( size == 1 )
			{
				sender.sendMessage("§7The index can be only 1 now.");
			}
			else if( size == 0 )
			{
				sender.sendMessage("§7This penalty is empty!");
			}
			return;
		}
		
		_shell.getLogger().logGeneral("<" + senderName(sender) + "> checked penalty level: " + p.getName() + " : #" + (level + 1));
		PenaltyLevel plevel = p.getPenaltyLevels().get(level);
		
		sender.sendMessage("§8---------------------");
		sender.sendMessage("§7Levels: " + plevel.getLevelInterval());
		
		int index = 1;
		sender.sendMessage("§7Commands:");
		// The command list and each optional line group are numbered from 1 separately.
		for( int i = 0; i < plevel.getCommands().size(); i++ ) {
			sender.sendMessage("§7  #" + (index++) + ": " + plevel.getCommands().get(i));
		}
		
		if( plevel.hasPlayerLines() )
		{
			index = 1;
			sender.sendMessage("§7Player lines:");
			for( String line : plevel.getPlayerLines() )
			{
				sender.sendMessage("§7  #" + (index++) + ": " + line);
			}
		}
		if( plevel.hasCallerLines() )
		{
			index = 1;
			sender.sendMessage("§7Caller lines:");
			for( String line : plevel.getCallerLines() )
			{
				sender.sendMessage("§7  #" + (index++) + ": " + line);
			}
		}
		if( plevel.hasBroadcastLines() )
		{
			index = 1;
			sender.sendMessage("§7Broadcast lines:");
			for( String line : plevel.getBroadcastLines() )
			{
				sender.sendMessage("§7  #" + (index++) + ": " + line);
			}
		}
		
		sender.sendMessage("§8---------------------");
	}
	
	public void listPenalties( CommandSender sender ) {
		
		
		// Without Penalty.Use nothing is sent, so /penalties shows nothing to such senders.
		if( sender.hasPermission("Penalty.Use") )
		{
			String tagNode = "[Penalties]";
			Messager.sendEmpty(sender, "§8==== §7Penalties §8=========", tagNode);
			
			for( String name : Penalty.Cache.getPenaltyNames() )
			{
				Messager.sendEmpty(sender, "§7  -" + name, tagNode);
			}
			Messager.sendEmpty(sender, "§8==========================", tagNode);
		}
		
		
	}
	
	/**
	 * Requires exactly a player name and a penalty name, and the player must be online, since
	 * Bukkit.getPlayer is used.
	 */
	public boolean punish( CommandSender sender, String label, String[] args ) {
		if( !sender.hasPermission("Penalty.Use") )
		{
			// The log names the first argument when there is one; returning false lets Bukkit show
			// the usage text.
			_shell.getLogger().logGeneral("<" + senderName(sender) + "> tried to punish " + ( args != null && args.length > 0 ? "@" + args[0] : "#null") + " but has no rights");
			return false;
		}
		if( args.length == 2 ) // Actual player
		{
			Player p = Bukkit.getPlayer(args[0]); // Returns null if fails
			
			if( p != null )
			{
				Penalty pen = Penalty.Cache.get(args[1]);
				if( pen != null )
				{
					// The cooldown is looked up by the loaded record's name, so it applies to the
					// target no matter which sender punishes.
					PenaltyPlayer pp = PenaltyPlayer.Cache.getData(PlayerID4.get(p), true); // Load p
					if( pp != null )
					{
						long delay;
						// A zero delay means no cooldown is running; getDelay clears entries that
						// have expired.
						if( (delay = getDelay(pp.getName())) == 0 )
						{
							if( pen.punish(pp, sender) )
							{
								_shell.getLogger().logGeneral("<" + senderName(sender) + "> punished '" + pp.getName() + "' with '" + pen.getName()
										+ "' level " + pen.getLevel(pp));
								// The cooldown starts only after a successful punish and is stored
								// as the current time in milliseconds under the target's name.
								delays.put(pp.getName(), System.currentTimeMillis());
								// With save_onpunish set, players are saved after each punish; an
								// IOException is logged and does not undo the punishment.
								if( _shell.getConfig().save_onpunish ) {
									try
									{
										_shell.savePlayers();
									} catch (IOException ioe)
									{
										_shell.getLogger().logError("§4~Save after punishment failed!");
										_shell.getLogger().logError("§4~Error: §c" + ioe.getClass().getSimpleName());
									}
								}
							}
							else {
								Messager.sendEmpty(sender, "Punishment failed.", "[§cPenalty§r] [§cError§r]");
								_shell.getLogger().logGeneral("<" + senderName(sender) + "> failed to punish '" + pp.getName() + "' with '" + pen.getName()
										+ "' level " + (pen.getLevel(pp) + 1));
							}
						}
						else
						{
							// delay holds the remaining whole seconds as computed by getDelay.
							sender.sendMessage("§7Wait " + delay + " seconds before punish that player again.");
							_shell.getLogger().logGeneral("<" + senderName(sender) + "> must wait before punish '" + pp.getName() + "' with '" + pen.getName()
										+ "' level " + (pen.getLevel(pp) + 1));
						}
					}
					else { // pp == null
						_shell.getLogger().logError("PenaltyPlayer has not been created: " + p.getName(), sender);
					}
				}
				else {
					sender.sendMessage("§7No penalty found on this name.");
					_shell.getLogger().logGeneral("<" + senderName(sender) + "> used invalid penalty name: " + args[1]);
				}
			}
			else
				sender.sendMessage("§7Player is not online.");
		}
		else {
			sender.sendMessage("§7Use: /" + label + " <player> <type>");
		}
		return true;
	}
	
	public void showCore( CommandSender sender ) {
		_shell.getLogger().logGeneral("<" + senderName(sender) + "> opened the core page");
		
		final Messager channel = Messager.newEmpty("[Penalty] [§3Core§r]");
		channel.target = sender;
		
		channel.send("§3==== §bPenalty Core §3=======================");
		channel.send("§3Version: -§bplugin§3: §b"+PenaltyKernel.getPluginVersion());
		channel.send("§3           -§bkernel§3: §b"+PenaltyKernel.getKernelVersion());
		channel.send("§3           -§bshell§3: §b"+PenaltyShell.getShellVersion());
		channel.send("§3           -§bdatabases§3: §b1.01 §3cache");
		channel.send("§3           -§bcommands§3: §b"+getExecutorVersion());
		channel.send("§3Last edited: 2015. jan. 14. - 01:34 GMT+1");
		channel.send("§3--------------------------------------------");
		// The unload runs before the counts are read, so Players loaded shows the cache size after
		// unneeded data is dropped.
		PenaltyPlayer.Cache.unloadUnnecesarryData();
		channel.send("§3Penalties loaded: §b"+Penalty.Cache.size());
		channel.send("§3Players loaded: §b"+PenaltyPlayer.Cache.size());
		channel.send("§3PID Count: §b"+PlayerID4.Cache.getInstanceCount()+"§3 (v:"+PlayerID4.getClassVersion() + ")");
		channel.send("§3Debug channel: /p core debug");
		channel.send("§3--------------------------------------------");
		
		channel.free();
	}
	
	@Deprecated
	public void addLine( CommandSender sender, String[] args ) {
		if( args.length >= 3 ) {
			Penalty p = Penalty.Cache.get(args[1]);
			if( p != null )
			{
				sender.sendMessage("§7Penalty found: §f" + args[1]);
				sender.sendMessage("§7Under development.");
			}
			else { // p == null
				sender.sendMessage("§7Penalty not found: §f" + args[1]);
			}
		}
		else if( args.length == 0 ) {
			sender.sendMessage("§7");
		}
		else {
			sender.sendMessage("§7Usage: /penalty addline <penalty> <line>");
		}
	}
	
	/**
	 * Needs Penalty.Set and exactly a player, a penalty and a level; the branch in onCommand
	 * already checked the same permission.
	 */
	public void setLevel( CommandSender sender, String[] args ) {
		if( sender.hasPermission("Penalty.Set") )
		{
			if( args.length == 4 )
			{
				// The player record is looked up through PenaltyPlayer.getPlayer with true, unlike
				// the false used by the player info command.
				PenaltyPlayer pp = PenaltyPlayer.getPlayer(PlayerID4.get(args[1]), true); // Load the player
				if( pp != null )
				{
					Penalty pen = Penalty.Cache.get(args[2]);
					if( pen != null )
					{
						try
						{
							// Parsing comes before setLevel, so text that is not a number leaves
							// the level unchanged.
							int level = Integer.parseInt(args[3]);
							
							pen.setLevel(pp, level);
							// A level of 0 or below reads as cleared, with the plural Levels; a
							// positive level reads as set to that number.
							sender.sendMessage("§2Level" + (level > 0 ? "" : "s") + " for §f" + pp.getName()
									+ "§2 of §f" + pen.getName() + "§2 "
									+ (level > 0 ? "set to §f" + level + "§2." : "cleared.")
							);
							_shell.getLogger().logGeneral("<" + senderName(sender) + "> set penalty level for " + pp.getName()
									+ " to " + level + " of " + pen.getName());
							
							// Checked after the change, so it reports the player's state with the
							// new level in place.
							if( pp.isInnocent() )
							{
								sender.sendMessage("§2" + pp.getName() + "§2 is now innocent.");
							}
						} catch (NumberFormatException nfe) {
							sender.sendMessage("§7Value '§f" + args[3] + "§7' for level is invalid.");
						}
					}
					else // pen == null
					{
						sender.sendMessage("§7Penalty §f" + args[2] + " §7not found.");
					}
				}
				else // pp == null
				{
					sender.sendMessage("§4Some error may occured. No penalty player data found.");
				}
			}
			else {
				sender.sendMessage("§7Use: /penalty set <player> <penalty> <level>");
			}
		}
	}
	
	/**
	 * Returns with the length of cooldown up
	 * 
	 * @param name
	 * @return remaining seconds, or 0 if there is none
	 */
	private long getDelay( String name ) {
		// A name with no entry has no running cooldown.
		if( delays.containsKey(name) )
		{
			// Elapsed time in whole seconds, truncated; with a delay time of 60 and 45.9 s elapsed
			// this gives 45, so 15 is returned.
			long sec = ( System.currentTimeMillis() - delays.get(name) ) / 1000;
			if( sec < _shell.getConfig().getDelayTime() )
			{
				return _shell.getConfig().getDelayTime() - sec;
			}
			else {
				// Expired entries are removed only when they are read here, so the map shrinks
				// only when that name is checked again.
				delays.remove(name);
				return 0;
			}
		}
		else { // !delays.containsKey(name)
			return 0;
		}
	}
	
	/**
	 * Returns with the version of this executor.
	 */
	private static final String getExecutorVersion() {
		return "0.8.3";
	}
	
	/**
	 * Built once per executor; each key is a regex that is matched against the lowercased page
	 * name.
	 */
	private HashMap<String, String[]> helpPages = setupHelp();
	
	protected String[] getHelpPage( String name ) {
		name = name.toLowerCase();
		
		// HashMap order is unspecified; the first key whose regex fully matches the name decides
		// which page is returned.
		for( String currentPage : helpPages.keySet() )
		{
			if( name.matches(currentPage) )
			{
				return helpPages.get(currentPage);
			}
		}
		
		return null;
	}
	
	/**
	 * Each key is a regex for the full page name; for example, setup, set_up and settingup all
	 * reach the setup page.
	 */
	private static HashMap<String, String[]> setupHelp() {
		HashMap<String, String[]> pages = new HashMap<String, String[]>();
		
		// Name/regex
		pages.put("dev(elopers?)?", new String[]
				{
					"§7Developer: §aAlex Sample",
					"§7BukkitDev: §fsampledev",
					"§7Bukkit: §fsampleuser",
					"§7E-mail: §fdeveloper@mail.example"
				});
		
		pages.put("us(e|age)", new String[]
				{
					"§7List penalty types: §f/penalties",
					"§7Use the penalty on a player:",
					"§f  /punish <player> <penalty>"
				});
		
		pages.put("set(ting)?_?up", new String[]
				{
					"§7You can setup the penalties in the 'penalties.yml' file.",
					"§7Structure of the penalties:",
					"§7penalty: §ffits_name",
					"§7  level §f#§7:",
					"§7    *todo list of level*",
					"§8Levels: §7/penalty help levels"
				});
		
		// The levels page points to the interval page, which the intervals? key serves.
		pages.put("(level|stage)s?", new String[]
				{
					"§7Structure of a penalty todo level:",
					"§7  level §f#§7:",
					"§7    run: /§fcommand",
					"§7    playertext: §ftext that target can read",
					"§7    callertext: §ftext that caller can read",
					"§7    broadcast: §ftext send to §7(almost)*§f everybody",
					"§8*you can use [@no-target] or [@no-caller] flags in the text.",
					"§8  Broadcast flags: §7/penalty help flags",
					"§8  Fill of the # mark: §7/penalty help interval"
				});
		
		pages.put("(flag|annotation)s?", new String[]
				{
					"§7The simple 'Broadcast: §ftext§7' line will send the",
					"§7message to all players who are online on the server.",
					"§7But you can write [@] flags into the text, which will be",
					"§7removed from the shown text, but processed.",
					"§7[§f@no-target§7] / [§f@notarget§7] / [§f@nt§7]",
					"§7 \\denies the target from read the text.",
					"§7[§f@no-caller§7] / [§f@nocaller§7] / [§f@nc§7]",
					"§7 \\denies the caller from read the text.",
					"§7Example: 'broadcast: §f[@nt][@nc]Every1 can read this except target and caller§7'",
				});
		
		// Lists the four interval forms that a level number may take: a single number, an open
		// start, an open end and a closed range.
		pages.put("intervals?", new String[]
				{
					"§7The number which follows the 'level: ' can be an interval too.",
					"§7The forms of the interval are the followings:",
					"§7 -§fnum§7:   level §f4§7:    -- lvl 4",
					"§7 -§ffrom§7:   level §f5..§7:    -- lvl 5,6,7..",
					"§7 -§funtil§7:   level §f..3§7:    -- lvl 1,2,3",
					"§7 -§fbetween§7:   level §f2..4§7:    -- lvl 2,3,4"
				});
		
		pages.put("(formulas?|math)", new String[]
				{
					"§7Any line inside a penalty todo level can contain expressions.",
					"§7Any expression must in sign '{}'.",
					"§7It is combineable with keywords, for example:",
					"§7  run: /mute <target> {5 + <level> * 10}m",
				});
		
		pages.put("(keyword|variable)s?", new String[]
				{
					"§7Keywords will be replaced in the text before run it.",
					"§7You can use the following keywords:",
					"§f <target>§7 - the target's name",
					"§f <targetnick>§7 - the nick of the target",
					"§f <caller>§7 - who typed the command",
					"§f <level>§7 - the penalty level the target reached"
				});
		
		return pages;
	}



	public String senderName(CommandSender sender)
	{
		// Players count as OfflinePlayer and are logged by name; the console is logged as console,
		// and any other sender by its toString text.
		return sender instanceof OfflinePlayer ?
				((OfflinePlayer)sender).getName() :
						sender instanceof ConsoleCommandSender ? "console" :
								sender.toString();
	}
	
	


}
