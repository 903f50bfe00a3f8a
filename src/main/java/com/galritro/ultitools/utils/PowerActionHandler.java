/*
 * Validates a panel request to stop or restart the server and passes its execution to
 * AckFirstGate, together with the dedupe ledger, as a callback. execute refuses when the power
 * capability is off or when a restart is asked for but not supported. Each refusal sends an error
 * reply and logs a denied entry. Otherwise it sends the success result first, logs an allowed
 * entry, runs the pre-shutdown hook and only then schedules the platform action. Failures after
 * that reply are only logged, because the single result frame has already gone out.
 */
package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;
import com.galritro.ultitools.entities.Capability;
import com.galritro.ultitools.manager.RemoteActionLog;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Carries out a server.power request (stop or restart) after the
 * acknowledgement gate, provided the power capability is on. Restarting is
 * only offered when {@link PowerExecutor#restartSupported()} reports it.
 */
final class PowerActionHandler implements CloudRequestHandler {

    /**
     * The request type; it is also the prefix of the audit action type, such as server.power.stop.
     */
    static final String TYPE = "server.power";
    /** The single result frame a request is answered with, accepted or not. */
    static final String RESULT_TYPE = "server.power.result";
    static final String ACTION_STOP = "stop";
    static final String ACTION_RESTART = "restart";
    /** The actor recorded for panel-initiated actions. */
    static final String ACTOR = "panel";

    private static final Logger LOGGER = Logger.getLogger(PowerActionHandler.class.getName());

    /**
     * Handed to AckFirstGate on each request; this class never reads it directly.
     */
    private final DedupeLedger ledger;
    /**
     * Read each time a request executes rather than at construction, so a change to it applies to
     * later requests.
     */
    private final BooleanSupplier powerEnabled;
    private final PowerExecutor executor;
    /**
     * Runs after the success reply and before the action is scheduled.
     */
    private final Runnable preShutdownHook;
    /**
     * May be null, in which case record logs nothing.
     */
    private final Consumer<RemoteActionLog.Entry> actionLog;

    PowerActionHandler(DedupeLedger ledger, BooleanSupplier powerEnabled,
                       PowerExecutor executor, Runnable preShutdownHook,
                       Consumer<RemoteActionLog.Entry> actionLog) {
        this.ledger = ledger;
        this.powerEnabled = powerEnabled;
        this.executor = executor;
        this.preShutdownHook = preShutdownHook;
        this.actionLog = actionLog;
    }

    @Override
    public void handle(CloudRequest request, CloudChannel channel) {
        // Keys and verb are read before the gate is consulted, so execute receives an action that
        // has already been chosen.
        PayloadReader payload = new PayloadReader(request.id(), request.payload());
        payload.keys(new String[]{"action"});
        String action = payload.enumValue("action", ACTION_STOP, ACTION_RESTART);
        AckFirstGate.handle(request, channel, ledger, () -> execute(request, channel, action));
    }

    private void execute(CloudRequest request, CloudChannel channel, String action) {
        // With the capability off, the refusal text comes from the capability and is both logged
        // and sent as power_disabled.
        if (!powerEnabled.getAsBoolean()) {
            String refusal = Capability.POWER_ACTIONS.refusalMessage();
            record(RemoteActionLog.Entry.denied(Capability.POWER_ACTIONS,
                    actionType(action), action, ACTOR, refusal));
            channel.replyError(request.id(), RESULT_TYPE, "power_disabled",
                    refusal, null);
            return;
        }
        // A stop is never refused here; only a restart depends on executor support.
        if (ACTION_RESTART.equals(action) && !executor.restartSupported()) {
            String message = "This server cannot restart: the 'restart-script' under 'settings' "
                    + "in spigot.yml does not name an existing file.";
            record(RemoteActionLog.Entry.denied(Capability.POWER_ACTIONS,
                    actionType(action), action, ACTOR, message));
            channel.replyError(request.id(), RESULT_TYPE, "power_unsupported",
                    message, null);
            return;
        }

        JsonObject data = new JsonObject();
        data.addProperty("action", action);
        // The success reply goes out before the hook and scheduling, so the panel has its answer
        // before the stop or restart is set in motion.
        channel.replyOk(request.id(), RESULT_TYPE, data);
        record(RemoteActionLog.Entry.allowed(Capability.POWER_ACTIONS,
                actionType(action), action, ACTOR));
        LOGGER.info("UltiCloud: the panel requested a server " + action + "; it begins in 1 s.");

        // The hook always runs before the action is queued, even when the hook throws.
        runPreShutdownHook(action);
        schedule(action);
    }

    /** A failing hook must not stand between the request and its action. */
    private void runPreShutdownHook(String action) {
        try {
            preShutdownHook.run();
        } catch (RuntimeException ex) {
            LOGGER.log(Level.WARNING, "UltiCloud: the pre-shutdown hook failed before the server "
                    + action + "; the action continues.", ex);
        }
    }

    private void schedule(String action) {
        try {
            if (ACTION_STOP.equals(action)) {
                executor.scheduleStop();
            } else {
                executor.scheduleRestart();
            }
        } catch (RuntimeException ex) {
            // The result is already sent, so no error reply is possible.
            LOGGER.log(Level.SEVERE, "UltiCloud: could not schedule the server "
                    + action + "; the result was already sent.", ex);
        }
    }

    private void record(RemoteActionLog.Entry entry) {
        if (actionLog != null) {
            actionLog.accept(entry);
        }
    }

    /** The audit record's action type for a power action. */
    private static String actionType(String action) {
        // For example, restart gives server.power.restart.
        return TYPE + "." + action;
    }

    /** Platform actions for the power operations. */
    interface PowerExecutor {

        /** Whether this server is able to restart. */
        boolean restartSupported();

        void scheduleStop();

        void scheduleRestart();
    }
}
