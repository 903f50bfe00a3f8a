// Stand-in for Paper's org.bukkit.Server: the members the project calls on the running server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getName();

    String getVersion();

    /** Paper: the Minecraft version alone, e.g. 1.20.4. */
    String getMinecraftVersion();

    Logger getLogger();

    boolean getOnlineMode();

    int getMaxPlayers();

    /** The message of the day, server.properties' motd. */
    String getMotd();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    World getWorld(String name);

    List<World> getWorlds();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    ConsoleCommandSender getConsoleSender();

    /** Runs one command line (without its slash); false when no such command exists. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    boolean isPrimaryThread();

    void shutdown();

    Spigot spigot();

    /** Spigot's additions: spigot.yml and the restart through its restart script. */
    abstract class Spigot {

        public abstract YamlConfiguration getConfig();

        public abstract void restart();
    }
}
