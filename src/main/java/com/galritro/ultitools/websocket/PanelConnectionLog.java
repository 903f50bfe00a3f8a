package com.galritro.ultitools.websocket;

import com.galritro.ultitools.UltiTools;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The operator-facing log of the UltiCloud connection. Callers add the "UltiCloud: " prefix
 * themselves. It goes to UltiTools' logger while the plugin runs, else to a plain logger, and never
 * throws, so it is safe from any thread and without a plugin.
 */
public final class PanelConnectionLog {

    /**
     * Used when no plugin instance exists; it is named after this class.
     */
    private static final Logger FALLBACK = Logger.getLogger(PanelConnectionLog.class.getName());

    private PanelConnectionLog() {
    }

    public static void log(Level level, String message) {
        // The instance is looked up on every call, so the plugin logger is used whenever one
        // exists. Only RuntimeException is swallowed; an Error still reaches the caller.
        try {
            UltiTools plugin = UltiTools.getInstance();
            (plugin == null ? FALLBACK : plugin.getLogger()).log(level, message);
        } catch (RuntimeException ignored) {
            // Logging must never break the connection code that calls it.
        }
    }
}
