// Stand-in for Paper's org.bukkit.entity.Player: an online player.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, OfflinePlayer, CommandSender {

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    double getHealth();

    double getMaxHealth();

    /** Whether the player is a server operator. */
    boolean isOp();

    /** Paper: disconnects the player with the default reason. */
    void kick();

    /** Paper: disconnects the player with the given reason. */
    void kick(Component reason);
}
