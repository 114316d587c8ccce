// Stand-in for the Bukkit API (none is served here): only what OMC and the server stand-in call.
package org.bukkit.plugin;

public interface Plugin {
}
