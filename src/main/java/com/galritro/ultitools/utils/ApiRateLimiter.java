package com.galritro.ultitools.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Spaces out the UltiCloud requests a user starts by hand. A key is taken for a window; while it is
 * taken, the same request is refused, until the window has passed or the request that took it
 * finished and reset it.
 */
final class ApiRateLimiter {

    /** When each taken key was taken, by key. */
    private static final Map<String, Long> TAKEN = new HashMap<>();

    private ApiRateLimiter() {
    }

    /**
     * Takes {@code key} unless it was taken less than {@code windowMillis} ago and not reset since.
     *
     * @return 0 when the key is now taken; otherwise the milliseconds until it frees
     */
    static synchronized long acquire(String key, long windowMillis) {
        long now = System.currentTimeMillis();
        Long takenAt = TAKEN.get(key);
        // For example, with a 60000 ms window and a key taken 15000 ms ago, the call returns 45000
        // and leaves the key as it is.
        if (takenAt != null && now - takenAt < windowMillis) {
            return windowMillis - (now - takenAt);
        }
        // Taking the key restarts its window from now.
        TAKEN.put(key, now);
        return 0L;
    }

    /** Frees {@code key}: the request that took it has finished. */
    static synchronized void reset(String key) {
        TAKEN.remove(key);
    }
}
