package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.PanelConnectionLog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

/**
 * Stops the covered mutating handlers once the server is stopping.
 *
 * <p>A covered request that is not admitted is answered with a refusal in its result shape, or
 * left for redelivery when its type has no refusal. Uncovered types are not gated.
 */
final class ShutdownGate {

    /** The one refusal text a panel reads. */
    static final String MESSAGE = "The server is shutting down; this request was not carried out.";

    private static final String GENERIC_ERROR = "error";
    private static final String INTERNAL_ERROR = "internal_error";

    /** How a covered handler is answered, and into which correlated result shape. */
    enum Refusal {
        /** {@code command.ack} first, then the result. */
        ACK_THEN_RESULT,
        /** The result alone. */
        RESULT,
        /** No correlated result shape exists, so the general error frame carries the refusal. */
        GENERIC,
        /** Not answered: the request is left for redelivery. */
        NONE
    }

    /** The covered types, their refusal shape and their correlated result type, in one table. */
    private static final Map<String, Refusal> REFUSALS;
    private static final Map<String, String> RESULT_TYPES;

    static {
        // Insertion order keeps coveredTypes in the order of the table.
        Map<String, Refusal> refusals = new LinkedHashMap<String, Refusal>();
        Map<String, String> results = new LinkedHashMap<String, String>();
        cover(refusals, results, "command.execute", Refusal.ACK_THEN_RESULT,
                "command.result");
        cover(refusals, results, "server.power", Refusal.ACK_THEN_RESULT,
                "server.power.result");
        cover(refusals, results, "files.write", Refusal.RESULT,
                "files.write.result");
        cover(refusals, results, "files.delete", Refusal.RESULT,
                "files.delete.result");
        cover(refusals, results, "properties.update", Refusal.RESULT,
                "properties.update.result");
        cover(refusals, results, "config.update", Refusal.RESULT,
                "config.update.result");
        cover(refusals, results, "player.action", Refusal.RESULT,
                "player.action.result");
        cover(refusals, results, "module.request", Refusal.RESULT,
                "module.response");
        cover(refusals, results, "credential.rotate", Refusal.GENERIC,
                GENERIC_ERROR);
        // Covered, but not refused: it is left for redelivery.
        cover(refusals, results, "player.link.completed", Refusal.NONE, null);
        REFUSALS = Collections.unmodifiableMap(refusals);
        RESULT_TYPES = Collections.unmodifiableMap(results);
    }

    /** The stopping signal: open until the server says otherwise. */
    interface Signal {

        Signal OPEN = new Signal() {

            @Override
            public boolean enter() {
                return true;
            }

            @Override
            public void exit() {
            }
        };

        /** Admits one operation; refuses once the server is shutting down. */
        boolean enter();

        /** Marks one operation finished. */
        void exit();
    }

    private final Signal signal;
    private final DedupeLedger ledger;

    ShutdownGate(Signal signal, DedupeLedger ledger) {
        this.signal = Objects.requireNonNull(signal, "signal");
        this.ledger = ledger;
    }

    /** The covered message types. */
    static Set<String> coveredTypes() {
        return REFUSALS.keySet();
    }

    /** Whether {@code type} is one of the gated handlers. */
    static boolean covers(String type) {
        return REFUSALS.containsKey(type);
    }

    /** The refusal shape of a gated type, or {@code null} unless {@link #covers}. */
    static Refusal refusalOf(String type) {
        return REFUSALS.get(type);
    }

    /** The correlated result type of a gated type, or {@code null} when there is none. */
    static String resultTypeOf(String type) {
        return RESULT_TYPES.get(type);
    }

    /**
     * Admits one operation for the worker; {@code false} once the server is shutting down. A true
     * return is followed by {@link #exit} after the handler returns.
     */
    boolean enter() {
        return signal.enter();
    }

    /** Marks one admitted operation finished. */
    void exit() {
        signal.exit();
    }

    /**
     * Refuses a request that was not admitted, in the result shape of its type (see
     * {@link Refusal}). A type without a refusal is only logged and left for redelivery.
     */
    void refuse(CloudRequest request, CloudChannel channel) {
        // An uncovered type also gets null here and is only logged.
        Refusal refusal = REFUSALS.get(request.type());
        if (refusal == null || refusal == Refusal.NONE) {
            PanelConnectionLog.log(Level.FINE, "UltiCloud: " + request.type()
                    + " left for redelivery: the server is shutting down.");
            return;
        }
        String resultType = RESULT_TYPES.get(request.type());
        PanelConnectionLog.log(Level.FINE,
                "UltiCloud: " + request.type() + " refused: the server is shutting down.");
        // With a ledger, AckFirstGate sends the ack and refusal, so a redelivered command id is
        // handled through the ledger.
        if (refusal == Refusal.ACK_THEN_RESULT && ledger != null) {
            AckFirstGate.handle(request, channel, ledger, new Runnable() {
                @Override
                public void run() {
                    channel.replyError(request.id(), resultType, INTERNAL_ERROR,
                            MESSAGE, null);
                }
            });
            return;
        }
        if (refusal == Refusal.ACK_THEN_RESULT) {
            // Without a ledger the ack is sent directly so the panel still sees ack before result.
            channel.reply(request.id(), "command.ack", new JsonObject());
        }
        channel.replyError(request.id(), resultType, INTERNAL_ERROR,
                MESSAGE, null);
    }

    /** Adds one coverage row to both tables. */
    private static void cover(Map<String, Refusal> refusals, Map<String, String> results,
            String type, Refusal refusal, String resultType) {
        // Both maps always get the same keys; resultTypeOf returns null only for a NONE row.
        refusals.put(type, refusal);
        results.put(type, resultType);
    }
}
