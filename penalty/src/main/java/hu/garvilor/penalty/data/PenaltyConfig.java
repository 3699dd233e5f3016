/*
 * Holds the plugin settings, reads them from a tag-structured text file and writes them back as
 * text lines. load reads the file as UTF-8 lines and passes them to TagStructureHandler. It then
 * walks the top-level tags, updating its own fields and, for the logging node, the shared Logger
 * obtained from PenaltyShell. saveToLines rebuilds a config text from the current fields and the
 * logger's flags, and saveToFile writes that text using the configured file format. customCmds
 * groups command lists by position: index 0 for penalty, 1 for penalties and 2 for punish.
 */
package hu.garvilor.penalty.data;

import hu.garvilor.penalty.PenaltyKernel;
import hu.garvilor.penalty.PenaltyShell;
import hu.garvilor.penalty.handler.FileHandler;
import hu.garvilor.penalty.handler.Tag;
import hu.garvilor.penalty.handler.TagStructureHandler;
import hu.garvilor.penalty.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PenaltyConfig {

	public PenaltyConfig() {
		customCmds = new ArrayList<List<String>>();
	}
	
	protected boolean punishOffline = true;
	
	public final boolean canPunishOfflinePlayers() {
		return punishOffline;
	}
	
	protected String fileFormat = "UTF-8";
	
	public final String getFileFormat() {
		return fileFormat;
	}
	
	protected boolean debug = false;
	
	public final boolean isDebugMode() {
		return debug;
	}
	
	/**
	 * Autosave switches, all true by default and overwritten from the autosave node by load.
	 */
	public boolean save_onreload = true;
	public boolean save_onpunish = true;
	public boolean save_onstop = true;
	
	public int getDelayTime() {
		return delayTime;
	}
	
	public void setDelayTime(int sec) {
		delayTime = sec;
	}

	/**
	 * Default 10; the punish-delay tag replaces it, and an unparsable value keeps whatever was set
	 * before.
	 */
	protected int delayTime = 10;
	
	/**
	 * Outer index is fixed per node (0 penalty, 1 penalties, 2 punish), so a later slot is always
	 * created together with any missing earlier slots.
	 */
	protected List<List<String>> customCmds = new ArrayList<List<String>>();
	/**
	 * Log file name as written in the config, relative to the plugin folder; null means no file
	 * and is saved back as "-".
	 */
	private String outputFile;
	
	@SuppressWarnings("unchecked")
	public boolean load(File file) {
		ArrayList<String> lines = null;
		try {
			lines = FileHandler.readLinesFromFile(file, "UTF-8");
		} catch (IOException e) {
			return false;
		}
		
		if (lines != null) {
			List<Tag> tags = TagStructureHandler.loadTags(lines);
			for (Tag t : tags) {
				// Paranccsutasitok node:
				if (t.name.equalsIgnoreCase("commands")) {
					if (t.subTags != null) {
						for (Tag sub : t.subTags) {
							if (sub.subTags != null) {
								// penalty{ parancsok}:
								if (sub.name.equalsIgnoreCase("penalty")) {
									if (customCmds.size() < 1) {
										customCmds.add(new ArrayList<String>());
									}
									for (Tag entry : sub.subTags) {
										// A leading '+' is dropped, so "+kick x" and "kick x" are
										// stored the same way.
										if (entry.name.startsWith("+")) {
											customCmds.get(0).add(entry.name.substring(1));
										} else {
											customCmds.get(0).add(entry.name);
										}
									}
								}
								// penalties{ parancsok}:
								else if (sub.name.equalsIgnoreCase("penalties")) {
									// Fills up to slot 1 even if no penalty node came first; a
									// config with only punish ends with two empty lists before the
									// punish list.
									while (customCmds.size() < 2) {
										customCmds.add(new ArrayList<String>());
									}
									for (Tag entry : sub.subTags) {
										if (entry.name.startsWith("+")) {
											customCmds.get(1).add(entry.name.substring(1));
										} else {
											customCmds.get(1).add(entry.name);
										}
									}
								}
								// punish{ parancsok}:
								else if (sub.name.equalsIgnoreCase("punish")) {
									while (customCmds.size() < 3) {
										customCmds.add(new ArrayList<String>());
									}
									for (Tag entry : sub.subTags) {
										if (entry.name.startsWith("+")) {
											customCmds.get(2).add(entry.name.substring(1));
										} else {
											customCmds.get(2).add(entry.name);
										}
									}
								}	
							}
						}
					}
				}
				
				// punish-delay:
				else if (t.name.equalsIgnoreCase("punish-delay")) {
					try {
						// A missing value also makes parseInt throw NumberFormatException, so it
						// is logged and the old delay kept.
						delayTime = Integer.parseInt(t.value);
					} catch (NumberFormatException nfe) {
						PenaltyShell.getShell().getLogger().logError("§7[§4Config§7] §cWrong time value: \"" + t.value + "\"");
					}
				}
				
				// debug:
				else if (t.name.equalsIgnoreCase("debug") && t.value != null) {
					// Strict parsing: only "true" in any case gives true, so "yes" or "on" turn
					// debug off, unlike the logging entries that use parseFlexibleBoolean.
					debug = Boolean.parseBoolean(t.value);
				}
				
				// file-format:
				else if (t.name.equalsIgnoreCase("file-format") && t.value != null) {
					fileFormat = t.value;
				}
				
				// punish-offline:
				else if (t.name.equalsIgnoreCase("punish-offline") && t.value != null) {
					try {
						punishOffline = Boolean.parseBoolean(t.value);
					} catch (Exception e) {
					}
				}
				
				// autosave: node:
				else if (t.name.equalsIgnoreCase("autosave") && t.subTags != null) {
					for (Tag sub : t.subTags) {
						if (sub.value != null) {
							if (sub.name.equalsIgnoreCase("onreload")) {
								save_onreload = Boolean.parseBoolean(sub.value);
							} else if (sub.name.equalsIgnoreCase("onpunish")) {
								save_onpunish = Boolean.parseBoolean(sub.value);
							} else if (sub.name.equalsIgnoreCase("onstop")) {
								save_onstop = Boolean.parseBoolean(sub.value);
							}						
						}
					}
				}
				
				// logging: node:
				else if (t.name.equalsIgnoreCase("logging") && t.subTags != null) {
					for (Tag logTag : t.subTags) {
						if (logTag.value != null) {
							final Logger logger = PenaltyShell.getShell().getLogger();
	
							// Log file.
							if (logTag.name.equalsIgnoreCase("file")) {
								// '-' means no log file
								outputFile = logTag.value.trim();
								// "-" clears the stored name and skips setOutput, so the logger's
								// output is not touched.
								if(outputFile.equals("-")) {
									outputFile = null;
									continue;
								}								
								// The configured name is resolved against the absolute path of the
								// plugin folder.
								String local = PenaltyShell.getShell().getFolder().getAbsolutePath() + File.separator + outputFile;
								logger.setOutput(local);
								logger.debug("§3[§bConfig§3] §bDebug output file: \"" + outputFile + "\"");
								logger.debug("§3[§bConfig§3] §bDebug output file: \"" + logger.getOuputFile().getAbsolutePath() + "\"");
							}
							// Logging general messages.
							else if (logTag.name.equalsIgnoreCase("general")) {
								try {
									// parseFlexibleBoolean throws on unknown words; the error is
									// logged and the logger flag stays as it was.
									logger.setLogGeneral(parseFlexibleBoolean(logTag.value));
								}
								catch (IllegalArgumentException iae) {
									logger.logError("Invalid boolean value for 'logGeneral': '" + logTag.value + "'");
									iae.printStackTrace();
								}
							}
							// Log error messages.
							else if (logTag.name.equalsIgnoreCase("errors")) {
								try {
									logger.setLogErrors(parseFlexibleBoolean(logTag.value));
								}
								catch (IllegalArgumentException iae) {
									logger.logError("Invalid boolean value for 'logErrors': '" + logTag.value + "'");
									iae.printStackTrace();
								}
							}
							// Log debug messages.
							else if (logTag.name.equalsIgnoreCase("debug")) {
								try {
									logger.setLogDebug(parseFlexibleBoolean(logTag.value));
								}
								catch (IllegalArgumentException iae) {
									logger.logError("Invalid boolean value for 'logDebug': '" + logTag.value + "'");
									iae.printStackTrace();
								}
							}
						}
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Deprecated
	public final void registerCustomCommands(PenaltyKernel kernel) {
	}
	
	public final void saveToFile(File file) throws IOException {
		List<String> lines = saveToLines();
		// Writing happens only for a non-empty list, so an empty result leaves the file untouched.
		if (lines != null && lines.size() > 0) {
			// fileFormat is used as the charset name when writing, while load always reads UTF-8.
			FileHandler.saveToFile(lines, file, fileFormat);
		}
	}
	
	public List<String> saveToLines() {
		List<String> lines = new ArrayList<String>();
		// Command lists in customCmds are not written out; only these commented placeholder lines
		// are.
		lines.add("#commands:");
		lines.add("#  penalty: <coming>");
		lines.add("#  penalties: <coming>");
		lines.add("#  punish: <coming>");
		lines.add("");
		lines.add("punish-delay: " + delayTime);
		lines.add("debug: " + debug);
		lines.add("file-format: " + fileFormat);
		lines.add("#allow-edit: <dunno>");
		lines.add("punish-offline: " + punishOffline);
		lines.add("");
		lines.add("autosave:");
		lines.add(" #onReload: <coming>");
		lines.add(" onPunish: " + save_onpunish);
		lines.add(" onStop: " + save_onstop);
		lines.add("");
		lines.add("logging:");
        // Writes "-" for no file, the same marker load turns back into null.
        lines.add(" file: " + (outputFile != null ? outputFile : "-"));
        
        final Logger logger = PenaltyShell.getShell().getLogger();
        // Flags are written as on/off, which parseFlexibleBoolean reads back on the next load.
        lines.add(" general: " + (logger.logsGeneral() ? "on" : "off"));
        lines.add(" errors: " + (logger.logsErrors() ? "on" : "off"));
        lines.add(" debug: " + (logger.logsDebug() ? "on" : "off"));
		return lines;
	}

	/**
	 * Lowercases the input and matches the whole string, first against the true words and then
	 * against the false words. For example "YES" becomes "yes" and gives true, "-" gives false,
	 * and "maybe" throws IllegalArgumentException. A null string throws NullPointerException at
	 * toLowerCase.
	 */
	public static final boolean parseFlexibleBoolean(String string) {
		string = string.toLowerCase();
		if(string.matches("(ye(pp?|ah?|ss?)|sure|hai|ja|1|true|on|\\+|plus)")) {
			return true;
		}
		else if(string.matches("(no(pe|way)?|nein!?|iie|0|false|off|\\-|negative|minus)")) {
			return false;
		}
		else {
			throw new IllegalArgumentException("Not valid value for boolean: " + string);
		}
	}
}
