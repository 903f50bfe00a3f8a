// Stand-in for Paper's org.bukkit.plugin.IllegalPluginAccessException: a disabled plugin asked the server for work.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
