/*
 * Hides chat messages sent by players whose names are in a shared static list, so other players
 * never see them.
 */
package hu.garvilor.penalty.listener;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {
    
    /**
     * Entries are player names compared by exact, case-sensitive match against the sender's name.
     */
    public static List<String> wizardPlayers = new ArrayList<>();

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
    	if(wizardPlayers.contains(event.getPlayer().getName())) {
    		// Cancelling comes before the keyword check, so "cancel" and "interrupt" are hidden
    		// too.
    		event.setCancelled(true);
    		if((event.getMessage().trim().toLowerCase().equals("cancel") || event.getMessage().trim().toLowerCase().equals("interrupt")) || event.getMessage().trim().equalsIgnoreCase("cancel")) {
    			
    		}
    	}
    }

}
