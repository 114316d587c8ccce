package ca.zendarel.com;

import ca.zendarel.lib.Reference;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class PlayerCom {    
    
    /*
     * Sends a neat message to the player
     */
    public void sMsg(CommandSender s, String msg){
        s.sendMessage(Reference.NAME + msg);
    }
    /*
     * Sends a neat error message to the player
     */
    public void sErrMsg(CommandSender s, String msg){
        s.sendMessage(Reference.NAME + ChatColor.RED + msg);
    }
    /*
     * Broadcasts a prefixed message to the whole server
     */
    public void bMsg(String msg){
        Bukkit.getServer().broadcastMessage(Reference.NAME + msg);
    }
    
}
