/*
 * Handles player joins and server-list pings for the plugin. On join it runs message, FishBans and
 * ban checks through the plugin's wc, then notifies staff about disputes and cases. On ping it
 * swaps the MOTD while OMC.flag is set.
 */
package ca.zendarel.omc;

import ca.zendarel.lib.Reference;

import java.util.ArrayList;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;

public class OMCListener implements Listener {

    OMC plugin;
    
    /**
     * Registering in the constructor means one construction in onEnable enables both handlers.
     */
    public OMCListener(OMC omc){
        plugin = omc;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e){// TO DO, turn the message yellow so it's easier to see.
    	// Runs for every joining player before the ban check, as does the FishBans lookup when
    	// enabled, so banned players are still reported.
    	plugin.wc.checkMessage(e.getPlayer());// On a player joining...(maybe move down one level so that you don't check for players which are banned.
    	if (OMC.fishbans){
    	    ArrayList<String> bans = plugin.wc.checkFishBans(e.getPlayer().getName());
	    
	    	if (bans.size() > 0 ){
	    		// Bukkit.broadcast with a permission reaches only senders holding omc.report.
	    		Bukkit.broadcast(Reference.NAME + ChatColor.RED + e.getPlayer().getDisplayName() + " has bans on other global banning systems!", "omc.report");
				for (String s : bans)
					Bukkit.broadcast(ChatColor.AQUA + s, "omc.report");
			
	    	}
    	}
        // A player reported as banned gets an empty join message; only other players trigger the
        // dispute check and the case notice.
        if (plugin.wc.checkBan(e.getPlayer())){
            e.setJoinMessage("");
        } else {
            if (e.getPlayer().hasPermission("omc.report")){
                plugin.wc.checkDisputes(OMC.KEY, false);
            } if (e.getPlayer().hasPermission("omc.case")){
                // Sent only to the joining player, and only while checkForCase reports an open
                // case.
                if (plugin.wc.checkForCase())
                    e.getPlayer().sendMessage(Reference.NAME + ChatColor.GREEN + "There is an open case awating verdict! Use /omc case accept to recieve a case.");
            }
        }
        
    }
    
    @EventHandler
    public void onServerListPing(ServerListPingEvent event) {
        // Read on each ping; while it is false the MOTD is left unchanged.
        if (OMC.flag) {
          event.setMotd(ChatColor.RED + "Server flagged on OMC\n" + ChatColor.GOLD + "Please uninstall the plugin or contact OMC staff.");
        }
    }
    
    
}
