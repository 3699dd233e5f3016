/*
 * Sends plain text to the server console or to a command sender, optionally prefixed with a tag.
 * In "empty" mode, the tag plus a space is prepended after a carriage return, and only for console
 * output; players get the bare text. Instances come from newEmpty, then have target assigned, and
 * route send(String) to that target; the static helpers do the same routing without an instance.
 */
package hu.garvilor.penalty.handler;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public class Messager {
	public Messager() {
		
	}
	public Messager(CommandSender target) {
		
	}
	/**
	 * The tag is stored without the trailing space that setTagNode would add; sendEmpty appends
	 * the space at send time.
	 */
	public static Messager newEmpty(String tagNode) {
		Messager obj = new Messager();
		obj.empty = true;
		obj.tagNode = tagNode;
		
		return obj;
	}
	
	/**
	 * Resolved once, when the class initializes, so the Bukkit server must already be running.
	 */
	public static CommandSender console = Bukkit.getConsoleSender();
	
	public static void logEmpty(String text, String tagNode) {
		sendEmpty(console, text, tagNode);
	}
	public static void sendEmpty(CommandSender target, String text, String tagNode) {
		// A null tag becomes "", and a non-empty tag gets one trailing space. For example, tag
		// "[Penalty] [Help]" with text "x" reaches the console as "\r[Penalty] [Help] x".
		tagNode = (tagNode == null) ? "" : tagNode;
		if ( tagNode.length() > 0 )
			tagNode = tagNode+" ";
		
		if ( target instanceof ConsoleCommandSender ) {
			target.sendMessage(("\r"+tagNode)+text);
		} else {
			target.sendMessage(text);
		}
	}
	
	public static void logSimply(String text) {
		console.sendMessage(text);
	}
	public static void logAsPlugin(String text) {
		console.sendMessage("[Penalty] "+text);
	}
	public static void logAsPlugin(String text, String colorCode) {
		console.sendMessage("["+colorCode+"Penalty\u00a7r] "+colorCode+text);
	}
	
	public CommandSender target = null;
	
	private String tagNode = "";
	public String getTagNode() {
		return this.tagNode;
	}
	/**
	 * A null tag becomes "", and a non-empty one gets a trailing space, so the non-empty send path
	 * can prepend it directly.
	 */
	public void setTagNode(String tagNode) {
		this.tagNode = tagNode;
		
		if ( this.tagNode == null )
			this.tagNode = "";
		else if ( tagNode.length() > 0 )
			this.tagNode = tagNode+" ";
	}
	
	public boolean empty = false;
	
	public void send(CommandSender target, String text) {
		if ( this.empty ) {
			sendEmpty(target, text, tagNode);
		} else {
			if ( target instanceof ConsoleCommandSender ) {
				target.sendMessage(this.tagNode+text);
			}
		}
	}
	
	/**
	 * Nothing is sent while target is null. Console targets go through logEmpty or log, so they
	 * get the tag; any other target gets the text unchanged.
	 */
	public void send(String text) {
		if ( target != null ) {
			if ( target instanceof ConsoleCommandSender ) {
				if ( this.empty )
					logEmpty(text, this.tagNode);
				else
					log(text);
			} else {
				target.sendMessage(text);
			}
		}
	}
	public void log(String text) {
		// Outside empty mode, output goes through send(console, ...), which prepends the stored
		// tag.
		if ( this.empty )
			Messager.logEmpty(text, this.tagNode);
		else
			send(console, text);
	}
	
	public void free() {
		try {
			super.finalize();
		} catch (Throwable e) { }
	}
}
