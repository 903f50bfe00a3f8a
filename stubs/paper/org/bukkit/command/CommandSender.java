// Stand-in for Paper's org.bukkit.command.CommandSender: whoever runs a command and reads its answers.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();
}
