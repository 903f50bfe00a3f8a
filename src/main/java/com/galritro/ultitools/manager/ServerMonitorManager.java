package com.galritro.ultitools.manager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.ApiStatus;

/**
 * Samples the server for the panel's telemetry: the tick rate from the main thread's real ticks,
 * the JVM's CPU load, and the players, plugins and worlds as one published snapshot.
 *
 * <p>The sampling methods run on the server's main thread; the sampled values may be read from
 * any thread.
 */
@ApiStatus.Internal
public final class ServerMonitorManager {

    /** The tick rate of a server that keeps up. */
    private static final double FULL_TPS = 20.0;

    private static final double NANOS_PER_SECOND = 1_000_000_000.0;

    private final Plugin plugin;

    private final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

    /** Counts main-thread ticks once the TPS clock is primed; main thread only. */
    private BukkitTask tickCounter;

    /**
     * Written only by the timer task and read by the sampling methods, all on the main thread.
     */
    private long ticks;

    private long sampledTicks;

    private long sampledAtNanos;

    /**
     * Volatile so other threads read the latest sample. It reads 20 until the first sample.
     */
    private volatile double tps = FULL_TPS;

    private volatile double cpuPercent;

    /**
     * Replaced whole on every sample and never changed in place, so a reader always sees one
     * consistent sample.
     */
    private volatile ServerStateSnapshot state;

    /** Created on the main thread, where it takes the first state sample. */
    public ServerMonitorManager(Plugin plugin) {
        this.plugin = plugin;
        // Sampled here so currentStateSnapshot never returns null after construction.
        sampleAndPublishState();
    }

    /**
     * Starts counting ticks on its first call; once a tick was counted, takes the baseline the
     * TPS and CPU samples measure from and returns true.
     */
    public boolean primeTpsClock() {
        if (tickCounter == null) {
            // The first run comes one tick later, so this call returns false. The caller calls
            // again until it returns true.
            tickCounter = Bukkit.getScheduler().runTaskTimer(plugin, () -> ticks++, 1L, 1L);
            return false;
        }
        // The baseline moves on every call until a tick is counted.
        sampledTicks = ticks;
        sampledAtNanos = System.nanoTime();
        // The first reading of the process CPU load only starts its own interval.
        processCpuLoad();
        return ticks > 0;
    }

    /** Measures the ticks and the CPU load since the previous sample. */
    public void sampleTpsAndCpu() {
        long now = System.nanoTime();
        // nanoTime is monotonic; an elapsed time of zero or less keeps the previous rate instead
        // of dividing by it.
        long elapsed = now - sampledAtNanos;
        if (elapsed > 0) {
            // 190 ticks over 10 seconds give 19.0. The cap keeps a catch-up burst from reading
            // above 20.
            tps = Math.min(FULL_TPS, (ticks - sampledTicks) * NANOS_PER_SECOND / elapsed);
        }
        // The baseline always moves, so each sample covers only the time since the previous one.
        sampledTicks = ticks;
        sampledAtNanos = now;
        // The load is a fraction of all processors: 0.25 on 8 processors reads 200.
        double load = processCpuLoad();
        // A negative load means the JVM has no reading; the previous sample stands.
        if (load >= 0) {
            // Percent of one core, so a process busy on four cores reads 400.
            cpuPercent = load * 100.0 * Runtime.getRuntime().availableProcessors();
        }
    }

    /** Reads the players, plugins and worlds from the server and publishes them. */
    public void sampleAndPublishState() {
        JsonArray players = new JsonArray();
        for (Player player : Bukkit.getOnlinePlayers()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("uuid", player.getUniqueId().toString());
            entry.addProperty("name", player.getName());
            entry.addProperty("world", player.getWorld().getName());
            entry.addProperty("gameMode", player.getGameMode().name());
            entry.addProperty("health", player.getHealth());
            entry.addProperty("maxHealth", player.getMaxHealth());
            entry.addProperty("op", player.isOp());
            players.add(entry);
        }
        JsonArray plugins = new JsonArray();
        for (Plugin installed : Bukkit.getPluginManager().getPlugins()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", installed.getName());
            entry.addProperty("version", installed.getDescription().getVersion());
            entry.addProperty("description", installed.getDescription().getDescription());
            entry.addProperty("enabled", installed.isEnabled());
            plugins.add(entry);
        }
        JsonArray worlds = new JsonArray();
        for (World world : Bukkit.getWorlds()) {
            Location spawn = world.getSpawnLocation();
            JsonObject point = new JsonObject();
            point.addProperty("x", spawn.getBlockX());
            point.addProperty("y", spawn.getBlockY());
            point.addProperty("z", spawn.getBlockZ());
            JsonObject entry = new JsonObject();
            entry.addProperty("name", world.getName());
            entry.addProperty("environment", world.getEnvironment().name());
            entry.addProperty("difficulty", world.getDifficulty().name());
            entry.addProperty("playerCount", world.getPlayers().size());
            entry.addProperty("loadedChunks", world.getChunkCount());
            entry.addProperty("pvpEnabled", world.getPVP());
            entry.add("spawnLocation", point);
            worlds.add(entry);
        }
        // The player count is taken from the players just listed, so it matches onlinePlayers.
        state = new ServerStateSnapshot(players.size(), Bukkit.getMaxPlayers(), worlds.size(),
                Bukkit.getMinecraftVersion(), players, plugins, worlds);
    }

    /** The last published state. */
    public ServerStateSnapshot currentStateSnapshot() {
        return state;
    }

    /** Ticks per second over the last sample, 20 until the first one. */
    public double getCurrentTPS() {
        return tps;
    }

    /** The JVM's CPU load in percent of one core, 0 until the first reading. */
    public double sampledCpuPercent() {
        return cpuPercent;
    }

    private double processCpuLoad() {
        // On JVMs without this bean, -1 means no reading, and sampleTpsAndCpu keeps the previous
        // CPU value.
        return os instanceof com.sun.management.OperatingSystemMXBean
                ? ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad() : -1.0;
    }

    /** One published sample of the server's state; never changed once published. */
    public static final class ServerStateSnapshot {

        public final int playerCount;

        public final int maxPlayers;

        public final int worldCount;

        /** The Minecraft version alone, e.g. 1.20.4. */
        public final String serverVersion;

        public final JsonArray onlinePlayers;

        public final JsonArray plugins;

        public final JsonArray worlds;

        /**
         * The arrays are kept as given. Each sample builds new ones, so a published snapshot keeps
         * its own.
         */
        ServerStateSnapshot(int playerCount, int maxPlayers, int worldCount, String serverVersion,
                            JsonArray onlinePlayers, JsonArray plugins, JsonArray worlds) {
            this.playerCount = playerCount;
            this.maxPlayers = maxPlayers;
            this.worldCount = worldCount;
            this.serverVersion = serverVersion;
            this.onlinePlayers = onlinePlayers;
            this.plugins = plugins;
            this.worlds = worlds;
        }
    }
}
