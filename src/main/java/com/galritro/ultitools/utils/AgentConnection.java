package com.galritro.ultitools.utils;

import com.galritro.ultitools.websocket.PanelConnectionLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * The UltiCloud agent connection state machine, kept apart from the transport so the lifecycle can
 * be exercised deterministically against a fake socket and the server contract (the protocol-v2
 * handshake and the close/refusal taxonomy).
 *
 * <p>The state machine owns the connection lifecycle only: dialing with the bearer credential, the
 * handshake response deadline, heartbeat supervision, bounded reconnection with jittered backoff for
 * normal failures, the independent long backoff for abuse limits, the bounded superseded backoff, the
 * stop cases that need the owner to act, and the fixed retry interval for plan limits. Protocol
 * payload handling is reported to its {@link Listener}.
 *
 * <p>Every connection attempt carries a generation stamp. Anything from a superseded attempt is
 * dropped, so a retry cycle and a {@link #reconnectNow()} can never both dial at once.
 */
final class AgentConnection {

    /** HTTP refusal statuses the server sends before the WebSocket upgrade. */
    static final int HTTP_INVALID_CREDENTIAL = 401;
    static final int HTTP_PLAN_LIMIT = 402;
    static final int HTTP_UPGRADE_REQUIRED = 426;
    static final int HTTP_TOO_MANY_REQUESTS = 429;
    /** Any other 4xx is retried with the long backoff. */
    static final int HTTP_CLIENT_ERROR_MIN = 400;
    static final int HTTP_CLIENT_ERROR_MAX = 499;

    /** Close codes the server uses for the WebSocket phase of the same outcomes. */
    static final int CLOSE_PLAN_LIMIT = 4402;
    /** The server replaced this connection with another one using the same credential. */
    static final int CLOSE_SUPERSEDED = 4000;
    static final int CLOSE_INVALID_HELLO = 4400;
    static final int CLOSE_REVOKED = 4401;
    static final int CLOSE_NO_HELLO = 4408;
    static final int CLOSE_PROTOCOL_MISMATCH = 4426;
    static final int CLOSE_ABUSE_RATE = 4429;
    static final int CLOSE_NORMAL = 1000;
    static final int CLOSE_NEVER_CONNECTED = -1;

    /** Contention between two live agents ends after this many connections, so they stop oscillating. */
    static final int SUPERSEDED_STOP_AFTER = 3;
    /** How long the agent waits before trying again after a plan-limit refusal. */
    static final long PLAN_LIMIT_RETRY_MS = 15L * 60L * 1000L;
    /** Upper bound on a {@code Retry-After}, so one bad value cannot stall the port indefinitely. */
    static final long RETRY_AFTER_MAX_SECONDS = 60L * 60L;
    /**
     * A connection that lived at least this long before it was superseded was real, so the next
     * contention starts a fresh streak rather than continuing one that already spent its allowance.
     */
    static final long SUPERSEDED_RESET_MS = 10L * 60L * 1000L;

    static final long HANDSHAKE_DEADLINE_MS = 15_000L;
    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final long HEARTBEAT_INTERVAL_MS = 30_000L;
    static final long HEARTBEAT_TIMEOUT_MS = 90_000L;

    /** Application heartbeat frames of the v2 protocol. */
    static final String HEARTBEAT_PING = "ping";
    static final String HEARTBEAT_PONG = "pong";

    static final String AUTHORIZATION_HEADER = "Authorization";
    /** Request headers of the v2 handshake. */
    static final String PROTOCOL_HEADER = "X-UltiCloud-Protocol";
    static final String FRAMEWORK_HEADER = "X-UltiCloud-Framework";
    /** Response header naming the oldest framework the server still accepts. */
    static final String MIN_FRAMEWORK_HEADER = "X-UltiCloud-Min-Framework";
    static final String PROTOCOL_VERSION = "2";

    /** Maps a pre-upgrade refusal to its recovery behaviour. */
    static Disposition forRefusal(int httpStatus) {
        switch (httpStatus) {
            case HTTP_INVALID_CREDENTIAL:
                return Disposition.STOP_DELETE_CREDENTIAL;
            case HTTP_UPGRADE_REQUIRED:
                return Disposition.STOP_KEEP_CREDENTIAL;
            case HTTP_TOO_MANY_REQUESTS:
                return Disposition.RETRY_LONG;
            case HTTP_PLAN_LIMIT:
                return Disposition.PLAN_LIMIT;
            default:
                // Any other 4xx is retried with the long backoff. Statuses outside 400–499,
                // including 5xx, take the ordinary backoff.
                if (httpStatus >= HTTP_CLIENT_ERROR_MIN && httpStatus <= HTTP_CLIENT_ERROR_MAX) {
                    return Disposition.RETRY_LONG;
                }
                return Disposition.RETRY;
        }
    }

    /** Maps a WebSocket close code to its recovery behaviour. */
    static Disposition forClose(int code) {
        switch (code) {
            case CLOSE_INVALID_HELLO:
            case CLOSE_ABUSE_RATE:
            case CLOSE_SUPERSEDED:
                // A superseded close is sent to the long backoff here, but handleClosed sends it
                // to the superseded-streak logic instead.
                return Disposition.RETRY_LONG;
            case CLOSE_REVOKED:
                return Disposition.STOP_DELETE_CREDENTIAL;
            case CLOSE_PROTOCOL_MISMATCH:
                return Disposition.STOP_KEEP_CREDENTIAL;
            case CLOSE_PLAN_LIMIT:
                return Disposition.PLAN_LIMIT;
            default:
                return Disposition.RETRY;
        }
    }

    /** How the client recovers from an outcome. */
    enum Disposition {
        /** Ordinary failure: bounded reconnection with jittered backoff. */
        RETRY,
        /** Abuse-protection outcome: independent long backoff. */
        RETRY_LONG,
        /**
         * Plan limit: a refusal waits a fixed interval, a close waits the first step of the
         * ordinary backoff.
         */
        PLAN_LIMIT,
        /** Server revoked the token: stop and delete only the saved credential. */
        STOP_DELETE_CREDENTIAL,
        /** Protocol mismatch: stop and keep credentials, the user must upgrade. */
        STOP_KEEP_CREDENTIAL
    }

    /** Externally visible connection state, surfaced by the diagnostics API. */
    enum State {
        IDLE,
        CONNECTING,
        OPEN,
        BACKOFF,
        PLAN_LIMITED,
        STOPPED,
        /** Stopped: the server rejected the saved credential. */
        CREDENTIAL_REJECTED,
        /** Stopped: the panel requires a newer build or protocol than the one running. */
        UPGRADE_REQUIRED,
        /** Stopped: another connection kept replacing this one. */
        SUPERSEDED,
        /** Stopped: the saved credential was minted for a different server id. */
        SERVER_ID_MISMATCH
    }

    /** Result of a {@link #reconnectNow()} request. */
    enum ReconnectOutcome {
        STARTED,
        ALREADY_OPEN,
        ALREADY_CONNECTING,
        UPGRADE_REQUIRED,
        NOT_RUNNING
    }

    /**
     * Receives connection events. Every callback runs outside the connection's lock, so an
     * implementation may call back into this object.
     */
    interface Listener {
        default void onStateChanged(State state) {
        }

        /**
         * The server rejected the saved credential, with the HTTP status or close code and the
         * request id when the server sent one. Reconnection stops.
         */
        default void onCredentialRejected(int statusOrCloseCode, String requestIdOrNull) {
        }

        /** The panel requires a newer framework or protocol. Reconnection stops. */
        default void onUpgradeRequired(String minFrameworkOrNull, String requestIdOrNull) {
        }

        /** Two live agents keep fighting over the credential. Reconnection stops. */
        default void onSuperseded() {
        }

        /**
         * The stored credential was minted for a different server id. The connection is closed and
         * reconnection stops.
         */
        default void onServerIdMismatch() {
        }

        /** The panel refused the plan. Fired once per refusal episode; may arrive off the main thread. */
        default void onPlanLimited(UpgradeRejection notice) {
        }

        /** The connection opened; it counts as established once {@link #markEstablished()} runs. */
        default void onOpened() {
        }

        /** A complete text frame arrived. The heartbeat reply is never delivered here. */
        default void onText(String text) {
        }
    }

    /**
     * The reconnect and supervision delays. Production uses {@link #defaults()}; {@link #of} lets
     * other values be supplied.
     */
    static final class Timing {
        final long handshakeDeadlineMs;
        final long heartbeatIntervalMs;
        final long heartbeatTimeoutMs;
        final long supersededResetMs;
        final long planLimitRetryMs;

        private Timing(long handshakeDeadlineMs, long heartbeatIntervalMs, long heartbeatTimeoutMs,
                       long supersededResetMs, long planLimitRetryMs) {
            this.handshakeDeadlineMs = handshakeDeadlineMs;
            this.heartbeatIntervalMs = heartbeatIntervalMs;
            this.heartbeatTimeoutMs = heartbeatTimeoutMs;
            this.supersededResetMs = supersededResetMs;
            this.planLimitRetryMs = planLimitRetryMs;
        }

        static Timing defaults() {
            return new Timing(HANDSHAKE_DEADLINE_MS, HEARTBEAT_INTERVAL_MS, HEARTBEAT_TIMEOUT_MS,
                    SUPERSEDED_RESET_MS, PLAN_LIMIT_RETRY_MS);
        }

        static Timing of(long handshakeDeadlineMs, long heartbeatIntervalMs, long heartbeatTimeoutMs,
                         long supersededResetMs, long planLimitRetryMs) {
            return new Timing(handshakeDeadlineMs, heartbeatIntervalMs, heartbeatTimeoutMs,
                    supersededResetMs, planLimitRetryMs);
        }
    }

    /** Production wiring: the real socket and random reconnection jitter. */
    AgentConnection(URI endpoint, Supplier<String> bearerSupplier, String frameworkVersion,
                    ScheduledExecutorService scheduler, Listener listener) {
        this(endpoint, bearerSupplier, frameworkVersion, scheduler, listener,
                realSockets(CONNECT_TIMEOUT_MS, PanelConnectionLog::log),
                new ReconnectPolicy(() -> ThreadLocalRandom.current().nextDouble()),
                System::currentTimeMillis, Timing.defaults(), PanelConnectionLog::log);
    }

    /** Fully injected wiring. */
    AgentConnection(URI endpoint, Supplier<String> bearerSupplier, String frameworkVersion,
                    ScheduledExecutorService scheduler, Listener listener, SocketFactory sockets,
                    ReconnectPolicy policy, LongSupplier clock, Timing timing,
                    BiConsumer<Level, String> log) {
        this.endpoint = endpoint;
        this.bearerSupplier = bearerSupplier;
        this.frameworkVersion = frameworkVersion;
        this.scheduler = scheduler;
        this.listener = listener;
        this.sockets = sockets;
        this.policy = policy;
        this.clock = clock;
        this.timing = timing;
        this.log = log;
    }

    /**
     * The real WebSocket transport: a new socket per attempt, so a stale attempt can never share
     * state with its successor.
     */
    static SocketFactory realSockets(int connectTimeoutMs, BiConsumer<Level, String> log) {
        return (uri, headers, events) -> {
            AgentSocket socket = new AgentSocket(uri, headers, connectTimeoutMs, events, log);
            socket.connect();
            return socket;
        };
    }

    /** The handshake request headers: the bearer credential, the protocol version and the framework version. */
    Map<String, String> buildHeaders(String bearer) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(AUTHORIZATION_HEADER, "Bearer " + bearer);
        headers.put(PROTOCOL_HEADER, PROTOCOL_VERSION);
        headers.put(FRAMEWORK_HEADER, frameworkVersion);
        return Collections.unmodifiableMap(headers);
    }

    /** Starts a connection cycle with a fresh retry budget. Ignored while one is running. */
    void start() {
        // The state and bearer are each checked twice. The supplier is called outside the lock
        // because it may be slow or re-enter this object, so the state is re-checked after it
        // returns.
        synchronized (this) {
            if (!isStartable(state)) {
                return;
            }
        }
        String bearer = readBearer();
        Effects out = new Effects();
        synchronized (this) {
            if (!isStartable(state)) {
                return;
            }
            resetCycle();
            // A missing or blank credential ends the cycle as STOPPED. The generation is bumped so
            // nothing from a previous attempt can act afterwards.
            if (bearer == null) {
                generation++;
                moveTo(State.STOPPED, out);
            } else {
                beginAttempt(bearer, out);
            }
        }
        out.run();
    }

    /** Stops the cycle, cancelling every scheduled action, and closes the live connection. */
    void stop() {
        Effects out = new Effects();
        Handle toClose;
        synchronized (this) {
            // Bumping the generation makes every pending retry, deadline, heartbeat and posted
            // socket event a no-op, even one already queued on the scheduler.
            generation++;
            cancelRetry();
            cancelTimers();
            toClose = handle;
            handle = null;
            planEpisode = false;
            planNoticeSent = false;
            moveTo(State.STOPPED, out);
        }
        if (toClose != null) {
            // The close is queued after the STOPPED notification, so listeners see the state
            // change before the socket is torn down.
            out.add(() -> toClose.closeAttempt(CLOSE_NORMAL, "stopping"));
        }
        out.run();
    }

    /**
     * Reconnects now while waiting for a retry, or after the superseded stop (which also resets the
     * retry budget). Refused while a connection is active or the cycle is not running.
     */
    ReconnectOutcome reconnectNow() {
        ReconnectOutcome refusal;
        synchronized (this) {
            refusal = reconnectRefusal(state);
        }
        if (refusal != null) {
            return refusal;
        }
        String bearer = readBearer();
        Effects out = new Effects();
        ReconnectOutcome outcome;
        synchronized (this) {
            outcome = reconnectRefusal(state);
            if (outcome != null) {
                return outcome;
            }
            outcome = ReconnectOutcome.STARTED;
            // The retry budget is reset only on the path out of the superseded stop. From BACKOFF
            // or PLAN_LIMITED the existing counters carry on.
            if (state == State.SUPERSEDED) {
                // Reconnecting after the superseded stop is an explicit request for another cycle.
                resetCycle();
            }
            cancelRetry();
            if (bearer == null) {
                generation++;
                moveTo(State.STOPPED, out);
                // Reported as NOT_RUNNING because no attempt was started even though the request
                // was accepted.
                outcome = ReconnectOutcome.NOT_RUNNING;
            } else {
                beginAttempt(bearer, out);
            }
        }
        out.run();
        return outcome;
    }

    private static ReconnectOutcome reconnectRefusal(State s) {
        switch (s) {
            case OPEN:
                return ReconnectOutcome.ALREADY_OPEN;
            case CONNECTING:
                return ReconnectOutcome.ALREADY_CONNECTING;
            case UPGRADE_REQUIRED:
                return ReconnectOutcome.UPGRADE_REQUIRED;
            case BACKOFF:
            case PLAN_LIMITED:
            case SUPERSEDED:
                // Waiting for a retry or stopped by contention: reconnecting is allowed here.
                return null;
            default:
                return ReconnectOutcome.NOT_RUNNING;
        }
    }

    /** Marks the open connection as authenticated: clears the backoff and starts the heartbeat. */
    void markEstablished() {
        synchronized (this) {
            if (state != State.OPEN) {
                return;
            }
            established = true;
            cancelDeadline();
            normalFailures = 0;
            longFailures = 0;
            attemptsSinceEstablished = 0;
            // Guards against a second markEstablished on the same connection scheduling a second
            // heartbeat chain.
            if (heartbeatFuture == null) {
                // Seeding the pong time here gives the first tick a full timeout window instead of
                // measuring from an older connection.
                lastPongMillis = clock.getAsLong();
                scheduleHeartbeat(generation);
            }
        }
    }

    /** Drops the open connection and retries with the normal backoff. */
    void abandonAttempt(String reason) {
        Effects out = new Effects();
        Handle toClose;
        synchronized (this) {
            if (state != State.OPEN) {
                return;
            }
            toClose = handle;
            handle = null;
            retryNormal(reason, out);
        }
        if (toClose != null) {
            toClose.closeAttempt(CLOSE_NORMAL, reason);
        }
        out.run();
    }

    /** Abandons the open connection on the scheduler, unless a newer attempt replaced it first. */
    void reconnectForNewHello(String reason) {
        long id;
        synchronized (this) {
            if (state != State.OPEN) {
                return;
            }
            id = generation;
        }
        // The abandon is posted rather than run inline, so it can be called from within a listener
        // callback. The captured generation drops it if a newer attempt has started by the time it
        // runs.
        post(() -> {
            synchronized (this) {
                // A different generation means this connection was already replaced or ended, so
                // abandoning now would wrongly hit the new attempt.
                if (id != generation) {
                    return;
                }
            }
            abandonAttempt(reason);
        });
    }

    /** Closes the open connection and stops because the credential belongs to another server id. */
    void stopForServerIdMismatch() {
        Effects out = new Effects();
        Handle toClose;
        synchronized (this) {
            if (state != State.OPEN) {
                return;
            }
            toClose = handle;
            // The handle is captured before terminal() clears it, so the live socket can still be
            // closed outside the lock.
            terminal(State.SERVER_ID_MISMATCH, listener::onServerIdMismatch, out);
        }
        if (toClose != null) {
            toClose.closeAttempt(CLOSE_NORMAL, "server id mismatch");
        }
        out.run();
    }

    private final URI endpoint;
    private final Supplier<String> bearerSupplier;
    private final String frameworkVersion;
    private final ScheduledExecutorService scheduler;
    private final Listener listener;
    private final SocketFactory sockets;
    private final ReconnectPolicy policy;
    private final LongSupplier clock;
    private final Timing timing;
    private final BiConsumer<Level, String> log;

    private State state = State.IDLE;
    /** Incremented on every cycle change and every attempt: anything from an older value is stale. */
    private long generation;
    private Handle handle;
    /** Attempts since the last established connection. */
    private int attemptsSinceEstablished;
    /** The most recently started attempt number, kept for the return value of {@link #attempt()}. */
    private int currentAttemptNumber;
    /** Consecutive normal failures since the last established connection; feeds the normal backoff. */
    private int normalFailures;
    /** Consecutive long-backoff failures since the last established connection; feeds the long backoff. */
    private int longFailures;
    private int consecutiveSuperseded;
    private long openedAtMillis;
    /** True once {@link #markEstablished()} ran for the current attempt. */
    private boolean established;
    private ScheduledFuture<?> retryFuture;
    private ScheduledFuture<?> deadlineFuture;
    private ScheduledFuture<?> heartbeatFuture;
    private long lastPongMillis;
    private long retryAtMillis;
    /** True while a plan-limit episode is being retried. */
    private boolean planEpisode;
    /** True once {@code onPlanLimited} fired for the current episode; repeats log at debug. */
    private boolean planNoticeSent;

    State state() {
        synchronized (this) {
            return state;
        }
    }

    int attempt() {
        synchronized (this) {
            return currentAttemptNumber;
        }
    }

    /** Milliseconds on this object's clock when the next attempt is scheduled, or {@code 0}. */
    long nextRetryAtMillis() {
        synchronized (this) {
            return retryFuture == null ? 0L : retryAtMillis;
        }
    }

    String frameworkVersion() {
        return frameworkVersion;
    }

    /** True only once the current connection was marked established. */
    boolean isEstablished() {
        synchronized (this) {
            return state == State.OPEN && established;
        }
    }

    /**
     * Sends a full text frame on the live connection. Returns {@code false} when there is none or
     * the send failed.
     */
    boolean send(String text) {
        Handle h;
        synchronized (this) {
            if (state != State.OPEN) {
                return false;
            }
            h = handle;
        }
        // The handle is used outside the lock; a send racing a close may still go to the old
        // socket, and the handle reports that as false.
        return h != null && h.sendText(text);
    }

    /**
     * Only stopped or idle states may start a cycle. Calling start while CONNECTING, OPEN, BACKOFF
     * or PLAN_LIMITED is a no-op.
     */
    private static boolean isStartable(State s) {
        return s == State.IDLE || s == State.STOPPED || s == State.CREDENTIAL_REJECTED
                || s == State.UPGRADE_REQUIRED || s == State.SUPERSEDED
                || s == State.SERVER_ID_MISMATCH;
    }

    /** Clears every counter and flag; the next cycle starts from a clean retry budget. */
    private void resetCycle() {
        // This also cancels any pending retry, so a restart cannot leave an old retry waiting to
        // dial.
        cancelRetry();
        attemptsSinceEstablished = 0;
        normalFailures = 0;
        longFailures = 0;
        consecutiveSuperseded = 0;
        planEpisode = false;
        planNoticeSent = false;
    }

    /**
     * A retry is logged quietly only after the episode's notice was sent, so the first plan-limit
     * message is always visible.
     */
    private boolean silent() {
        return planEpisode && planNoticeSent;
    }

    private void beginAttempt(String bearer, Effects out) {
        // The pre-increment makes every earlier timer, socket event and retry stale, so only this
        // attempt's callbacks are acted on.
        final long id = ++generation;
        // The counter is reset only when an attempt is marked established, so the number shown in
        // log lines keeps rising across failed retries.
        attemptsSinceEstablished++;
        currentAttemptNumber = attemptsSinceEstablished;
        handle = null;
        established = false;
        moveTo(State.CONNECTING, out);
        // Cancelling here also drops a heartbeat left over from an earlier open connection, so it
        // cannot tick against the new attempt.
        cancelTimers();
        try {
            deadlineFuture = scheduler.schedule(() -> handshakeDeadline(id),
                    timing.handshakeDeadlineMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // The scheduler is shutting down; no deadline is armed for this attempt.
        }
        final Map<String, String> headers = buildHeaders(bearer);
        out.log(silent() ? Level.FINE : Level.INFO,
                "UltiCloud: connecting to " + endpoint + " (attempt " + currentAttemptNumber + ").");
        // Opening the socket is deferred into the effects so it runs after the lock is released
        // and after the CONNECTING state change is published. A fake socket that reports events
        // synchronously then still sees the new generation.
        out.add(() -> openSocket(id, headers));
    }

    /** Runs outside the lock, after the state change was published. */
    private void openSocket(long id, Map<String, String> headers) {
        Handle opened;
        try {
            opened = sockets.open(endpoint, headers, new AttemptEvents(id));
        } catch (RuntimeException e) {
            // The failure is posted to the scheduler rather than handled inline. This keeps every
            // state transition on the scheduler path, and the generation check drops it if the
            // attempt was already replaced.
            post(() -> onAttemptFailed(id, "could not open the connection (" + e.getClass().getSimpleName() + ")"));
            return;
        }
        boolean keep;
        synchronized (this) {
            // If stop, a terminal outcome or a retry bumped the generation while open() was
            // blocking, the socket belongs to no attempt and must not be adopted.
            keep = id == generation;
            if (keep) {
                handle = opened;
            }
        }
        if (!keep && opened != null) {
            // The attempt was cancelled while the handshake was in flight.
            opened.closeAttempt(CLOSE_NORMAL, "stale attempt");
        }
    }

    // ---- socket events ----

    /** Callback for one socket attempt; events are dropped once {@code generation} moved on. */
    private final class AttemptEvents implements SocketEvents {
        private final long id;

        AttemptEvents(long id) {
            this.id = id;
        }

        @Override
        public void onOpen() {
            post(() -> handleOpen(id));
        }

        @Override
        public void onText(String text) {
            post(() -> handleText(id, text));
        }

        @Override
        public void onUpgradeRefused(int httpStatus, UpgradeRejection rejection) {
            post(() -> handleRefused(id, httpStatus, rejection));
        }

        @Override
        public void onClosed(int code, String reason, boolean remote) {
            post(() -> handleClosed(id, code));
        }
    }

    private void handleOpen(long id) {
        Effects out = new Effects();
        synchronized (this) {
            if (id != generation || state != State.CONNECTING) {
                return;
            }
            moveTo(State.OPEN, out);
            // A newly opened connection is not established until the listener calls
            // markEstablished. Until then the handshake deadline stays armed and treats a missing
            // welcome as a timeout.
            established = false;
            openedAtMillis = clock.getAsLong();
            // Reaching OPEN during a plan-limit episode means the limit has lifted. The episode is
            // closed and the backoff counters are reset so a later failure starts from the first
            // step.
            if (planEpisode) {
                planEpisode = false;
                planNoticeSent = false;
                normalFailures = 0;
                longFailures = 0;
                out.log(Level.INFO, "UltiCloud: the plan limit no longer applies; this server is connected again.");
            }
            out.add(listener::onOpened);
        }
        out.run();
    }

    private void handleText(long id, String text) {
        synchronized (this) {
            if (id != generation || state != State.OPEN) {
                return;
            }
            // Pongs are consumed here and never reach the listener. Any other text is delivered
            // outside the lock.
            if (HEARTBEAT_PONG.equals(text)) {
                lastPongMillis = clock.getAsLong();
                return;
            }
        }
        listener.onText(text);
    }

    private void handleRefused(long id, int status, UpgradeRejection rejection) {
        Effects out = new Effects();
        synchronized (this) {
            if (id != generation || state != State.CONNECTING) {
                return;
            }
            // rejection must not be null here; a null code only drops the suffix from the reason.
            String reason = "HTTP " + status + (rejection.code() == null ? "" : " " + rejection.code());
            switch (forRefusal(status)) {
                case STOP_DELETE_CREDENTIAL:
                    terminal(State.CREDENTIAL_REJECTED,
                            () -> listener.onCredentialRejected(status, rejection.requestId()), out);
                    break;
                case STOP_KEEP_CREDENTIAL:
                    terminal(State.UPGRADE_REQUIRED,
                            () -> listener.onUpgradeRequired(rejection.minFramework(), rejection.requestId()), out);
                    break;
                case PLAN_LIMIT:
                    planLimitRefusal(rejection, reason, out);
                    break;
                case RETRY_LONG:
                    retryLong(reason, rejection.retryAfterSeconds(), out);
                    break;
                default:
                    retryNormal(reason, out);
                    break;
            }
        }
        out.run();
    }

    private void handleClosed(long id, int code) {
        Effects out = new Effects();
        synchronized (this) {
            // Closes that arrive after a retry or terminal state was entered are ignored, as are
            // those from an older generation.
            if (id != generation || (state != State.CONNECTING && state != State.OPEN)) {
                return;
            }
            boolean wasOpen = state == State.OPEN;
            long openFor = wasOpen ? clock.getAsLong() - openedAtMillis : 0L;
            // CLOSE_NEVER_CONNECTED takes the default ordinary retry in forClose.
            String reason = code == CLOSE_NEVER_CONNECTED ? "could not connect" : ("closed " + code);
            switch (forClose(code)) {
                case STOP_DELETE_CREDENTIAL:
                    terminal(State.CREDENTIAL_REJECTED,
                            () -> listener.onCredentialRejected(code, null), out);
                    break;
                case STOP_KEEP_CREDENTIAL:
                    terminal(State.UPGRADE_REQUIRED, () -> listener.onUpgradeRequired(null, null), out);
                    break;
                case PLAN_LIMIT:
                    planLimitClose(reason, out);
                    break;
                case RETRY_LONG:
                    if (code == CLOSE_SUPERSEDED) {
                        // Only a connection that was open for at least supersededResetMs resets
                        // the streak. A close while still CONNECTING counts as open for 0 ms.
                        superseded(wasOpen && openFor >= timing.supersededResetMs, out);
                    } else {
                        retryLong(reason, -1L, out);
                    }
                    break;
                default:
                    retryNormal(reason, out);
                    break;
            }
        }
        out.run();
    }

    private void onAttemptFailed(long id, String reason) {
        Effects out = new Effects();
        synchronized (this) {
            if (id != generation || (state != State.CONNECTING && state != State.OPEN)) {
                return;
            }
            retryNormal(reason, out);
        }
        out.run();
    }

    // ---- retry decisions ----

    private void planLimitRefusal(UpgradeRejection rejection, String reason, Effects out) {
        // These are read before the flags are set below. The first refusal of an episode therefore
        // logs at INFO and fires onPlanLimited once, and later refusals in the same episode log at
        // FINE.
        boolean firstOfEpisode = !planNoticeSent;
        boolean quiet = silent();
        planEpisode = true;
        planNoticeSent = true;
        scheduleRetry(State.PLAN_LIMITED, timing.planLimitRetryMs, reason, quiet ? Level.FINE : Level.INFO, out);
        if (firstOfEpisode) {
            out.add(() -> listener.onPlanLimited(rejection));
        }
    }

    private void planLimitClose(String reason, Effects out) {
        // A WebSocket close carries no Retry-After: wait the ordinary backoff, but say that a plan
        // limit was the cause so the operator can tell it apart from a network failure.
        planEpisode = true;
        // A close does not count as the episode's notice, so the next plan-limit refusal still
        // fires onPlanLimited and logs at INFO.
        planNoticeSent = false;
        // Step 0 of the ordinary backoff is used and normalFailures is left unchanged, so repeated
        // plan-limit closes do not grow the delay.
        scheduleRetry(State.PLAN_LIMITED, policy.delayMillis(0), reason, Level.INFO, out);
    }

    /** A different outcome ends a plan-limit episode. */
    private void endPlanEpisode() {
        planEpisode = false;
        planNoticeSent = false;
    }

    private void retryNormal(String reason, Effects out) {
        endPlanEpisode();
        long delay = policy.delayMillis(normalFailures);
        normalFailures = bump(normalFailures);
        scheduleRetry(State.BACKOFF, delay, reason, Level.INFO, out);
    }

    private void retryLong(String reason, long retryAfterSeconds, Effects out) {
        endPlanEpisode();
        long delay = policy.longDelayMillis(longFailures);
        longFailures = bump(longFailures);
        if (retryAfterSeconds >= 0L) {
            // A Retry-After can only lengthen the computed backoff, and the result is capped at
            // one hour. For example, a backoff of 20 000 ms with Retry-After 120 gives 120 000 ms,
            // and Retry-After 7200 gives 3 600 000 ms. A negative value means none was sent.
            delay = Math.min(RETRY_AFTER_MAX_SECONDS * 1000L, Math.max(delay, retryAfterSeconds * 1000L));
        }
        scheduleRetry(State.BACKOFF, delay, reason, Level.INFO, out);
    }

    private void superseded(boolean afterLongLivedConnection, Effects out) {
        endPlanEpisode();
        // A connection that lived a while was real: the next contention starts a fresh streak too.
        consecutiveSuperseded = afterLongLivedConnection ? 1 : bump(consecutiveSuperseded);
        if (consecutiveSuperseded >= SUPERSEDED_STOP_AFTER) {
            terminal(State.SUPERSEDED, listener::onSuperseded, out);
            return;
        }
        // Superseded retries share the long-backoff counter with abuse outcomes, so mixed 4000 and
        // 4429 closes keep growing one backoff.
        long delay = policy.longDelayMillis(longFailures);
        longFailures = bump(longFailures);
        // The reason is passed as null so scheduleRetry logs nothing itself; the dedicated warning
        // is logged only if the retry was actually scheduled.
        if (scheduleRetry(State.BACKOFF, delay, null, Level.INFO, out)) {
            out.log(Level.WARNING, "UltiCloud: another connection is using this server's credential "
                    + "and replaced this one (close 4000); retrying in " + seconds(delay) + " s.");
        }
    }

    /** Schedules the next attempt and reports why the previous one ended. */
    private boolean scheduleRetry(State next, long delayMs, String reason, Level level, Effects out) {
        // Taking a new generation for the retry invalidates the deadline, heartbeat and socket
        // events of the attempt that just ended, as well as any older retry token.
        final long token = ++generation;
        handle = null;
        cancelRetry();
        cancelTimers();
        moveTo(next, out);
        try {
            retryFuture = scheduler.schedule(() -> runRetry(token), delayMs, TimeUnit.MILLISECONDS);
            // This is recorded only after schedule() succeeded, so a rejected schedule never
            // advertises a retry time.
            retryAtMillis = clock.getAsLong() + delayMs;
        } catch (RejectedExecutionException ignored) {
            // A scheduler that refuses new tasks can never run the retry. The cycle therefore ends
            // as STOPPED and the caller's follow-up warning is skipped because false is returned.
            moveTo(State.STOPPED, out);
            return false;
        }
        if (reason != null) {
            out.log(level, "UltiCloud: connection attempt " + currentAttemptNumber + " failed ("
                    + reason + "); retrying in " + seconds(delayMs) + " s.");
        }
        return true;
    }

    private void runRetry(long token) {
        synchronized (this) {
            // The state and token are each checked before and after reading the bearer, since stop
            // or reconnectNow may run while the supplier is called.
            if (token != generation || (state != State.BACKOFF && state != State.PLAN_LIMITED)) {
                return;
            }
        }
        String bearer = readBearer();
        Effects out = new Effects();
        synchronized (this) {
            if (token != generation || (state != State.BACKOFF && state != State.PLAN_LIMITED)) {
                return;
            }
            retryFuture = null;
            retryAtMillis = 0L;
            if (bearer == null) {
                generation++;
                moveTo(State.STOPPED, out);
            } else {
                beginAttempt(bearer, out);
            }
        }
        out.run();
    }

    /** Ends the cycle. Clearing {@code planEpisode} keeps {@code silent} from hiding it. */
    private void terminal(State terminalState, Runnable callback, Effects out) {
        // Bumping the generation ensures no pending retry or late socket event can revive a
        // stopped cycle.
        generation++;
        handle = null;
        cancelRetry();
        cancelTimers();
        planEpisode = false;
        planNoticeSent = false;
        moveTo(terminalState, out);
        // The callback runs after the state change notification, outside the lock.
        out.add(callback);
    }

    // ---- deadlines, heartbeat ----

    private void handshakeDeadline(long id) {
        Effects out = new Effects();
        Handle toClose;
        synchronized (this) {
            // The same deadline covers two phases: no HTTP upgrade response while CONNECTING, and
            // no welcome after OPEN before markEstablished.
            boolean awaitingWelcome = state == State.OPEN && !established;
            if (id != generation || (state != State.CONNECTING && !awaitingWelcome)) {
                return;
            }
            deadlineFuture = null;
            toClose = handle;
            handle = null;
            retryNormal((awaitingWelcome ? "no welcome within " : "no handshake response within ")
                    + seconds(timing.handshakeDeadlineMs) + " s", out);
        }
        if (toClose != null) {
            toClose.closeAttempt(CLOSE_NORMAL, "handshake timeout");
        }
        out.run();
    }

    private void scheduleHeartbeat(long id) {
        try {
            heartbeatFuture = scheduler.schedule(() -> heartbeatTick(id),
                    timing.heartbeatIntervalMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            heartbeatFuture = null;
        }
    }

    private void heartbeatTick(long id) {
        Effects out = new Effects();
        Handle target;
        boolean timedOut;
        synchronized (this) {
            if (id != generation || state != State.OPEN) {
                return;
            }
            heartbeatFuture = null;
            target = handle;
            // The timeout is measured from the last pong, not the last ping. With the defaults,
            // three intervals of 30 s pass without a reply before the 90 s limit is reached.
            timedOut = clock.getAsLong() - lastPongMillis >= timing.heartbeatTimeoutMs;
            if (timedOut) {
                handle = null;
                retryNormal("no heartbeat reply within " + seconds(timing.heartbeatTimeoutMs) + " s", out);
            } else {
                // The next tick is scheduled before the ping is sent, so a send that fails or
                // blocks outside the lock does not break the chain. A missing pong is caught by
                // the timeout.
                scheduleHeartbeat(id);
            }
        }
        if (target != null) {
            if (timedOut) {
                target.closeAttempt(CLOSE_NORMAL, "heartbeat timeout");
            } else {
                target.sendText(HEARTBEAT_PING);
            }
        }
        out.run();
    }

    // ---- plumbing ----

    private void cancelDeadline() {
        if (deadlineFuture != null) {
            deadlineFuture.cancel(false);
            deadlineFuture = null;
        }
    }

    private void cancelTimers() {
        cancelDeadline();
        if (heartbeatFuture != null) {
            heartbeatFuture.cancel(false);
            heartbeatFuture = null;
        }
    }

    private void cancelRetry() {
        if (retryFuture != null) {
            retryFuture.cancel(false);
            retryFuture = null;
        }
        retryAtMillis = 0L;
    }

    private void moveTo(State next, Effects out) {
        // Re-entering the same state sends no notification, so listeners see only real
        // transitions.
        if (state == next) {
            return;
        }
        state = next;
        out.add(() -> listener.onStateChanged(next));
    }

    private String readBearer() {
        try {
            String bearer = bearerSupplier.get();
            // A blank, null or throwing supplier is treated as no credential, which stops the
            // cycle instead of dialing.
            return bearer == null || bearer.trim().isEmpty() ? null : bearer;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void post(Runnable task) {
        try {
            scheduler.execute(task);
        } catch (RejectedExecutionException ignored) {
            // The scheduler is shutting down: there is nothing left to react to the event.
        }
    }

    private static int bump(int counter) {
        // Counters saturate at 1000 so they cannot overflow however long the failures continue.
        return counter >= 1000 ? counter : counter + 1;
    }

    private static long seconds(long millis) {
        // Rounds up so a sub-second delay is reported as 1 s rather than 0 s. For example, 1500 ms
        // gives 2 s.
        return (millis + 999L) / 1000L;
    }

    /**
     * State changes and log lines produced while the connection monitor is held, delivered only
     * after it is released so a listener or a logger can never re-enter the state machine.
     */
    private final class Effects {
        private final List<Runnable> actions = new ArrayList<>();

        void add(Runnable action) {
            actions.add(action);
        }

        void log(final Level level, final String message) {
            actions.add(() -> {
                log.accept(level, message);
            });
        }

        void run() {
            // Actions run in the order they were queued, so state notifications, log lines and
            // socket opens keep the order in which they were decided under the lock.
            for (Runnable action : actions) {
                try {
                    action.run();
                } catch (RuntimeException e) {
                    // One failing observer must not stop the others, or the state machine.
                    log.accept(Level.WARNING, "UltiCloud: a connection callback failed: " + e.getClass().getName());
                }
            }
        }
    }

    /* ---------------------------------------------------------------------
       Transport seam: the real WebSocket in production, a fake in tests.
       --------------------------------------------------------------------- */

    /** Opens transport connections; production speaks real WebSockets. */
    interface SocketFactory {
        /**
         * Starts one connection attempt. Its outcome is reported through the {@link SocketEvents}
         * instance supplied here.
         */
        Handle open(URI endpoint, Map<String, String> headers, SocketEvents events);
    }

    /** The connection of one attempt. */
    interface Handle {
        /** Closes the attempt with the given close code and reason. */
        void closeAttempt(int code, String reason);

        /** Sends one full text frame. Returns {@code false} when it could not be sent. */
        boolean sendText(String text);
    }

    /** Events of one socket attempt. */
    interface SocketEvents {
        /** The handshake completed and the connection is open. */
        void onOpen();

        /** One complete text frame. */
        void onText(String text);

        /** The handshake itself was refused; no connection was established. */
        void onUpgradeRefused(int httpStatus, UpgradeRejection rejection);

        /** The attempt ended: closed, failed to connect, or was aborted. */
        void onClosed(int code, String reason, boolean remote);
    }
}
