package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;
import com.galritro.ultitools.websocket.PanelConnectionLog;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * The agent's live {@link DedupeLedger}: the seen-id set is persisted through a {@link CloudStateStore}
 * keyed by the server id.
 *
 * <p>{@link #persistNow} is a synchronous flush, and it fails while no state file is adopted.
 */
final class SessionDedupeLedger implements DedupeLedger {

    private final Supplier<Target> target;

    SessionDedupeLedger(Supplier<Target> target) {
        this.target = Objects.requireNonNull(target, "target");
    }

    /** A ledger bound to fixed collaborators — for a caller that holds them up front. */
    static SessionDedupeLedger fixed(CommandDedupeSet dedupe, CloudStateStore store, String serverId) {
        Target fixed = new Target(dedupe, store, serverId);
        // The same Target is returned on every call, so the collaborators never change for this
        // ledger.
        return new SessionDedupeLedger(() -> fixed);
    }

    @Override
    public boolean firstSeen(String id) {
        Target current = target.get();
        // With no target every id counts as first seen, so nothing is suppressed as a duplicate
        // before adoption.
        return current == null || current.dedupe.firstSeen(id);
    }

    @Override
    public void persistNow() throws IOException {
        Target current = target.get();
        // A missing store or serverId fails the flush just like a missing target; a caller must
        // not treat it as persisted.
        if (current == null || current.store == null || current.serverId == null) {
            // Nothing is adopted yet — there is no file to hold the decisions.
            throw new IOException("no state file is adopted");
        }
        try {
            current.store.flush(current.serverId);
        } catch (RuntimeException failure) {
            // Wrapped so callers handle every write failure through the one IOException path.
            throw new IOException("the state file could not be written", failure);
        }
    }

    @Override
    public JsonObject receiptFor(String id) {
        Target current = target.get();
        // No target means no receipts, so a redelivery is handled as new.
        return current == null ? null : current.dedupe.receiptFor(id);
    }

    @Override
    public void recordReceipt(String id, JsonObject receipt) {
        Target current = target.get();
        if (current == null) {
            // No target yet: there is nowhere to record the receipt.
            return;
        }
        // False means the receipt was not stored; the result itself is still sent by the caller.
        if (!current.dedupe.recordReceipt(id, receipt)) {
            // Too large to remember means only that a redelivery asks the module again.
            PanelConnectionLog.log(Level.WARNING, "UltiCloud: the player-link result "
                    + id + " is larger than " + CommandDedupeSet.MAX_RECEIPT_BYTES
                    + " bytes and was not recorded; it is still sent, and a redelivery of that"
                    + " completion asks the module again.");
        }
    }

    /** The ledger's collaborators. */
    static final class Target {

        final CommandDedupeSet dedupe;
        final CloudStateStore store;
        final String serverId;

        Target(CommandDedupeSet dedupe, CloudStateStore store, String serverId) {
            this.dedupe = Objects.requireNonNull(dedupe, "dedupe");
            // Store and serverId may be null; persistNow then fails, while dedupe and receipts
            // still work in memory.
            this.store = store;
            this.serverId = serverId;
        }
    }
}
