// Stand-in for the Bukkit API (none is served here): only what OMC and the server stand-in call.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
