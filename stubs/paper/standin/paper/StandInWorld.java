// Stand-in for a Paper world: a name, a dimension and a spawn point, nothing generated. Its difficulty and pvp
// come from server.properties, and the chunks loaded are those within view-distance of its players.
package standin.paper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class StandInWorld implements World {

    private final StandInServer server;
    private final String name;
    private final Environment environment;

    StandInWorld(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getSpawnLocation() {
        // This is always a new Location at 0.5, 64, 0.5 in every world, whereas Paper returns the
        // spawn point stored with each world.
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public Difficulty getDifficulty() {
        try {
            return Difficulty.valueOf(server.property("difficulty", "easy").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return Difficulty.EASY;
        }
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> here = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                here.add(player);
            }
        }
        return here;
    }

    @Override
    public int getChunkCount() {
        int radius;
        try {
            radius = Integer.parseInt(server.property("view-distance", "10").trim());
        } catch (NumberFormatException ex) {
            radius = 10;
        }
        Set<Long> loaded = new HashSet<>();
        for (Player player : getPlayers()) {
            int chunkX = player.getLocation().getBlockX() >> 4;
            int chunkZ = player.getLocation().getBlockZ() >> 4;
            for (int x = chunkX - radius; x <= chunkX + radius; x++) {
                for (int z = chunkZ - radius; z <= chunkZ + radius; z++) {
                    loaded.add(((long) x << 32) | (z & 0xffffffffL));
                }
            }
        }
        return loaded.size();
    }

    @Override
    public boolean getPVP() {
        return Boolean.parseBoolean(server.property("pvp", "true").trim());
    }
}
