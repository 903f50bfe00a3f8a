// Stand-in for Paper's org.bukkit.command.CommandException: a command's executor threw.
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
