package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * The ordering used for commands: classify, persist, then acknowledge, then
 * handle. The ledger's check-and-write runs under the ledger's own lock, so
 * of two arrivals with the same id exactly one executes.
 */
final class AckFirstGate {

    private static final Logger LOGGER = Logger.getLogger(AckFirstGate.class.getName());

    private AckFirstGate() {
    }

    /**
     * Every arrival is acknowledged, duplicates included. Only the first arrival with an id runs
     * execute. The id is persisted before the ack is sent, so an acknowledged id is already on
     * disk unless persisting failed.
     */
    static void handle(CloudRequest request, CloudChannel channel,
                       DedupeLedger ledger, Runnable execute) {
        boolean first;
        // Check and persist share the ledger's monitor, so a second arrival cannot pass firstSeen
        // while the first is still being written.
        synchronized (ledger) {
            first = ledger.firstSeen(request.id());
            if (first) {
                try {
                    ledger.persistNow();
                } catch (IOException ex) {
                    // Not a stop: the command still runs, deduplicated in
                    // memory only, and the gap is logged.
                    LOGGER.warning("UltiCloud: could not persist the command id "
                            + request.id() + "; continuing with in-memory deduplication.");
                }
            }
        }
        // Sent outside the lock, so a slow reply does not hold up other arrivals.
        channel.reply(request.id(), "command.ack", new JsonObject());
        if (first) {
            execute.run();
        }
    }
}
