// Stand-in for Paper's org.bukkit.command.PluginCommand: a command declared in a plugin's plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name, usage);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    /** Runs the executor; false from it (or no executor) shows the usage, a throw becomes a CommandException. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            throw new CommandException("Cannot execute command '" + label + "' in plugin "
                    + owner.getName() + " - plugin is disabled.", null);
        }
        // Bukkit checks the command's permission first and returns true without running anything
        // when that fails; no check is made here.
        boolean handled;
        try {
            // A null executor gives false here; Bukkit calls the owning plugin's onCommand
            // instead.
            handled = executor != null && executor.onCommand(sender, this, label, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + label
                    + "' in plugin " + owner.getName(), ex);
        }
        if (!handled && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }
}
