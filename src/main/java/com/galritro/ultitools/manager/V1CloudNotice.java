package com.galritro.ultitools.manager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Writes one informational line about each kept v1 cloud member, at most once
 * per member, explaining that it belongs to the retired protocol-1 cloud.
 */
final class V1CloudNotice {

    /**
     * A concurrent set, so callers on several threads still log each member once.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private V1CloudNotice() {
    }

    /**
     * Writes the line the first time {@code owner#member} is reported and not again.
     *
     * @param owner the class whose member took part
     * @param member the member that took part
     */
    static void once(final Class<?> owner, final String member) {
        String name = owner.getSimpleName() + "#" + member;
        // add is atomic and returns true only for the first caller with a given name.
        if (LOGGED.add(name)) {
            Logger.getLogger(owner.getName()).info("UltiCloud: " + name
                    + " belongs to the protocol v1 cloud, which UltiCloud no longer serves;"
                    + " the framework never calls it and a v1 client opens no connection,"
                    + " so it only feeds the kept v1 senders. It is deprecated and removed"
                    + " in 6.4.0; the framework's own UltiCloud session (protocol 2.0.0)"
                    + " carries the panel.");
        }
    }

    /** Forgets which lines were written, so each test starts fresh. */
    static void resetForTesting() {
        // After clearing, every member logs its line again on its next report.
        LOGGED.clear();
    }
}
