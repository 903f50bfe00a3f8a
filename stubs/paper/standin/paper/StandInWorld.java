// Stand-in for a Paper world: a name and a spawn point, nothing generated.
package standin.paper;

import org.bukkit.Location;
import org.bukkit.World;

final class StandInWorld implements World {

    private final String name;

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }
}
