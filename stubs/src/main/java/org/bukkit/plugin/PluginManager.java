// Stand-in for the Bukkit API (none is served here): only what OMC and the server stand-in call.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);

    Plugin getPlugin(String name);
}
