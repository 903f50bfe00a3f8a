package com.galritro.ultitools.manager;

import org.jetbrains.annotations.ApiStatus;

/**
 * Owns the server log's stream to the panel before the agent's log feed takes it over: the early
 * capture that UltiTools starts when it enables. The lines of a session that is swapped out are
 * not replayed into the next one.
 */
@ApiStatus.Internal
public final class LogStreamManager {

    /** Starts capturing the server's log for the panel. */
    public LogStreamManager() {
        // Capture starts on construction; there is no separate start call.
        EarlyLogCapture.start();
    }

    /** Stops the capture and drops its lines. Idempotent. */
    public void shutdown() {
        EarlyLogCapture.stop();
    }
}
