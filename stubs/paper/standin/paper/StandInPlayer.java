// Stand-in for a connected Paper player: what the console's join line brings in; messages to it are shown on the console.
package standin.paper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private volatile Location location;
    private volatile GameMode gameMode;

    StandInPlayer(StandInServer server, String name, Location spawn, GameMode gameMode) {
        this.server = server;
        this.name = name;
        // The offline-mode id a server gives a name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = spawn;
        this.gameMode = gameMode;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayerExact(name) == this;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[-> " + name + "] " + message);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        // Moves at once and always completes true; Paper loads the target chunk first and
        // completes false if the teleport event is cancelled.
        location = destination;
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    /** Nothing hurts a stand-in player, so it keeps full health. */
    @Override
    public double getHealth() {
        return getMaxHealth();
    }

    @Override
    public double getMaxHealth() {
        // Fixed at 20, where Paper reads the max-health attribute.
        return 20.0;
    }

    @Override
    public boolean isOp() {
        return server.isOperator(name);
    }

    @Override
    public void kick() {
        kick(Component.text("Kicked by an operator"));
    }

    @Override
    public void kick(Component reason) {
        String text = reason instanceof TextComponent ? ((TextComponent) reason).content() : String.valueOf(reason);
        server.leave(this, name + " lost connection: " + text);
    }
}
