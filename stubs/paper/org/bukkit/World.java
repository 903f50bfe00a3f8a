// Stand-in for Paper's org.bukkit.World.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public interface World {

    String getName();

    Location getSpawnLocation();

    Environment getEnvironment();

    Difficulty getDifficulty();

    List<Player> getPlayers();

    /** Paper: the number of chunks loaded in this world. */
    int getChunkCount();

    boolean getPVP();

    /** The dimension a world is. */
    enum Environment {
        NORMAL,
        NETHER,
        THE_END,
        CUSTOM
    }
}
