// Stand-in for the Bukkit API (none is served here): only what OMC and the server stand-in call.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
