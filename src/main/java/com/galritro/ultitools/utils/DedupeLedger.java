package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * The command id memory of the UltiCloud channel, with completion-receipt
 * support.
 */
interface DedupeLedger {

    /**
     * Records {@code id} if it is new and reports whether it was.
     */
    boolean firstSeen(String id);

    /**
     * Attaches a completion receipt to {@code id}.
     */
    void recordReceipt(String id, JsonObject receipt);

    /**
     * The remembered receipt for {@code id}, or {@code null} when none was
     * recorded or the id already expired.
     */
    JsonObject receiptFor(String id);

    /**
     * Persists the ledger immediately.
     *
     * @throws IOException the state could not be written
     */
    void persistNow() throws IOException;
}
