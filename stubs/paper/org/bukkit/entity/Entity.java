// Stand-in for Paper's org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    Location getLocation();

    World getWorld();

    /** Paper's asynchronous teleport; completes true when the entity was moved. */
    CompletableFuture<Boolean> teleportAsync(Location location);
}
