/*
 * Holds shared constants: the gray chat prefix placed before plugin messages, plus a version
 * string and two host names.
 */
package ca.zendarel.lib;

import net.md_5.bungee.api.ChatColor;

/*
 * Fild where important info is stored.
 */
public class Reference {
    
    public static final String VERSION = "0.0.1";
    public final static String NAME = ChatColor.GRAY + "[OMC] ";
    public final static String COMURL = "omc.example";
    public final static String APIRUL = "api.omc.example/omc";
    
}
