package hu.garvilor.penalty.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Utility class - can be used to create and manage a logger for the used plugin.
 */
public class Logger
{
	private String plugin;
	public String getPluginName()
	{
		return this.plugin;
	}
	public void setPluginName(String name)
	{
		this.plugin = name;
	}
	public Logger(String pluginName)
	{
		this.plugin = pluginName;
	}
	
	/* Channel loggers */
	/**
	 * Logs a general informative text to the console.
	 * @param msg
	 */
	public void logGeneral(String msg)
	{
		Bukkit.getConsoleSender().sendMessage("[" + this.plugin + "] " + msg);
		// Debug listeners get every general message, with its own grey colouring.
		for(CommandSender sender : this.debugListeners)
		{
			sender.sendMessage("§8[§7" + this.plugin + "§8]§7 " + msg);
		}
		if(this.loggingSettings[0])
			this.logIntoFile("INFO", msg);
	}
	/**
	 * Just like logGeneral, additionally, see if the stranger wishes to print this out.
	 * <br>Stranger is an optional {@link org.bukkit.command.CommandSender} that may not be allowed to debug - but this way, it can. (which is useful when it comes to giving feedback)
	 * @param msg
	 * @param stranger
	 */
	public void logGeneral(String msg, CommandSender stranger)
	{
		this.logGeneral(msg);
		// Skips senders who already got the message as listeners, and the console, which
		// logGeneral already printed to, so nobody gets it twice.
		if(stranger != null && !this.debugListeners.contains(stranger) && stranger != Bukkit.getConsoleSender())
		{
			stranger.sendMessage("§7[" + this.plugin + "] " + msg);
		}
	}
	
	/**
	 * Logs an error message to the console.
	 * @param errorMsg
	 */
	public void logError(String errorMsg)
	{
		// replaceAll takes a regex; "§4~" has no special characters, so it matches literally.
		Bukkit.getConsoleSender().sendMessage("[§4" + this.plugin + "§r] §c" + errorMsg.replaceAll("§4~", "§c"));
		for(CommandSender sender : this.debugListeners)
		{
			sender.sendMessage("§8[§4" + this.plugin + "§8]§c " + errorMsg.replaceAll("§4~", "§4"));
		}
		if(this.loggingSettings[1])
			this.logIntoFile("WARN", errorMsg);
	}
	/**
	 * Just like logError, additionally, see if the stranger wishes to print this out.
	 * <br>Stranger is an optional {@link org.bukkit.command.CommandSender} that may not be allowed to debug - but this way, it can. (which is useful when it comes to giving feedback)
	 * @param errorMsg
	 * @param stranger
	 */
	public void logError(String errorMsg, CommandSender stranger)
	{
		this.logError(errorMsg);
		if(stranger != null && !this.debugListeners.contains(stranger) && stranger != Bukkit.getConsoleSender())
		{
			stranger.sendMessage("§8[§4" + this.plugin + "§8] " + errorMsg.replace("§4~", "§4"));
		}
	}
	
	/**
	 * Logs a debug message to the console and to the attached listener CommandSenders.
	 * @param debugMsg
	 */
	public void debug(String debugMsg)
	{
		// Listeners and the file still get debug output when console debug is off.
		if(this.consoleDebug)
		{
			Bukkit.getConsoleSender().sendMessage("[§3" + this.plugin + "§r] §3" + debugMsg.replaceAll("§3~", "§b"));
		}
		for(CommandSender sender : this.debugListeners)
		{
			sender.sendMessage("§8[§b" + this.plugin + "§8]§7 " + debugMsg);
		}
		if(this.loggingSettings[2])
			this.logIntoFile("TEST", debugMsg);
	}
	/**
	 * Fetches the debuggers the plugin uses.
	 * @return List[{@link CommandSender}]
	 */
	public ArrayList<CommandSender> getDebugListeners()
	{
		return this.debugListeners;
	}
	
	/* Settings */
		/* debugs */
	private ArrayList<CommandSender> debugListeners = new ArrayList<CommandSender>();
	private boolean consoleDebug = false;
	/**
	 * Checks if the console is listening for this plugin's debugs.
	 * <br>default : FALSE
	 * @return BOOLEAN
	 * <br>	- TRUE if attaches to the console
	 * <br>	- FALSE if the debugs aren't printed into the console.
	 */
	public boolean isConsoleListeningDebug()
	{
		return this.consoleDebug;
	}
	/**
	 * Sets if the console may listen to this plugin's debugs.
	 * @param listens
	 */
	public void setConsoleDebug(boolean listens)
	{
		this.consoleDebug = listens;
	}
		/* debugs ^ */
		
		/* logging */
	private boolean[] loggingSettings = {true, true, false}; // 1 - General; 2 - Error; 3 - Debug;
	
	/**
	 * Logging is possible only if there is an output specified. (done through setOutput function)
	 * @param msg
	 * @return false if there is no output OR if there is an error writing into the file.
	 */
	public boolean logIntoFile(String prefix, String msg)
	{
		if(this.writer != null)
			try
			{
				this.writer.write(
						(	(prefix != null) ? ("[" + this.time() + " " + prefix + "]: ") : ""	)
						+
						msg.replaceAll("§[0-9a-frlmo]", "") + "\n");
				// Flushed after every entry, so lines reach the file even if the logger is never
				// closed.
				this.writer.flush();
				return true;
			}
			catch(IOException e)
			{
				return false;
			}
		else
		{
			return false;
		}
	}
	
	private File outputFile = null;
	
	
	private BufferedWriter writer = null;
	/**
	 * Initializes the file to be used as the output.
	 * <br>If the BufferedWriter is null, that means this output has not yet been initialized.
	 * @param encoding
	 * @return true - if there is an output attached to the Logger.
	 * @throws IOException
	 */
	protected boolean initializeOutput(Charset encoding) throws IOException
	{
		if(this.outputFile != null)
		{
			File folder = this.outputFile.getParentFile();
			// Missing parent folders are created first, because createNewFile fails without them.
			if(!this.outputFile.exists())
			{
				if(folder != null && !folder.exists())
				{
					folder.mkdirs();
				}
				this.outputFile.createNewFile();
			}
			else
			{
				this.outputFile.setWritable(true);
			}
			// Opens without append mode, so an existing log file is truncated when the output is
			// set.
			this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.outputFile), encoding));
			// Logs through debug, which the file may receive if debug file logging is on, and then
			// the writer already exists.
			this.debug("[Output] File changed: " + (folder != null ? folder.getName() + "\\" : "") + this.outputFile.getName());
			return true;
		}
		return false;
	}

	/**
	 * Closes file pointer, outputFile reference.
	 */
	protected void closeOutput()
	{
		this.outputFile = null;
		if(this.writer != null)
		{
			try {
				this.writer.close();
			} catch (IOException e) {}
			this.writer = null;
		}
	}
	
	/**
	 * Initializes a new file for logging's outputFile.
	 * @param path
	 * @return true if the output is ready to print in.
	 */
	public boolean setOutput(String path)
	{
		// Placeholders are filled from the current local time; month and day are not zero-padded,
		// e.g. March 5 gives "3" and "5".
		if(path.contains("<date>"))
		{
			path = path.replace("<date>",
                 new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()));
		}
		if(path.contains("<year>"))
		{
			path = path.replace("<year>",
                String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		}
		if(path.contains("<month>"))
		{
			path = path.replace("<month>",
                String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1));
		}
		if(path.contains("<day>"))
		{
			path = path.replace("<day>",
                String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
		}
		// Ensures a ".log" extension, so "logs/x" becomes "logs/x.log".
		if(!path.endsWith(".log"))
		{
			path += ".log";
		}
		return this.setOutput(new File(path));
	}
	
	/**
	 * Sets the output to be used.
	 * @param output
	 * @return true if the output is ready to print in.
	 */
	public boolean setOutput(File output)
	{
		this.closeOutput();
        this.outputFile = output;
        // test if the logger can open the file for writing
        try
        {
        	// Opening the file also checks that it can be written; on failure both references are
        	// cleared so logIntoFile turns into a no-op.
        	return this.initializeOutput(Charset.defaultCharset());
	    } catch(IOException ioe) {
	    	this.outputFile = null;
	    	this.writer = null;
	        return false;
	    }
	}
	/**
	 * Fetch the currently used output file.
	 * @return null if there is none used.
	 */
	public File getOuputFile()
	{
		return this.outputFile;
	}
	
	protected String time()
	{
		Date now = new Date(System.currentTimeMillis());
		String add = String.valueOf(now.getHours());
		// Pads single-digit values to two digits, e.g. 7:05:09 gives "07:05:09".
		String result = (add.length() == 2 ? add : "0" + add) + ":";
		add = String.valueOf(now.getMinutes());
		result += (add.length() == 2 ? add : "0" + add) + ":";
		add = String.valueOf(now.getSeconds());
		result += (add.length() == 2 ? add : "0" + add);
		return result;
	}
	
	public boolean logsGeneral()
	{
		return this.loggingSettings[0];
	}
	public boolean setLogGeneral(boolean state)
	{
		return this.loggingSettings[0] = state;
	}
	
	public boolean logsErrors()
	{
		return this.loggingSettings[1];
	}
	public boolean setLogErrors(boolean state)
	{
		return this.loggingSettings[1] = state;
	}
	
	public boolean logsDebug()
	{
		return this.loggingSettings[2];
	}
	public boolean setLogDebug(boolean state)
	{
		return this.loggingSettings[2] = state;
	}
		/* logging ^ */
	/* Settings ^ */
}
