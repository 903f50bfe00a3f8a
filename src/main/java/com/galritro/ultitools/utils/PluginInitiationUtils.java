package com.galritro.ultitools.utils;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.websocket.PanelMessageEvent;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.ApiStatus;

/**
 * Whether UltiTools still takes work from the panel, and the gate its mutating handlers pass.
 * Work is admitted while UltiTools is enabled; once it disables, new work is refused and
 * {@link #closePanelChanges()} waits briefly for admitted work to finish.
 */
@ApiStatus.Internal
public final class PluginInitiationUtils {

    private static final Logger LOGGER = Logger.getLogger(PluginInitiationUtils.class.getName());

    /** How long the disable waits for admitted panel work to exit. */
    private static final long DRAIN_MILLIS = 3000L;

    private static final Object LOCK = new Object();

    /**
     * The number of enter() calls that returned true and have not yet exited; it is guarded by
     * LOCK.
     */
    private static int admitted;

    /** The gate of mutating panel work, open while UltiTools is enabled. */
    static final ShutdownGate.Signal PANEL_CHANGE_SIGNAL = new ShutdownGate.Signal() {

        @Override
        public boolean enter() {
            synchronized (LOCK) {
                // The check and the count share LOCK with closePanelChanges, which runs only after
                // disable. Either that wait sees this entry counted, or this enter sees UltiTools
                // disabled.
                if (!isAcceptingPanelMessages()) {
                    return false;
                }
                admitted++;
                return true;
            }
        }

        @Override
        public void exit() {
            synchronized (LOCK) {
                // Call this only after enter() returned true; each exit undoes exactly one
                // admission.
                admitted--;
                // This wakes closePanelChanges so it can check again whether the count has reached
                // 0.
                LOCK.notifyAll();
            }
        }
    };

    private PluginInitiationUtils() {
    }

    /** True while UltiTools is enabled and so takes panel messages. */
    public static boolean isAcceptingPanelMessages() {
        UltiTools plugin = UltiTools.getInstance();
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Runs the scheduling call unless UltiTools is disabling, because Bukkit rejects tasks from a
     * disabled plugin. Returns what the call returned, or null when it was skipped.
     */
    public static <T> T scheduleUnlessDisabling(String what, Supplier<T> schedule) {
        // When skipped this returns null, so callers must accept null in place of the scheduled
        // task.
        if (!isAcceptingPanelMessages()) {
            LOGGER.log(Level.FINE, "UltiCloud: " + what + " was not scheduled; UltiTools is disabling.");
            return null;
        }
        return schedule.get();
    }

    /**
     * Fires a {@link PanelMessageEvent} through the server's plugin manager. It is asynchronous, so it
     * must be called off the main thread; listeners get copies, as the responder is reading the data.
     */
    public static void publishPanelMessageEvent(String messageType, JsonObject envelope, JsonObject data) {
        Bukkit.getPluginManager().callEvent(new PanelMessageEvent(messageType, envelope.deepCopy(), data.deepCopy()));
    }

    /**
     * Called once UltiTools is no longer enabled: new panel work is already refused, and this
     * waits up to {@value #DRAIN_MILLIS} ms for admitted work to exit.
     */
    public static void closePanelChanges() {
        // The deadline is fixed before taking LOCK, so time spent waiting for the lock counts
        // against the 3000 ms.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DRAIN_MILLIS);
        synchronized (LOCK) {
            long left;
            // The time left is worked out again on each pass, because a notifyAll from any exit,
            // or a spurious wakeup, ends timedWait early.
            while (admitted > 0 && (left = deadline - System.nanoTime()) > 0) {
                try {
                    TimeUnit.NANOSECONDS.timedWait(LOCK, left);
                } catch (InterruptedException e) {
                    // This keeps the interrupt flag and stops waiting; admitted work may still be
                    // running.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
