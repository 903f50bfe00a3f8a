package com.galritro.ultitools.utils;

import com.galritro.ultitools.UltiTools;

import java.io.File;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * {@link PowerActionHandler.PowerExecutor} for a live Bukkit server.
 *
 * <p>Every action is deferred by a fixed number of ticks and scheduled through
 * {@link PluginInitiationUtils#scheduleUnlessDisabling} on the plugin. All
 * Bukkit references are captured as fields here.
 */
final class BukkitPowerExecutor implements PowerActionHandler.PowerExecutor {

    /** About one second at 20 ticks per second. */
    static final long DELAY_TICKS = 20L;

    /** Bukkit's default restart script, used when no script is configured. */
    static final String DEFAULT_RESTART_SCRIPT = "./start.sh";

    private final Plugin plugin;
    private final File workingDirectory;
    private final Supplier<String> restartScriptPath;
    private final Runnable stopAction;
    private final Runnable restartAction;

    BukkitPowerExecutor(Plugin plugin,
                        File workingDirectory,
                        Supplier<String> restartScriptPath,
                        Runnable stopAction,
                        Runnable restartAction) {
        this.plugin = plugin;
        this.workingDirectory = workingDirectory;
        this.restartScriptPath = restartScriptPath;
        this.stopAction = stopAction;
        this.restartAction = restartAction;
    }

    /** The production wiring; the only place the Bukkit singletons are captured. */
    static BukkitPowerExecutor create() {
        return new BukkitPowerExecutor(
                UltiTools.getInstance(),
                new File("."),
                // spigot.yml's settings.restart-script — the path Bukkit will
                // relaunch from.
                () -> Bukkit.spigot().getConfig()
                        .getString("settings.restart-script", DEFAULT_RESTART_SCRIPT),
                Bukkit::shutdown,
                () -> Bukkit.spigot().restart());
    }

    @Override
    public boolean restartSupported() {
        // A restart on a server Bukkit will not actually relaunch is not a
        // restart, it is a halt. Treat an absent relaunch script as
        // "restart not supported".
        String configured = restartScriptPath.get();
        // Only the first space-separated word is the script; the rest are its arguments, so
        // "start.sh --nogui" is checked as "start.sh". A null setting falls back to the default
        // script.
        String scriptPath = configured == null
                ? DEFAULT_RESTART_SCRIPT
                : configured.split(" ", -1)[0];
        // A blank setting, or one that starts with a space, leaves an empty first word, which
        // names no script, so restart is reported as unsupported.
        if (scriptPath.isEmpty()) {
            return false;
        }
        File script = new File(scriptPath);
        // A relative script path is resolved against the working directory, not the JVM's current
        // directory, so it can be tested against a fixed directory.
        if (!script.isAbsolute()) {
            script = new File(workingDirectory, scriptPath);
        }
        // Only an existing regular file counts; a directory or a missing path means Bukkit could
        // not relaunch.
        return script.isFile();
    }

    @Override
    public void scheduleStop() {
        schedule("power stop", stopAction);
    }

    @Override
    public void scheduleRestart() {
        schedule("power restart", restartAction);
    }

    /** Defer {@code action} by {@link #DELAY_TICKS} unless the plugin is disabling. */
    private void schedule(String what, Runnable action) {
        // The task is registered only while the plugin is not disabling, because Bukkit rejects
        // tasks from a disabled plugin. The action then runs DELAY_TICKS (20 ticks, about one
        // second) later on the main thread.
        PluginInitiationUtils.scheduleUnlessDisabling(what,
                () -> Bukkit.getScheduler().runTaskLater(plugin, action, DELAY_TICKS));
    }
}
