package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;
import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.entities.Capability;
import com.galritro.ultitools.exceptions.DataAccessException;
import com.galritro.ultitools.manager.LogStreamManager;
import com.galritro.ultitools.websocket.PanelConnectionLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All UltiCloud state that belongs to one linked server, owned as a unit.
 *
 * <p>Work that was already running when the session was replaced can still
 * finish: cancelling a future does not stop a call that has started. The
 * checks for whether this session is still current keep such work from
 * committing a credential or state into the next session.
 */
final class CloudSession {

    /** The session currently in effect. */
    private static volatile CloudSession current = new CloudSession();

    /** Set once this session is invalidated; never cleared. */
    private volatile boolean invalidated;

    /**
     * Set when {@link #invalidate()} cancelled a pending device login; read and
     * cleared by {@link CloudSession#consumePendingCancellation()}.
     */
    private volatile boolean pendingAuthenticationCancelled;


    /** The linked credential, or {@code null} before linking and after logout. */
    private volatile ServerCredential credential;

    /**
     * Reliable transport buffer. {@link #offerReliableEvent} reads
     * {@link #cloudOutbox} exactly once, so an offer lands on one coherent
     * buffer. Non-null from adoption to discard.
     */
    private volatile CloudOutbox cloudOutbox;

    /** Command idempotency memory, lifecycle-paired with the buffer. */
    private volatile CommandDedupeSet commandDedupe;

    /**
     * The file persisting {@link #cloudOutbox} and {@link #commandDedupe},
     * present exactly when those are (adoption creates it, discard detaches it).
     */
    private volatile CloudStateStore cloudState;

    /** The server id {@link #cloudState} is pinned to, for periodic flushes. */
    private volatile String cloudStateServerId;

    /**
     * Dedupe ledger target for the adopted server. Non-null exactly when
     * {@link #cloudState} is.
     */
    private volatile SessionDedupeLedger.Target ledgerTarget;

    /**
     * The periodic flush chain, rescheduled on the agent executor.
     * {@link #startConnection} arms it.
     */
    private volatile ScheduledFuture<?> stateFlushTask;

    /** Set once a flush failure has been logged; cleared by the next successful flush. */
    private volatile boolean stateFlushFailureLogged;

    /** The agent connection, or null when none is running. */
    private AgentConnection agentConnection;

    /**
     * The current connection's listener, kept so a credential rotation can
     * update it. Null between runs.
     */
    private SessionAgentListener agentListener;

    /** The protocol for the connection that is open now, null between runs. */
    private volatile AgentProtocol agentProtocol;

    private ScheduledExecutorService agentExecutor;

    /** The clock the current connection was born with, read back for diagnostics. */
    private LongSupplier agentClock = System::currentTimeMillis;

    private static volatile URI agentEndpointOverride;
    private static volatile ReconnectPolicy agentPolicyOverride;
    private static volatile AgentConnection.Timing agentTimingOverride;
    private static volatile Supplier<ScheduledExecutorService> agentExecutorOverride;
    private static volatile AgentConnection.SocketFactory agentSocketsOverride;
    private static volatile LongSupplier agentClockOverride;

    private final DeviceAuthorizationClient deviceClient = new DeviceAuthorizationClient();

    /**
     * Dedicated executor the device-login poll runs on. Created on demand and
     * shut down when polling stops, so an idle session owns no thread.
     */
    private ScheduledExecutorService pollExecutor;
    private ScheduledFuture<?> pollTask;

    static CloudSession current() {
        return current;
    }

    /**
     * Swaps in a session with no device login pending, marks the old one
     * invalidated, and returns the new one.
     */
    static synchronized CloudSession startNew() {
        CloudSession previous = current;
        CloudSession next = new CloudSession();
        // The new session becomes current before the old one is invalidated. From this point every
        // guard in the old session that compares against current() refuses to act, even while
        // invalidate() is still running.
        current = next;
        // Flushes the reliable state and stops the old connection.
        previous.invalidate();
        return next;
    }

    /**
     * Test teardown: stops the current session, replaces it, and resets every
     * test seam.
     */
    static void resetForTesting() {
        current.stopConnection();
        current.stopPolling();
        current = new CloudSession();
        setDeviceSeamsForTesting(null, null, null);
        setAgentEndpointOverrideForTesting(null);
        setAgentTimingOverrideForTesting(null, null);
        setAgentRuntimeForTesting(null, null, null);
    }

    /**
     * Marks the session dead, stops log streaming and its poller, flushes the
     * reliable state and stops the socket. Idempotent.
     */
    synchronized void invalidate() {
        // This is set first so that steps already scheduled on the poll or agent executors see a
        // dead session from now on.
        invalidated = true;
        shutdownLogStreamManager();
        // Only a poll still scheduled counts as a cancelled login.
        if (pollTask != null) {
            pendingAuthenticationCancelled = true;
        }
        stopPolling();
        // One last write before the socket stops.
        flushCloudState();
        stopConnection();
    }

    private void shutdownLogStreamManager() {
        UltiTools plugin = UltiTools.getInstance();
        if (plugin == null) {
            return;
        }
        try {
            LogStreamManager logStreamManager = plugin.getLogStreamManager();
            if (logStreamManager != null) {
                logStreamManager.shutdown();
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE,
                "Error shutting down log stream manager during session invalidation: " + e.getMessage());
        }
    }

    /**
     * Test-only: marks the session dead without stopping its poller, so a
     * test can fire an already-scheduled task and watch the guard refuse it.
     */
    synchronized void markInvalidatedForTesting() {
        invalidated = true;
    }

    boolean isCurrent() {
        return !invalidated;
    }

    /** Whether logout has anything to act on: a credential or a cancelled pending login. */
    boolean hasAnythingToClear() {
        return credential != null || pendingAuthenticationCancelled;
    }

    /**
     * Clears the cancellation mark and reports whether it was set.
     */
    synchronized boolean consumePendingCancellation() {
        boolean cancelled = pendingAuthenticationCancelled;
        pendingAuthenticationCancelled = false;
        return cancelled;
    }

    /**
     * Completes a logout for {@code retiring}: deletes its stored credential if
     * it still matches, then drops the credential from this session even when
     * the delete fails.
     *
     * @throws DataAccessException the stored credential could not be deleted
     */
    synchronized void completeCredentialLogout(ServerCredential retiring) {
        try {
            ServerCredentialStore.deleteIfMatches(retiring.getCredentialId());
        } finally {
            credential = null;
        }
    }

    /**
     * Cancels the in-flight device-login poll, if any. Idempotent.
     */
    synchronized void stopPolling() {
        if (pollTask != null) {
            pollTask.cancel(false);
            pollTask = null;
        }
        if (pollExecutor != null) {
            pollExecutor.shutdown();
            pollExecutor = null;
        }
    }

    /**
     * Loads this server's stored credential into the session and adopts its
     * reliable state.
     *
     * @return true when a credential is now held
     */
    synchronized boolean loadServerCredential() {
        // A session that has already been swapped out by startNew but not yet invalidated fails
        // the current() check, so it cannot load a credential into itself.
        if (invalidated || this != current()) {
            return false;
        }
        ServerCredential loaded = ServerCredentialStore.load();
        credential = loaded;
        if (loaded == null) {
            return false;
        }
        adoptCloudState(loaded);
        return true;
    }

    /**
     * Starts the agent connection if a credential is held. Idempotent, and
     * refuses to act once this session is invalidated.
     */
    synchronized void startConnection() {
        // These checks make the method idempotent. It also refuses a dead or replaced session, and
        // it refuses to start a connection without a credential.
        if (invalidated || this != current() || credential == null || agentConnection != null) {
            return;
        }
        URI endpoint = agentEndpointOverride != null
            ? agentEndpointOverride
            : AgentEndpoint.fromApiUrl(HttpRequestUtils.getBaseUrl());
        agentExecutor = agentExecutorOverride != null
            ? agentExecutorOverride.get()
            : Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "UltiTools-Cloud-Agent");
                thread.setDaemon(true);
                return thread;
            });
        SessionAgentListener listener = new SessionAgentListener();
        ReconnectPolicy policy = agentPolicyOverride != null
            ? agentPolicyOverride
            : new ReconnectPolicy(() -> ThreadLocalRandom.current().nextDouble());
        AgentConnection.Timing timing = agentTimingOverride != null
            ? agentTimingOverride
            : AgentConnection.Timing.defaults();
        agentClock = agentClockOverride != null ? agentClockOverride : System::currentTimeMillis;
        AgentConnection.SocketFactory sockets = agentSocketsOverride != null
            ? agentSocketsOverride
            : AgentConnection.realSockets(AgentConnection.CONNECT_TIMEOUT_MS, PanelConnectionLog::log);
        // The bearer is read fresh for each connection attempt.
        agentConnection = new AgentConnection(
            endpoint, listener::readBearer, CloudAuthManager.runningFrameworkVersion(),
            agentExecutor, listener, sockets, policy, agentClock, timing,
            PanelConnectionLog::log
        );
        // This is assigned before start is queued. live() compares agentConnection with this
        // field, so every callback from the new connection would be ignored while it is null.
        listener.connection = agentConnection;
        agentListener = listener;
        // The connection is started on its own executor, not on the thread holding the session
        // lock.
        agentExecutor.execute(listener.connection::start);
        // This needs agentExecutor, which is set just above. Without reliable state it does
        // nothing.
        scheduleStateFlush();
    }

    /**
     * Stops the agent connection. Idempotent.
     */
    synchronized void stopConnection() {
        // The flush chain is cancelled first, so no further tick is queued on the executor that is
        // about to shut down.
        cancelStateFlushTask();
        AgentConnection previous = agentConnection;
        agentConnection = null;
        agentListener = null;
        // The protocol is detached and closed before the connection stops. After that,
        // offerReliableEvent only buffers and no longer sends.
        AgentProtocol protocol = agentProtocol;
        agentProtocol = null;
        if (protocol != null) {
            protocol.onClose();
        }
        if (previous != null) {
            previous.stop();
        }
        if (agentExecutor != null) {
            agentExecutor.shutdown();
            agentExecutor = null;
        }
    }

    /**
     * The reliable transport entry point. Buffers the event, and sends it
     * immediately when a protocol is open; otherwise it waits in the buffer.
     * A no-op without a buffer or without {@link Capability#PLAYER_EVENTS}.
     *
     * @param type   the reliable event type
     * @param record the event payload
     */
    synchronized void offerReliableEvent(String type, JsonObject record) {
        // The field is read once. If it were read twice, a concurrent discard could make the null
        // check and the enqueue see different buffers.
        CloudOutbox buffer = cloudOutbox;
        if (buffer == null || !Capability.PLAYER_EVENTS.isEnabled()) {
            return;
        }
        CloudOutbox.Entry entry = buffer.enqueue(type, record);
        AgentProtocol protocol = agentProtocol;
        if (protocol != null) {
            // The entry is already in the buffer before it is sent, so a send that does not arrive
            // can still be delivered from the buffer later.
            protocol.sendReliable(entry);
        }
    }

    /**
     * The open socket's protocol session, or null between connections.
     */
    AgentProtocol agentProtocol() {
        return agentProtocol;
    }

    /**
     * Builds the protocol for a newly opened connection. Without installed
     * cloud features it announces only the framework capabilities and
     * settings; otherwise the features supply them and register their
     * handlers on the protocol.
     */
    private AgentProtocol newProtocol(AgentConnection connection) {
        // This can be null, for example after a rejection has cleared the credential. In that case
        // the protocol is built with a null server id.
        ServerCredential linked = credential;
        String serverId = linked == null ? null : linked.getServerId();
        CloudFeatures features = CloudFeatures.installed();
        if (features == null) {
            // Without installed features every enabled capability is accepted, and no handlers are
            // registered on the router.
            return new AgentProtocol(connection, cloudOutbox, commandDedupe, serverId,
                CloudSession::frameworkCapabilities, CloudSession::frameworkSettings,
                capability -> true, capability -> "This capability is not available on this server.",
                agentClock);
        }
        AgentCapabilities capabilities = features.capabilities();
        AgentProtocol protocol = new AgentProtocol(connection, cloudOutbox, commandDedupe, serverId,
            capabilities::helloCapabilities, features::helloSettings,
                capabilities::enabled, capabilities::refusal, agentClock);
        // Features get rotateCredential as a callback, so a rotation arriving over the socket goes
        // through the same session guards.
        features.register(
            protocol.router(),
            protocol.channel(),
            protocol,
            this::rotateCredential,
            agentExecutor
        );
        return protocol;
    }

    /**
     * The capability names announced when no cloud features are installed.
     */
    static List<String> frameworkCapabilities() {
        List<String> names = new ArrayList<String>();
        addIf(names, Capability.MONITORING, "telemetry");
        addIf(names, Capability.LOGS, "logs");
        addIf(names, Capability.PLAYER_EVENTS, "events:players", "events:commands");
        addIf(names, Capability.COMMANDS, "commands");
        addIf(names, Capability.PLAYER_ACTIONS, "players:actions");
        addIf(names, Capability.FILE_READ, "files:read", "config:read");
        addIf(names, Capability.FILE_WRITE, "files:write", "config:write");
        addIf(names, Capability.FILE_DELETE, "files:delete");
        addIf(names, Capability.SERVER_PROPERTIES, "properties:read", "properties:write");
        // "power" and "link" are always announced, whatever the capabilities say.
        names.add("power");
        names.add("link");
        return names;
    }

    /**
     * Adds {@code contractNames} only while the capability is enabled.
     */
    private static void addIf(List<String> names, Capability capability, String... contractNames) {
        if (capability.isEnabled()) {
            names.addAll(Arrays.asList(contractNames));
        }
    }

    /**
     * The settings announced when no cloud features are installed; power
     * actions are reported as disabled.
     */
    static JsonObject frameworkSettings() {
        JsonObject settings = new JsonObject();
        // This matches the fact that no power handler is registered when there are no features.
        settings.addProperty("powerActionsEnabled", false);
        return settings;
    }

    /**
     * The reliable buffer. Null while logged out.
     */
    CloudOutbox cloudOutbox() {
        return cloudOutbox;
    }

    /**
     * Command idempotency memory. Null while logged out.
     */
    CommandDedupeSet commandDedupe() {
        return commandDedupe;
    }

    /**
     * The persistence file of this session's buffer. Null while logged out.
     */
    CloudStateStore cloudStateStore() {
        return cloudState;
    }

    /**
     * The dedupe ledger's target for this session. Null while logged out.
     */
    SessionDedupeLedger.Target ledgerTarget() {
        return ledgerTarget;
    }

    /**
     * Writes the buffer and dedupe memory to their file, if dirty. A failed
     * write is logged, not thrown.
     */
    synchronized void flushCloudState() {
        CloudStateStore store = cloudState;
        String serverId = cloudStateServerId;
        if (store == null || serverId == null) {
            return;
        }
        flushStateQuietly(store, serverId);
    }

    /**
     * Detaches the buffer, dedupe memory and their file from the session, then
     * deletes the file and clears the memory.
     */
    synchronized void discardCloudState() {
        cancelStateFlushTask();
        // Detach the ledger target before the file is deleted.
        ledgerTarget = null;
        CloudStateStore store = cloudState;
        cloudState = null;
        cloudStateServerId = null;
        CloudOutbox buffer = cloudOutbox;
        cloudOutbox = null;
        CommandDedupeSet dedupe = commandDedupe;
        commandDedupe = null;
        if (store != null) {
            try {
                store.detachAndDelete();
            } catch (RuntimeException failure) {
                PanelConnectionLog.log(Level.WARNING,
                    "UltiCloud: the buffered state file could not be deleted ("
                        + failure.getMessage()
                        + "). Delete it by hand; it is no longer used.");
            }
        }
        if (buffer != null) {
            buffer.clear();
        }
        if (dedupe != null) {
            dedupe.clear();
        }
    }

    /**
     * Builds fresh buffer and dedupe memory for a newly adopted credential and
     * loads their file. State already held for the same server id is kept;
     * state for another server is discarded first.
     */
    private void adoptCloudState(ServerCredential adopted) {
        if (cloudState != null) {
            // If the same server id is adopted again, the live buffer and dedupe memory are kept
            // as they are and are not reloaded from disk.
            if (adopted.getServerId().equals(cloudStateServerId)) {
                return;
            }
            // State from a different server is deleted before new state is built, so events for
            // one server are never sent under another server's id.
            discardCloudState();
        }
        // The buffer holds at most 1000 entries.
        CloudOutbox buffer = new CloudOutbox(1000, System::currentTimeMillis);
        // The dedupe memory holds at most 1000 command ids for 86_400_000 ms, which is 24 hours.
        CommandDedupeSet dedupe = new CommandDedupeSet(
            CommandDedupeSet.DEFAULT_DEDUPE_MAX, CommandDedupeSet.DEFAULT_DEDUPE_TTL_MS, System::currentTimeMillis);
        CloudStateStore store;
        try {
            store = new CloudStateStore(CloudStateStore.defaultPath(), buffer, dedupe);
        } catch (RuntimeException failure) {
            // The session is left without reliable state.
            PanelConnectionLog.log(Level.WARNING,
                "UltiCloud: the reliable delivery state has nowhere to live ("
                    + failure.getMessage()
                    + "). Buffered player join/leave events are kept in memory only.");
            // The fields stay null here, so offerReliableEvent becomes a no-op and no flush is
            // scheduled.
            return;
        }
        // The fields are assigned only after the store has been built, so they are either all set
        // or all null.
        cloudOutbox = buffer;
        commandDedupe = dedupe;
        cloudState = store;
        cloudStateServerId = adopted.getServerId();
        // The file is loaded only after cloudStateServerId is pinned, so a flush never writes
        // under a different id than the one that was loaded.
        store.load(adopted.getServerId());
        // The ledger target is set last. discardCloudState clears it first, which mirrors this
        // order.
        ledgerTarget = new SessionDedupeLedger.Target(dedupe, store, adopted.getServerId());
    }

    /**
     * The first flush is one interval after the connection starts.
     */
    private void scheduleStateFlush() {
        CloudStateStore store = cloudState;
        String serverId = cloudStateServerId;
        ScheduledExecutorService executor = agentExecutor;
        if (store == null || serverId == null || executor == null) {
            return;
        }
        scheduleStateFlush(store, serverId, executor);
    }

    private void scheduleStateFlush(CloudStateStore store, String serverId,
                                     ScheduledExecutorService executor) {
        try {
            // This schedules a one-shot task that re-arms itself after each flush. Unlike a
            // fixed-rate schedule, two flushes can never overlap.
            stateFlushTask = executor.schedule(
                new StateFlushTick(store, serverId, executor),
                STATE_FLUSH_INTERVAL_MS,
                TimeUnit.MILLISECONDS
            );
        } catch (RejectedExecutionException e) {
            // The executor was already shut down.
            stateFlushTask = null;
        }
    }

    private synchronized void cancelStateFlushTask() {
        ScheduledFuture<?> pending = stateFlushTask;
        stateFlushTask = null;
        if (pending != null) {
            pending.cancel(false);
        }
    }

    /**
     * One periodic flush; reschedules itself only while the captured store is
     * still the session's.
     */
    private final class StateFlushTick implements Runnable {
        private final CloudStateStore store;
        private final String serverId;
        private final ScheduledExecutorService executor;

        StateFlushTick(CloudStateStore store, String serverId, ScheduledExecutorService executor) {
            this.store = store;
            this.serverId = serverId;
            this.executor = executor;
        }

        @Override
        public void run() {
            flushStateQuietly(store, serverId);
            // The chain stops once the store has been discarded or replaced, or its executor has
            // been stopped. A tick that was already running still finishes its own flush. The
            // re-arm holds the session lock, so a cancel or restart never races it.
            synchronized (CloudSession.this) {
                if (cloudState == store && agentExecutor == executor) {
                    scheduleStateFlush(store, serverId, executor);
                }
            }
        }
    }

    /**
     * Flushes the store, logging only the first failure of a run of failures.
     */
    private void flushStateQuietly(CloudStateStore store, String serverId) {
        try {
            store.flushIfDirty(serverId);
            // A successful write re-arms the warning, so the next failure after a recovery is
            // logged again.
            stateFlushFailureLogged = false;
        } catch (RuntimeException failure) {
            if (!stateFlushFailureLogged) {
                stateFlushFailureLogged = true;
                // The "30 seconds" in this message matches STATE_FLUSH_INTERVAL_MS.
                PanelConnectionLog.log(Level.WARNING,
                    "UltiCloud: the reliable delivery state could not be saved ("
                        + failure.getMessage()
                        + "). It is retried every 30 seconds; buffered player join/leave events are lost if the server stops first.");
            }
        }
    }

    /**
     * Asks the connection to reconnect promptly and reports where that leaves
     * it, so a diagnostic command can say what actually happened.
     *
     * @return what this server's connection does right after the request
     */
    CloudAuthManager.ReconnectResult.Kind reconnectNow() {
        AgentConnection captured;
        synchronized (this) {
            // The lock is released before state() is read. restartForManualReconnect and the block
            // further down check again that nothing changed in between.
            if (invalidated || this != current() || credential == null) {
                return CloudAuthManager.ReconnectResult.Kind.NOT_LINKED;
            }
            captured = agentConnection;
        }
        // No connection counts as idle.
        AgentConnection.State state = captured == null
            ? AgentConnection.State.IDLE
            : captured.state();
        switch (state) {
            case OPEN:
                // An OPEN socket that is not yet established is reported as still connecting.
                return captured.isEstablished()
                    ? CloudAuthManager.ReconnectResult.Kind.ALREADY_CONNECTED
                    : CloudAuthManager.ReconnectResult.Kind.ALREADY_CONNECTING;
            case CONNECTING:
                return CloudAuthManager.ReconnectResult.Kind.ALREADY_CONNECTING;
            case UPGRADE_REQUIRED:
                return CloudAuthManager.ReconnectResult.Kind.UPGRADE_REQUIRED;
            case SERVER_ID_MISMATCH:
                // A reconnect cannot help this state.
                return CloudAuthManager.ReconnectResult.Kind.NOT_LINKED;
            case CREDENTIAL_REJECTED:
            case IDLE:
            case STOPPED:
                // These need a fresh connection, not a wake-up of the existing one. A rejected
                // connection still has a credential only when credentials.json held another one.
                return restartForManualReconnect(captured);
            default:
                break;
        }
        synchronized (this) {
            // This recheck covers a logout, replacement or restart that happened after the state
            // was read.
            if (invalidated || this != current() || agentConnection != captured) {
                return CloudAuthManager.ReconnectResult.Kind.NOT_LINKED;
            }
            // Wake the connection on its own executor.
            agentExecutor.execute(captured::reconnectNow);
        }
        return CloudAuthManager.ReconnectResult.Kind.STARTED;
    }

    /** Restarts the connection under the session lock if it is still the captured one. */
    private synchronized CloudAuthManager.ReconnectResult.Kind restartForManualReconnect(AgentConnection captured) {
        if (invalidated || this != current() || credential == null || agentConnection != captured) {
            return CloudAuthManager.ReconnectResult.Kind.NOT_LINKED;
        }
        // stop must come before start, because startConnection does nothing while agentConnection
        // is non-null.
        stopConnection();
        startConnection();
        return CloudAuthManager.ReconnectResult.Kind.STARTED;
    }

    /**
     * The agent connection's current state; STOPPED when there is no
     * connection.
     */
    synchronized AgentConnection.State connectionState() {
        return agentConnection == null ? AgentConnection.State.STOPPED : agentConnection.state();
    }

    synchronized String connectionDescription() {
        // connectionState() takes the same lock again, which Java allows. agentConnection
        // therefore cannot become null between the switch and the case bodies.
        switch (connectionState()) {
            case OPEN:
                return agentConnection.isEstablished() ? "connected" : "connecting";
            case CONNECTING:
                return "connecting";
            case UPGRADE_REQUIRED:
                return "stopped — this UltiTools version is no longer accepted; upgrade UltiTools";
            case SERVER_ID_MISMATCH:
                return "stopped — UltiCloud answered with a different server ID than this server "
                    + "is linked to; contact UltiCloud support, or run /ulticloud logout and then "
                    + "/ulticloud login";
            case BACKOFF:
                return "reconnecting in " + retryDelayUnits(1000) + " s (attempt "
                    + agentConnection.attempt() + ")";
            case SUPERSEDED:
                return "stopped — another connection is using this server's credential";
            case PLAN_LIMITED:
                return "paused — plan limit reached; retrying every 15 minutes (next in "
                    + retryDelayUnits(60_000) + " min). Run /ulticloud reconnect after renewing.";
            default:
                return "not connected";
        }
    }

    /**
     * Rounds the remaining delay until the next retry up to whole units, so a
     * pending retry never reads as 0.
     */
    private long retryDelayUnits(long unitMillis) {
        // A retry time that is already past is clamped to 0 rather than going negative.
        long remaining = Math.max(0L, agentConnection.nextRetryAtMillis() - agentClock.getAsLong());
        // This is ceiling division. With 1500 ms left and a unit of 1000, (1500 + 999) / 1000
        // gives 2; with 1 ms left it gives 1.
        return (remaining + unitMillis - 1) / unitMillis;
    }

    /** Per-test endpoint the agent connects to; {@code null} restores the derived default. */
    static void setAgentEndpointOverrideForTesting(URI endpoint) {
        agentEndpointOverride = endpoint;
    }

    /** Forces the retry policy and delivery intervals; {@code null} restores the defaults. */
    static void setAgentTimingOverrideForTesting(ReconnectPolicy policy, AgentConnection.Timing timing) {
        agentPolicyOverride = policy;
        agentTimingOverride = timing;
    }

    /**
     * Replaces the executor, socket source and clock; needed to run the
     * connection synchronously and without a network.
     */
    static void setAgentRuntimeForTesting(
            Supplier<ScheduledExecutorService> executors,
            AgentConnection.SocketFactory sockets,
            LongSupplier clock) {
        agentExecutorOverride = executors;
        agentSocketsOverride = sockets;
        agentClockOverride = clock;
    }

    /**
     * Acts on what the connection reports. Every callback re-checks under the
     * session lock that this attempt is still the live one, since a replaced
     * listener can still finish a callback it already entered.
     */
    private final class SessionAgentListener implements AgentConnection.Listener {
        private AgentConnection connection;
        /**
         * The stored credential id this connection authenticated with, and the
         * one the id-guarded delete must match.
         */
        private String attemptCredentialId;
        private boolean rejectionReported;
        private boolean upgradeReported;
        private boolean supersededReported;
        private boolean mismatchReported;

        /**
         * A callback counts only if the session is alive, still current, and this listener's
         * connection is still the session's connection.
         */
        private boolean live() {
            return !invalidated && CloudSession.this == current()
                && agentConnection == connection;
        }

        /** Keeps the id-guarded delete matching the credential after a rotation. */
        private void adoptRotation(String retiredId, String rotatedId) {
            // Only an id that this attempt actually used is replaced. A rotation of some other
            // credential leaves the attempt's id alone.
            if (retiredId != null && retiredId.equals(attemptCredentialId)) {
                attemptCredentialId = rotatedId;
            }
        }

        private String readBearer() {
            synchronized (CloudSession.this) {
                if (!live()) {
                    return null;
                }
                ServerCredential held = credential;
                // Remember which credential this attempt presents.
                attemptCredentialId = held == null ? null : held.getCredentialId();
                // A null bearer is returned once the listener is no longer live.
                return held == null ? null : held.bearerValue();
            }
        }

        @Override
        public void onOpened() {
            AgentProtocol protocol;
            synchronized (CloudSession.this) {
                if (!live()) {
                    return;
                }
                // The protocol is built under the lock, so it captures the outbox, dedupe memory
                // and credential of one consistent moment.
                protocol = newProtocol(connection);
                agentProtocol = protocol;
            }
            // Outside the lock, so opening the protocol does not hold up other
            // session calls.
            protocol.onOpen();
        }

        @Override
        public void onCredentialRejected(int code, String requestId) {
            synchronized (CloudSession.this) {
                // Each rejection is reported at most once per listener, which is per connection.
                if (!live() || rejectionReported) {
                    return;
                }
                rejectionReported = true;
                // The credential credentials.json still holds after this rejection, if any.
                ServerCredential kept = null;
                try {
                    // The delete happens only if the stored id still equals the one this attempt
                    // used. A credential saved in the meantime by a new login survives.
                    if (ServerCredentialStore.deleteIfMatches(attemptCredentialId)) {
                        PanelConnectionLog.log(Level.WARNING,
                            "UltiCloud rejected this server's credential (it was revoked or "
                                + "is no longer valid). The saved credential was deleted. Run "
                                + "/ulticloud login to link this server again." + requestSuffix(requestId));
                    } else {
                        // The store holds a different credential than the one
                        // this attempt used, so it is kept, and a reconnect uses it.
                        kept = ServerCredentialStore.load();
                        PanelConnectionLog.log(Level.WARNING,
                            "UltiCloud rejected the credential this connection used (it "
                                + "was revoked or is no longer valid). credentials.json now "
                                + "holds a different credential, so it was kept. Cloud features "
                                + "are stopped; run /ulticloud reconnect to connect with it."
                                + requestSuffix(requestId));
                    }
                } catch (DataAccessException failure) {
                    // The credential is still dropped from memory below; only
                    // the file on disk may still hold it.
                    PanelConnectionLog.log(Level.WARNING,
                        "UltiCloud rejected this server's credential, but the saved "
                            + "credential could not be deleted. Cloud features are stopped. "
                            + "Check credentials.json and run /ulticloud login again."
                            + requestSuffix(requestId));
                    // Returning from inside the catch still runs the finally block, so the memory
                    // state is cleared on this path too.
                    return;
                } finally {
                    // Reliable state follows the credential's lifecycle: it goes with a dropped
                    // credential and stays with a kept one of the same server.
                    if (kept == null) {
                        discardCloudState();
                    } else {
                        adoptCloudState(kept);
                    }
                    credential = kept;
                }
            }
        }

        @Override
        public void onUpgradeRequired(String minFramework, String requestId) {
            synchronized (CloudSession.this) {
                // The credential stays; only the connection stops.
                if (!live() || upgradeReported) {
                    return;
                }
                upgradeReported = true;
                PanelConnectionLog.log(Level.WARNING,
                    "UltiCloud refused this UltiTools version's protocol (HTTP 426). Cloud "
                        + "features are stopped until UltiTools is upgraded; this server "
                        + "stays linked." + requestSuffix(requestId)
                        + (minFramework == null
                            ? ""
                            : " UltiCloud requires UltiTools " + minFramework + " or later."));
            }
        }

        @Override
        public void onSuperseded() {
            synchronized (CloudSession.this) {
                if (!live() || supersededReported) {
                    return;
                }
                supersededReported = true;
                PanelConnectionLog.log(Level.WARNING,
                    "UltiCloud closed this server's connection three times because another "
                        + "connection uses the same credential. Reconnecting has stopped; make "
                        + "sure only one server uses this credential, then restart the server "
                        + "or run /ulticloud login.");
            }
        }

        @Override
        public void onPlanLimited(UpgradeRejection notice) {
            synchronized (CloudSession.this) {
                // This has no once-only flag, so every plan-limit notice is logged.
                if (!live()) {
                    return;
                }
                // A missing reason is shown as "plan_limit". Any other unknown code is shown
                // exactly as sent.
                String reason = "pro_expired_over_limit".equals(notice.planReason())
                    ? "the Pro plan expired and the account has more servers than its plan allows"
                    : notice.planReason() == null ? "plan_limit" : notice.planReason();
                PanelConnectionLog.log(Level.WARNING,
                    "UltiCloud has paused this server's connection because the account's plan limit was "
                        + "exceeded (" + reason + "). This server stays linked and UltiTools retries "
                        + "every 15 minutes; renew the plan or choose this server to keep, then wait for "
                        + "the next retry or run /ulticloud reconnect."
                        + (notice.graceEndedAt() == null ? "" : " Grace period ended at "
                        + notice.graceEndedAt() + ".")
                        + (notice.manageUrl() == null ? "" : " Manage the plan: " + notice.manageUrl())
                        + requestSuffix(notice.requestId()));
            }
        }

        @Override
        public void onServerIdMismatch() {
            synchronized (CloudSession.this) {
                if (!live() || mismatchReported) {
                    return;
                }
                mismatchReported = true;
                // The credential is left exactly as it is.
                UltiTools plugin = UltiTools.getInstance();
                // If the plugin is missing or has no translation, the key itself is logged,
                // because the key doubles as the English text.
                String text = plugin == null ? null : plugin.i18n(SERVER_ID_MISMATCH_KEY);
                PanelConnectionLog.log(Level.SEVERE, text == null
                    ? SERVER_ID_MISMATCH_KEY
                    : text);
            }
        }

        @Override
        public void onStateChanged(AgentConnection.State state) {
            // Any state other than OPEN ends the current protocol.
            AgentProtocol ended = null;
            synchronized (CloudSession.this) {
                if (!live()) {
                    return;
                }
                // This detaches at most once. A later non-OPEN state finds agentProtocol already
                // null.
                if (state != AgentConnection.State.OPEN && agentProtocol != null) {
                    ended = agentProtocol;
                    agentProtocol = null;
                }
            }
            if (ended != null) {
                // The protocol is closed outside the lock, as it is opened in onOpened.
                ended.onClose();
            }
        }

        @Override
        public void onText(String frame) {
            // Frames go to the protocol of the live connection.
            AgentProtocol protocol;
            synchronized (CloudSession.this) {
                if (!live()) {
                    return;
                }
                protocol = agentProtocol;
            }
            if (protocol != null) {
                // A frame that arrives between the socket opening and onOpened, when no protocol
                // is set yet, is dropped.
                protocol.onText(frame);
            }
        }
    }

    private static String requestSuffix(String requestId) {
        // No suffix when no request id was sent.
        return requestId == null ? "" : " (UltiCloud request ID " + requestId + ")";
    }

    boolean hasCredential() {
        return credential != null;
    }

    ServerCredential getCredential() {
        return credential;
    }

    /**
     * Persists {@code newCredential} and makes it the session's credential.
     *
     * @return false when the session was invalidated (or replaced) while the
     *         result was in flight, in which case nothing was written
     * @throws DataAccessException the disk refused the write; the session does
     *         not take the credential
     */
    synchronized boolean commitCredential(ServerCredential newCredential) {
        if (invalidated || this != current()) {
            UltiTools.getInstance().getLogger().log(
                Level.FINE, "Discarding a credential result that arrived after this session was invalidated");
            return false;
        }
        // The credential is saved before the field is set. If save throws, the session keeps its
        // previous credential and adopts no state.
        ServerCredentialStore.save(newCredential);
        credential = newCredential;
        // State is adopted only for a credential that is already on disk.
        adoptCloudState(newCredential);
        return true;
    }

    /**
     * Replaces the stored and held credential with a rotated one.
     *
     * @return false when the session is no longer current, holds no
     *         credential, or the store refused the replacement
     */
    synchronized boolean rotateCredential(String secret, String credentialId) {
        ServerCredential held = credential;
        if (invalidated || this != current() || held == null) {
            return false;
        }
        // The disk is updated first. If the replace is refused, memory and the listener keep the
        // old credential.
        if (!ServerCredentialStore.replace(held.getServerId(), secret, credentialId)) {
            return false;
        }
        // The server id is carried over from the held credential.
        credential = held.rotated(secret, credentialId);
        SessionAgentListener listener = agentListener;
        if (listener != null) {
            // This updates the id a rejection would delete, so the rotated credential, not the
            // retired one, is matched on disk.
            listener.adoptRotation(held.getCredentialId(), credentialId);
        }
        return true;
    }

    /**
     * Requests a device code and polls until the account finishes linking. Returns
     * immediately. Callbacks come on the poll thread.
     *
     * <p>Captures this session: if it is superseded while the poll is in
     * flight the login comes back through {@link #commitCredential(ServerCredential)}
     * and is discarded instead of being committed to the new session.
     */
    synchronized void beginDeviceLogin(CloudAuthManager.DeviceLoginListener listener) {
        // With a delay of 0 the code request still runs on the poll thread, so stopPolling can
        // cancel it before it starts.
        scheduleDeviceStep(() -> requestDeviceCode(listener), 0);
    }

    /**
     * The first leg of the device flow: request a code, report it, then chain
     * the poll.
     *
     * <p>Runs on the poll executor rather than the caller's thread, so
     * invalidation can stop it.
     */
    private void requestDeviceCode(CloudAuthManager.DeviceLoginListener listener) {
        if (!isCurrent()) {
            return;
        }
        DeviceAuthorizationClient.AuthorizeResult result;
        try {
            result = deviceClient().authorize(
                CloudAuthManager.runningFrameworkVersion(),
                CloudAuthManager.suggestedServerName(),
                CloudAuthManager.storedLegacyServerUuid()
            );
        } catch (RuntimeException e) {
            // An unexpected error is reported like a failed request.
            result = DeviceAuthorizationClient.AuthorizeResult.failed(
                "unexpected " + e.getClass().getSimpleName(), -1);
        }
        if (!result.isGranted()) {
            // The poller is stopped before the listener is told, so no thread lingers after a
            // failed request.
            stopPolling();
            if (isCurrent()) {
                // A failure is reported only to a session that is still current. A replaced
                // session's caller hears nothing.
                listener.onRequestFailed(result.failureReason());
            }
            return;
        }
        DeviceAuthorizationClient.Grant grant = result.grant();
        if (!isCurrent()) {
            // Disabled or reloaded while the request was in flight. Reporting a
            // code now would hand the caller a dead login, and starting the poll
            // would commit a credential into the next session.
            return;
        }
        // Report the code and start the poll in one step.
        listener.onCode(grant.verificationUri(), grant.userCode(),
            grant.verificationUriComplete(), grant.expiresInSeconds());
        startDevicePolling(grant, listener);
    }

    /**
     * Starts polling {@code grant} until it is granted, denied, rejected or
     * expired.
     */
    synchronized void startDevicePolling(
        DeviceAuthorizationClient.Grant grant, CloudAuthManager.DeviceLoginListener listener) {
        if (invalidated) {
            return;
        }
        DevicePoll poll = new DevicePoll(
            grant, listener, now() + grant.expiresInSeconds() * 1000L, grant.intervalSeconds() * 1000L);
        scheduleDeviceStep(() -> pollDeviceOnce(poll), poll.intervalMillis);
    }

    /** Schedules one device-login step against the current seam. */
    private synchronized boolean scheduleDeviceStep(Runnable step, long delayMillis) {
        // An invalidated session schedules nothing, so a tick that outlives invalidate() cannot
        // re-arm the poll.
        if (invalidated) {
            return false;
        }
        DeviceStepScheduler override = deviceSchedulerOverride;
        if (override != null) {
            // The seam's future is stored as pollTask, so invalidate() and stopPolling() cancel it
            // like a real future.
            pollTask = override.schedule(step, delayMillis);
            return true;
        }
        if (pollExecutor == null) {
            pollExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "UltiCloud-device-login");
                thread.setDaemon(true);
                return thread;
            });
        }
        // Each step replaces pollTask. Only the most recent step is cancelled, which is enough
        // because each step schedules the next one.
        pollTask = pollExecutor.schedule(step, delayMillis, TimeUnit.MILLISECONDS);
        return true;
    }

    /** One poll tick; reschedules itself until the pairing ends. */
    private void pollDeviceOnce(DevicePoll poll) {
        if (!isCurrent()) {
            return;
        }
        // The deadline is checked before the network call, so an expired code is never polled.
        if (now() >= poll.deadline) {
            finishDeviceLogin(poll, DeviceAuthorizationClient.PollResult.Kind.EXPIRED, null, null);
            return;
        }
        DeviceAuthorizationClient.PollResult result;
        try {
            result = deviceClient().pollToken(poll.grant.deviceCode());
        } catch (RuntimeException e) {
            // A failure costs one tick, not the login: the code is alive until
            // the deadline says otherwise.
            result = DeviceAuthorizationClient.PollResult.transientFailure(-1);
        }
        switch (result.kind()) {
            case GRANTED:
                completeDeviceLogin(poll, result.credential());
                return;
            case SLOW_DOWN:
                // Each slow-down adds 5000 ms, and the increase persists, for example 5000, then
                // 10000, then 15000 ms.
                poll.intervalMillis += SLOW_DOWN_INCREMENT_MS;
                scheduleDeviceStep(() -> pollDeviceOnce(poll), poll.intervalMillis);
                return;
            case TRANSIENT:
                // The larger of the interval and the retry hint is used, so a retry-after of zero
                // or below falls back to the normal interval.
                long retryAfterMillis = result.retryAfterSeconds() * 1000L;
                scheduleDeviceStep(
                    () -> pollDeviceOnce(poll), Math.max(poll.intervalMillis, retryAfterMillis));
                return;
            case EXPIRED:
            case DENIED:
            case REJECTED:
                finishDeviceLogin(poll, result.kind(), result.code(), result.message());
                return;
            default:
                // An unrecognised result keeps polling at the current interval instead of ending
                // the login.
                scheduleDeviceStep(() -> pollDeviceOnce(poll), poll.intervalMillis);
        }
    }

    /**
     * Stops the poll and reports a terminal outcome to the caller, unless this
     * session was replaced while the poll was in flight.
     */
    private void finishDeviceLogin(
        DevicePoll poll, DeviceAuthorizationClient.PollResult.Kind kind, String code, String message) {
        // The poller stops even when the session was replaced, so no daemon thread is left behind.
        stopPolling();
        if (!isCurrent()) {
            return;
        }
        Logger logger = UltiTools.getInstance().getLogger();
        if (kind == DeviceAuthorizationClient.PollResult.Kind.DENIED) {
            logger.log(Level.WARNING,
                "UltiCloud: linking was denied on the confirmation page. Run /ulticloud login to try again.");
            poll.listener.onDenied();
        } else if (kind == DeviceAuthorizationClient.PollResult.Kind.REJECTED) {
            logger.log(Level.WARNING, "UltiCloud: the device code request was rejected (" + code + "): " + message);
            poll.listener.onRejected(code, message);
        } else {
            logger.log(Level.WARNING,
                "UltiCloud: the device code expired before it was confirmed. "
                    + "Run /ulticloud login to get a new code.");
            poll.listener.onExpired();
        }
    }

    private DeviceAuthorizationClient deviceClient() {
        DeviceAuthorizationClient override = deviceClientOverride;
        return override != null ? override : deviceClient;
    }

    private static long now() {
        LongSupplier override = deviceClockOverride;
        return override != null ? override.getAsLong() : System.currentTimeMillis();
    }

    private void completeDeviceLogin(DevicePoll poll, ServerCredential granted) {
        // Commit before the completion callback and before the socket opens, so
        // the confirmation is only ever printed for a credential that is on
        // disk, and the connection never starts without one.
        boolean committed;
        try {
            // The commit happens while the poll step is still running. A session invalidated
            // mid-exchange makes commitCredential return false.
            committed = commitCredential(granted);
        } catch (DataAccessException e) {
            stopPolling();
            UltiTools.getInstance().getLogger().log(Level.WARNING,
                "UltiCloud: the server was linked, but its credential could not be saved ("
                    + e.getMessage() + "). Revoke it in the panel and run /ulticloud login again.");
            return;
        }
        stopPolling();
        if (!committed) {
            // The session died during this exchange. Its credential must not
            // become the next session's.
            return;
        }
        // A finished login clears the login rate limit.
        ApiRateLimiter.reset("login");
        UltiTools.getInstance().getLogger().log(
            Level.INFO,
            "UltiCloud: this server is now linked as " + granted.getServerName()
                + " (server ID " + granted.getServerId() + ")."
        );
        // The connection starts before onLinked, so by the time the caller hears of the link, the
        // connection has already been asked to start.
        startConnection();
        poll.listener.onLinked(granted.getServerName(), granted.getServerId());
    }

    /** One in-flight device-code login and its poll clock. */
    private static final class DevicePoll {

        private final DeviceAuthorizationClient.Grant grant;
        private final CloudAuthManager.DeviceLoginListener listener;
        private final long deadline;
        /**
         * This is changed only by poll steps. The single poll thread, or the seam, runs those one
         * at a time.
         */
        private long intervalMillis;

        DevicePoll(
            DeviceAuthorizationClient.Grant grant,
            CloudAuthManager.DeviceLoginListener listener,
            long deadline, long intervalMillis) {
            this.grant = grant;
            this.listener = listener;
            this.deadline = deadline;
            this.intervalMillis = intervalMillis;
        }
    }

    /**
     * How a poll step gets scheduled; replaceable so tests can observe delays
     * without waiting for them.
     */
    interface DeviceStepScheduler {

        ScheduledFuture<?> schedule(Runnable step, long delayMillis);
    }

    private static volatile DeviceAuthorizationClient deviceClientOverride;
    private static volatile DeviceStepScheduler deviceSchedulerOverride;
    private static volatile LongSupplier deviceClockOverride;

    /** Test seams for the device-login leg; {@code null} restores the defaults. */
    static void setDeviceSeamsForTesting(
        DeviceAuthorizationClient client, DeviceStepScheduler scheduler, LongSupplier clock) {
        deviceClientOverride = client;
        deviceSchedulerOverride = scheduler;
        deviceClockOverride = clock;
    }

    private static final long SLOW_DOWN_INCREMENT_MS = 5_000L;

    /** Interval between periodic flushes of the reliable state. */
    private static final long STATE_FLUSH_INTERVAL_MS = 30_000L;

    /** Translation key, and English fallback, for the server id mismatch warning. */
    static final String SERVER_ID_MISMATCH_KEY = "UltiCloud answered this server's connection with a different server ID than the one it is linked to. Reconnecting has stopped and the credential is kept. Contact UltiCloud support, or run /ulticloud logout and then /ulticloud login to link this server again.";
}
