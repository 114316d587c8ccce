// Stand-in for the Bukkit API (none is served here): only what OMC and the server stand-in call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean hasPlayedBefore();

    void setBanned(boolean banned);
}
