/*
 * Runs the protocol session for one connection attempt. onOpen sends a single hello that lists
 * filtered capabilities and settings. onText parses each frame: welcome, ack and error go to their
 * handlers, and any other type goes to the router only once the session is established. The first
 * welcome sets the limits, the accepted capability set (its intersection with what the hello
 * declared) and the clock offset, then resends unacked outbox entries and reports overflow.
 * Handshake sends and every LiveChannel send pass through the single lock, while deferred listener
 * and connection actions run after it is released.
 */
package com.galritro.ultitools.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudLimits;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.PanelConnectionLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * The protocol session over one connection attempt: assembles the hello, enforces
 * the handshake before anything else may be sent, and handles "welcome" — server
 * id check, capability and limits negotiation, deduplication bookkeeping, the
 * gateway clock offset, outbox resend, and overflow notice. After welcome it routes
 * every other frame through {@link AgentMessageRouter}.
 *
 * <p>Session state is written under {@link #lock}; deferred listener actions are
 * run after the lock is released.
 */
final class AgentProtocol {

    /**
     * Capability name that inboundAllowed treats specially: it skips the accepted set and is
     * checked only against capabilityEnabled.
     */
    static final String MODULE_CAPABILITY_SENTINEL = "fromPayload:module";
    /**
     * Minimum gap per notice key before a repeated notice is logged at its own level again; inside
     * the gap it drops to FINE.
     */
    static final long NOTICE_INTERVAL_MS = 60_000L;
    /**
     * Caps both the hello's declared list and the welcome's accepted array; each name is also
     * limited to MAX_CAPABILITY_CHARS characters.
     */
    static final int MAX_CAPABILITIES = 64;
    static final int MAX_CAPABILITY_CHARS = 96;
    /**
     * Upper bound on ids in one ack frame; ackIds also rejects an ack with zero ids.
     */
    static final int MAX_ACK_IDS = 500;
    /**
     * Inclusive upper bound for the welcome's serverTime, which must also be non-negative.
     */
    private static final long MAX_TIMESTAMP = 8_640_000_000_000_000L;

    /** Lifecycle notifications, delivered outside the lock. */
    interface Listener {
        /**
         * Called when the welcome is accepted, or at registration if the session is already
         * established.
         */
        default void established(CloudChannel channel) {
        }

        /**
         * Called only when a session that had been established closes; a session that closes
         * before welcome does not fire it.
         */
        default void closed() {
        }
    }

    /**
     * Guards helloId, declared, welcomeSeen, closed and the notice timestamps, and serialises
     * handshake sends with handOff.
     */
    private final Object lock = new Object();

    private final AgentConnection connection;
    private final CloudOutbox outbox;
    private final CommandDedupeSet dedupe;
    private final String expectedServerId;
    private final Supplier<List<String>> capabilities;
    private final Supplier<JsonObject> settings;
    private final Predicate<String> capabilityEnabled;
    private final LongSupplier clock;
    private final BiConsumer<Level, String> log;
    private final AgentMessageRouter router;
    private final FramedChannel framed;
    /**
     * The one channel handed to the router and listeners; it reads the live limits and accepted
     * fields, so it follows the current negotiation.
     */
    private final CloudChannel channel = new LiveChannel();
    /**
     * Copy-on-write so registration can happen while onError or onWelcome iterates, without
     * locking.
     */
    private final List<Consumer<CloudRequest>> replyListeners =
            new CopyOnWriteArrayList<Consumer<CloudRequest>>();
    private final List<Listener> lifecycleListeners =
            new CopyOnWriteArrayList<Listener>();

    /**
     * Id of the hello sent on this session; it stays null until onOpen sends it, and the welcome's
     * replyTo must equal it.
     */
    private String helloId;
    /**
     * The capabilities listed in the sent hello; the welcome's accepted list is intersected with
     * this set.
     */
    private Set<String> declared = Collections.emptySet();
    /**
     * Set by the first welcome or by the first invalid frame before welcome; either way, no later
     * welcome is processed.
     */
    private boolean welcomeSeen;
    private boolean closed;
    /**
     * Last time each notice key was logged at its full level; see notice.
     */
    private final Map<String, Long> lastNotice = new HashMap<String, Long>();

    /** Read without the lock; written only under {@link #lock}. */
    private volatile boolean established;
    /**
     * Starts as the defaults, which bound frame parsing before welcome, and is replaced by the
     * welcome's limits.
     */
    private volatile CloudLimits limits = CloudLimits.defaults();
    private volatile Set<String> accepted = Collections.emptySet();
    /**
     * Gateway time minus local time at welcome, in milliseconds; it is zero until a welcome is
     * accepted.
     */
    private volatile long gatewayClockOffsetMillis;

    AgentProtocol(AgentConnection connection, CloudOutbox outbox, CommandDedupeSet dedupe,
                  String expectedServerId, Supplier<List<String>> capabilities,
                  Supplier<JsonObject> settings, Predicate<String> capabilityEnabled,
                  Function<String, String> refusalForCapability, LongSupplier clock) {
        // Uses PanelConnectionLog::log as the log sink.
        this(connection, outbox, dedupe, expectedServerId, capabilities, settings,
                capabilityEnabled, refusalForCapability, clock, PanelConnectionLog::log);
    }

    AgentProtocol(AgentConnection connection, CloudOutbox outbox, CommandDedupeSet dedupe,
                  String expectedServerId, Supplier<List<String>> capabilities,
                  Supplier<JsonObject> settings, Predicate<String> capabilityEnabled,
                  Function<String, String> refusalForCapability, LongSupplier clock,
                  BiConsumer<Level, String> log) {
        this.connection = Objects.requireNonNull(connection, "connection");
        // outbox and dedupe may be null; every use checks for that, and the session then skips
        // resend, ack handling, overflow reports and dedupe limits. A null expectedServerId turns
        // off the server id check.
        this.outbox = outbox;
        this.dedupe = dedupe;
        this.expectedServerId = expectedServerId;
        this.capabilities = Objects.requireNonNull(capabilities, "capabilities");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.capabilityEnabled = Objects.requireNonNull(capabilityEnabled, "capabilityEnabled");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.log = Objects.requireNonNull(log, "log");
        // The router asks inboundAllowed before routing a capability's message, so its decisions
        // follow the accepted set negotiated later.
        this.router = new AgentMessageRouter(this::inboundAllowed,
                Objects.requireNonNull(refusalForCapability, "refusalForCapability"), clock);
        // FramedChannel builds frames and passes the finished text back to handOff; it reads
        // establishment and limits through these references each time it sends.
        this.framed = new FramedChannel(this::handOff, this::isEstablished, this::limits,
                Ulid::next, clock);
    }

    AgentMessageRouter router() {
        return router;
    }

    CloudChannel channel() {
        return channel;
    }

    long gatewayClockOffsetMillis() {
        return gatewayClockOffsetMillis;
    }

    boolean isEstablished() {
        return established;
    }

    CloudLimits limits() {
        return limits;
    }

    Set<String> acceptedCapabilities() {
        return accepted;
    }

    /**
     * True when the capabilities this agent would declare now no longer match
     * those its hello declared on this open session.
     */
    boolean capabilitiesChangedSinceHello() {
        // Reads declared under the lock but calls the capability supplier outside it; returns
        // false before any hello or after close.
        Set<String> sent;
        synchronized (lock) {
            if (helloId == null || closed) {
                return false;
            }
            sent = declared;
        }
        // Compares as sets, so a supplier list with the same members in a new order counts as
        // unchanged.
        return !helloCapabilities().equals(sent);
    }

    /**
     * Asks the connection to dial a fresh session, so the next hello carries
     * up-to-date capabilities. Sends nothing itself.
     */
    void reconnectForNewHello(String reason) {
        connection.reconnectForNewHello(reason);
    }

    /** Receives every routed error-frame reply ({@code replyTo} present). */
    void addReplyListener(Consumer<CloudRequest> listener) {
        replyListeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /** Receives lifecycle transitions; late registration on an open session fires at once. */
    void addLifecycleListener(Listener listener) {
        lifecycleListeners.add(Objects.requireNonNull(listener, "listener"));
        // A listener added after welcome hears established immediately, outside the lock and
        // shielded by safely.
        if (established) {
            safely(() -> listener.established(channel));
        }
    }

    // ---- connection-facing entry points ----
    void onOpen() {
        // The hello payload is built before the lock is taken, so the capability and settings
        // suppliers never run under it.
        JsonObject data = new JsonObject();
        data.addProperty("framework", connection.frameworkVersion());
        // Protocol version 2; Welcome.read accepts only a welcome that also reports 2.
        data.addProperty("protocol", 2);
        Set<String> names = helloCapabilities();
        JsonArray array = new JsonArray();
        for (String name : names) {
            array.add(name);
        }
        data.add("capabilities", array);
        data.add("settings", helloSettings());
        synchronized (lock) {
            // Only the first call per session sends a hello; after close or on a second open
            // nothing is sent and the payload just built is dropped.
            if (helloId != null || closed) {
                return;
            }
            helloId = Ulid.next();
            // Recorded from the same set that filled the payload, in the same critical section as
            // the send.
            declared = Collections.unmodifiableSet(names);
            connection.send(new Envelope(helloId, "hello", clock.getAsLong(),
                    null, data).toJson());
        }
    }

    void onText(String text) {
        // Actions queued by handlers, some while holding the lock; they run only after the handler
        // returns, each through safely.
        List<Runnable> after = new ArrayList<Runnable>();
        Envelope parsed;
        try {
            // Before welcome the default limits bound the frame size; after welcome the negotiated
            // maxFrameBytes does.
            parsed = Envelope.parse(text, limits.maxFrameBytes());
        } catch (InvalidFrameException invalid) {
            // An unparseable frame on an established session still goes to the router as raw text;
            // before welcome it ends the attempt.
            if (established) {
                router.dispatch(text, channel);
            } else {
                refuseBeforeWelcome(invalid, after);
                for (Runnable action : after) {
                    safely(action);
                }
            }
            return;
        }
        // welcome, ack and error are handled here in any state; each handler applies its own state
        // checks.
        switch (parsed.type) {
            case "welcome":
                onWelcome(parsed, after);
                break;
            case "ack":
                onAck(parsed);
                break;
            case "error":
                onError(parsed, after);
                break;
            // Any other type is routed only once established; before that it is logged at FINE and
            // dropped without an answer.
            default:
                if (established) {
                    router.dispatch(text, channel);
                } else {
                    log.accept(Level.FINE, "UltiCloud: discarded a frame received before welcome.");
                }
        }
        for (Runnable action : after) {
            safely(action);
        }
    }

    void onClose() {
        // Only the first close counts; later calls return at once.
        boolean wasEstablished;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            wasEstablished = established;
            established = false;
        }
        // Listeners hear closed only if the session was established, so a session refused at
        // welcome closes without notifying them.
        if (wasEstablished) {
            for (Listener listener : lifecycleListeners) {
                safely(listener::closed);
            }
        }
    }

    /**
     * Sends one reliable event under the lock, subject to the accepted
     * capabilities and the negotiated frame limit. Returns false when the
     * session is not established, the capability is missing, or the send failed.
     */
    boolean sendReliable(CloudOutbox.Entry entry) {
        synchronized (lock) {
            // Checks run left to right: a closed or unestablished session, or a type whose
            // capability was not accepted, returns false before any frame is built. A frame over
            // the limit returns true from sendEntry without being sent.
            return established && !closed && outboundAllowed(entry.type()) && sendEntry(entry);
        }
    }

    // ---- handshake ----
    private void onWelcome(Envelope envelope, List<Runnable> after) {
        List<Listener> notify;
        synchronized (lock) {
            // A welcome after closure, or any welcome after the first, is ignored.
            if (closed || welcomeSeen) {
                log.accept(Level.FINE, "UltiCloud: ignored a repeated welcome.");
                return;
            }
            // Set before validation, so an invalid or mismatched welcome still uses up this
            // session's one welcome.
            welcomeSeen = true;
            Welcome welcome;
            try {
                welcome = Welcome.read(envelope, helloId);
            } catch (InvalidFrameException | IllegalArgumentException invalid) {
                // The refusal is sent while the lock is held and answers the welcome's own id;
                // abandoning the attempt is deferred until the lock is released.
                sendErrorUnlocked(envelope.id, "invalid_message",
                        "The welcome does not answer the hello or breaks the contract's limits.");
                notice(Level.WARNING, "invalid-welcome",
                        "UltiCloud: refused the gateway's welcome (invalid_message); "
                                + "the connection is retried.");
                after.add(() -> connection.abandonAttempt("invalid welcome"));
                return;
            }
            // When an expected id is set, a different serverId leaves the session unestablished
            // and stops the connection, with no error frame sent.
            if (expectedServerId != null && !expectedServerId.equals(welcome.serverId)) {
                after.add(connection::stopForServerIdMismatch);
                return;
            }
            // Only the intersection enters the effective set.
            limits = welcome.limits;
            // Order follows the welcome: declared {a, b} and accepted [c, b, a] give {b, a}, and a
            // name the hello never declared is dropped.
            Set<String> intersection = new LinkedHashSet<String>(welcome.accepted);
            intersection.retainAll(declared);
            accepted = Collections.unmodifiableSet(intersection);
            // Offset between the gateway's clock and the local clock.
            gatewayClockOffsetMillis = welcome.serverTime - clock.getAsLong();
            // Runs before the resend, so outbox capacity and dedupe bounds reflect the welcome
            // first, and the frames below are sized against the new limits stored above.
            applyLimits(welcome.limits);
            // Set before the lock is released, so channel sends made by listeners see an open
            // session; the resend below calls sendEntry directly and does not depend on it.
            established = true;
            connection.markEstablished();
            resendUnacked();
            reportOverflow();
            // The listener snapshot is taken under the lock; the callbacks run from the deferred
            // list after this handler returns.
            notify = new ArrayList<Listener>(lifecycleListeners);
        }
        log.accept(Level.INFO, "UltiCloud: connected.");
        for (Listener listener : notify) {
            after.add(() -> listener.established(channel));
        }
    }

    /** The first frame is not a welcome (or is invalid): answer, then retry. */
    private void refuseBeforeWelcome(InvalidFrameException invalid, List<Runnable> after) {
        // Same one-shot rule as onWelcome: only the first bad frame before any welcome is
        // answered, and a later one is only logged.
        synchronized (lock) {
            if (closed || welcomeSeen || established) {
                log.accept(Level.FINE, "UltiCloud: discarded an invalid frame received before welcome.");
                return;
            }
            welcomeSeen = true;
            // Answers whatever id the parser recovered from the bad frame.
            sendErrorUnlocked(invalid.replyTo(), "invalid_message",
                    "The frame before welcome is not a valid welcome answering the hello.");
            notice(Level.WARNING, "invalid-welcome",
                    "UltiCloud: refused the gateway's welcome (invalid_message); "
                            + "the connection is retried.");
            after.add(() -> connection.abandonAttempt("invalid welcome"));
        }
    }

    private void applyLimits(CloudLimits welcomeLimits) {
        if (outbox != null) {
            outbox.setCapacity(welcomeLimits.outboxMax());
        }
        if (dedupe != null) {
            // The TTL arrives in seconds and the dedupe set takes milliseconds, so 300 becomes
            // 300_000.
            dedupe.setLimits(welcomeLimits.commandDedupeMax(),
                    welcomeLimits.commandDedupeTtlSeconds() * 1000L);
        }
    }

    private void resendUnacked() {
        if (outbox == null) {
            return;
        }
        // Runs under the lock from onWelcome and walks entries in the order the outbox returns
        // them.
        for (CloudOutbox.Entry entry : outbox.unacked()) {
            if (!outboundAllowed(entry.type())) {
                continue; // never sent without the capability; stays unacked
            }
            if (!sendEntry(entry)) {
                return; // connection unavailable; the next welcome resends again
            }
        }
    }

    private void reportOverflow() {
        if (outbox == null) {
            return;
        }
        long dropped = outbox.droppedSinceLastReport();
        // Only a positive count is reported; zero or below sends nothing.
        if (dropped <= 0) {
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("dropped", dropped);
        // Sent with a fresh id and no replyTo, straight on the connection rather than through the
        // outbox.
        String text = new Envelope(Ulid.next(), "outbox.overflow",
                clock.getAsLong(), null, data).toJson();
        // A frame over the negotiated limit is never handed off; the counter keeps
        // accumulating and is reported next time.
        if (fits(text) && connection.send(text)) {
            // The count passed is the one that went out in this frame.
            outbox.markOverflowReported(dropped);
        }
    }

    private boolean sendEntry(CloudOutbox.Entry entry) {
        // The frame is rebuilt from the entry's own id and timestamp, so every resend of an entry
        // carries the same id and ts.
        String text = new Envelope(entry.id(), entry.type(), entry.ts(), null,
                entry.payload()).toJson();
        if (!fits(text)) {
            // Too large for the negotiated limit: keep, do not hand off.
            log.accept(Level.FINE, "UltiCloud: kept an outbox event exceeding maxFrameBytes unsent.");
            // Returning true lets resendUnacked move on to later entries and makes sendReliable
            // report success, although nothing was sent.
            return true;
        }
        return connection.send(text);
    }

    private boolean fits(String text) {
        // Measures UTF-8 bytes, not chars: the two-character string "éé" counts as 4 bytes.
        return text.getBytes(StandardCharsets.UTF_8).length <= limits.maxFrameBytes();
    }

    private void onAck(Envelope envelope) {
        // Reads the volatile flag without the lock; an ack before welcome is dropped with only a
        // FINE log.
        if (!established) {
            log.accept(Level.FINE, "UltiCloud: discarded an ack received before welcome.");
            return;
        }
        List<String> ids;
        try {
            ids = ackIds(envelope);
        } catch (InvalidFrameException invalid) {
            notice(Level.WARNING, "invalid-ack",
                    "UltiCloud: answered an invalid ack with invalid_message.");
            // The answer goes through the channel with type error, replying to the ack's id.
            channel.replyError(envelope.id, "error",
                    "invalid_message", "Payload does not match the message schema.", null);
            return;
        }
        if (outbox != null) {
            // Ids reach the outbox only when every one of them passed validation.
            outbox.ack(ids);
        }
    }

    private static List<String> ackIds(Envelope envelope) {
        PayloadReader reader = new PayloadReader(envelope.id, envelope.payload);
        reader.keys(new String[]{"ids"});
        // Requires 1 to MAX_ACK_IDS entries; each must be a JSON string matching the ULID pattern,
        // and one bad element rejects the whole ack.
        JsonArray ids = reader.array("ids", 1, MAX_ACK_IDS);
        List<String> result = new ArrayList<String>(ids.size());
        for (JsonElement element : ids) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()
                    || !ContractPrimitives.ULID.matcher(element.getAsString()).matches()) {
                throw new InvalidFrameException("invalid_message", envelope.id,
                        "Invalid ack id.");
            }
            result.add(element.getAsString());
        }
        return result;
    }

    private void onError(Envelope envelope, List<Runnable> after) {
        String code;
        try {
            PayloadReader reader = new PayloadReader(envelope.id, envelope.payload);
            reader.keys(new String[]{"code", "message"}, "details");
            // code must match ERROR_CODE within 1 to 64 characters; message is checked for a
            // length of 1 to 500, but its value is not used.
            code = reader.string("code", 1, 64, ERROR_CODE);
            reader.string("message", 1, 500, null);
        } catch (InvalidFrameException invalid) {
            // An error for an error is never answered with one.
            log.accept(Level.FINE, "UltiCloud: discarded an invalid error frame.");
            return;
        }
        if (envelope.replyTo != null) {
            // A correlated reply belongs to that request: hand it to each listener,
            // outside the lock via the deferred queue, and keep a diagnostic notice.
            CloudRequest request = envelope.request();
            for (Consumer<CloudRequest> listener : replyListeners) {
                after.add(() -> listener.accept(request));
            }
            synchronized (lock) {
                // Keyed by code, so repeated replies with one code share an interval while each
                // other code gets its own.
                notice(Level.WARNING, "reply:" + code,
                        "UltiCloud: the gateway answered a frame with error " + code + ".");
            }
        } else if ("rate_limited".equals(code)) {
            // The gateway rate-limits this server's log lines; noted at INFO
            // rather than WARNING.
            synchronized (lock) {
                notice(Level.INFO, "rate_limited",
                        "UltiCloud: the gateway is limiting this server's log lines "
                                + "(rate_limited); lines over the limit are dropped.");
            }
        } else {
            // Any other uncorrelated error is surfaced as a notice.
            synchronized (lock) {
                notice(Level.WARNING, "notice:" + code,
                        "UltiCloud: the gateway reported error " + code + ".");
            }
        }
    }

    private void notice(Level level, String key, String message) {
        // Example for one key: logged at its level at t=0, at FINE at t=59_999, then at its level
        // again at t=60_000, which restarts the interval.
        long now = clock.getAsLong();
        Long last = lastNotice.get(key);
        if (last != null && now - last < NOTICE_INTERVAL_MS) {
            log.accept(Level.FINE, message);
        } else {
            lastNotice.put(key, now);
            log.accept(level, message);
        }
    }

    /** Caller holds the lock and sends directly, bypassing the accepted set. */
    private void sendErrorUnlocked(String replyTo, String code, String message) {
        // Built and sent directly on the connection, so the frame size limit is not checked
        // either.
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.addProperty("message", message);
        connection.send(new Envelope(Ulid.next(), "error", clock.getAsLong(),
                replyTo, data).toJson());
    }

    // ---- capability checks ----
    private boolean inboundAllowed(String capability) {
        if (MODULE_CAPABILITY_SENTINEL.equals(capability)) {
            // Module-scoped routes skip the accepted set; only the enabled check applies.
            return capabilityEnabled.test(capability);
        }
        // Every other capability needs both the welcome's acceptance and the local enabled check;
        // before welcome, accepted is empty and nothing passes.
        return accepted.contains(capability) && capabilityEnabled.test(capability);
    }

    private boolean outboundAllowed(String type) {
        // An unknown type is refused; a known type with no capability needs no acceptance.
        AgentMessageTypes.Spec spec = AgentMessageTypes.spec(type);
        return spec != null && (spec.capability() == null || accepted.contains(spec.capability()));
    }

    // ---- the write channel ----
    private boolean handOff(String text) {
        // Sink for FramedChannel; holding the lock serialises its sends with the handshake's, and
        // it refuses before welcome or after close.
        synchronized (lock) {
            return established && !closed && connection.send(text);
        }
    }

    /**
     * Only new sends are gated by capability; the reply methods pass straight to FramedChannel,
     * whose handOff still refuses unless the session is established.
     */
    private final class LiveChannel implements CloudChannel {
        @Override
        public boolean isOpen() {
            return established;
        }

        @Override
        public CloudLimits limits() {
            return limits;
        }

        @Override
        public boolean send(String type, JsonObject data) {
            // A blocked type returns false without building a frame.
            return !blocked(type) && framed.send(type, data);
        }

        @Override
        public String sendTracked(String type, JsonObject data) {
            // Returns null when blocked; otherwise it returns whatever FramedChannel returns.
            return blocked(type) ? null : framed.sendTracked(type, data);
        }

        @Override
        public String sendTracked(String type, JsonObject data, java.util.function.Consumer<String> beforeHandOff) {
            // Same capability gate as send.
            return blocked(type) ? null : framed.sendTracked(type, data, beforeHandOff);
        }

        @Override
        public boolean reply(String replyToId, String type, JsonObject data) {
            return framed.reply(replyToId, type, data);
        }

        @Override
        public boolean replyOk(String replyToId, String type, JsonElement data) {
            return framed.replyOk(replyToId, type, data);
        }

        @Override
        public boolean replyOk(String replyToId, String type, JsonElement data, String message) {
            return framed.replyOk(replyToId, type, data, message);
        }

        @Override
        public boolean replyPartial(String replyToId, String type, JsonElement data,
                                    String code, String message) {
            return framed.replyPartial(replyToId, type, data, code, message);
        }

        @Override
        public boolean replyError(String replyToId, String type, String code, String message,
                                  JsonObject details) {
            return framed.replyError(replyToId, type, code, message, details);
        }

        private boolean blocked(String type) {
            // Unlike outboundAllowed, a type with no spec is not blocked here and reaches
            // FramedChannel.
            AgentMessageTypes.Spec spec = AgentMessageTypes.spec(type);
            return spec != null && spec.capability() != null
                    && !accepted.contains(spec.capability());
        }
    }

    /** The authenticated server's answer to the hello, read and validated once. */
    private static final class Welcome {
        final String serverId;
        final List<String> accepted;
        final CloudLimits limits;
        final long serverTime;

        private Welcome(String serverId, List<String> accepted, CloudLimits limits,
                        long serverTime) {
            this.serverId = serverId;
            this.accepted = accepted;
            this.limits = limits;
            this.serverTime = serverTime;
        }

        static Welcome read(Envelope envelope, String expectedHelloId) {
            // A welcome before any hello, or one whose replyTo names another frame, is rejected
            // before its payload is read.
            if (expectedHelloId == null || !expectedHelloId.equals(envelope.replyTo)) {
                throw new InvalidFrameException("invalid_message", envelope.id,
                        "The welcome does not answer the hello.");
            }
            PayloadReader reader = new PayloadReader(envelope.id, envelope.payload);
            reader.keys(WELCOME_KEYS);
            // protocol must be exactly 2, serverId a ULID of exact length, and accepted an array
            // of 0 to MAX_CAPABILITIES entries.
            reader.integer("protocol", 2L, 2L);
            String serverId = reader.string("serverId", Ulid.LENGTH, Ulid.LENGTH, ContractPrimitives.ULID);
            JsonArray array = reader.array("accepted", 0, MAX_CAPABILITIES);
            List<String> accepted = new ArrayList<String>(array.size());
            for (JsonElement element : array) {
                // Each accepted name must be a JSON string of at most MAX_CAPABILITY_CHARS
                // characters that matches the capability pattern; one bad name rejects the
                // welcome.
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()
                        || element.getAsString().length() > MAX_CAPABILITY_CHARS
                        || !ContractPrimitives.CAPABILITY.matcher(element.getAsString()).matches()) {
                    throw new InvalidFrameException("invalid_message", envelope.id,
                            "Invalid accepted capability.");
                }
                accepted.add(element.getAsString());
            }
            CloudLimits limits = CloudLimits.fromWelcome(reader.object("limits"));
            // serverTime must lie between 0 and MAX_TIMESTAMP inclusive.
            long serverTime = reader.integer("serverTime", 0, MAX_TIMESTAMP);
            return new Welcome(serverId, accepted, limits, serverTime);
        }
    }

    private static final String[] WELCOME_KEYS = {"protocol", "serverId", "accepted",
            "limits", "serverTime"};

    private static final java.util.regex.Pattern ERROR_CODE =
            java.util.regex.Pattern.compile("[a-z_]{1,64}");

    private void safely(Runnable action) {
        // Catches only RuntimeException, so one failing action does not stop the rest of the
        // deferred list; only the exception's class name is logged.
        try {
            action.run();
        } catch (RuntimeException failure) {
            log.accept(Level.WARNING, "UltiCloud: a protocol listener failed: "
                    + failure.getClass().getName());
        }
    }

    private Set<String> helloCapabilities() {
        // Filters the supplier's list in order: null names, names over MAX_CAPABILITY_CHARS and
        // names not matching the capability pattern are skipped, and duplicates collapse. A
        // throwing or null supplier yields an empty set.
        Set<String> result = new LinkedHashSet<String>();
        List<String> supplied;
        try {
            supplied = capabilities.get();
        } catch (RuntimeException failure) {
            log.accept(Level.WARNING, "UltiCloud: the capability list could not be built ("
                    + failure.getClass().getSimpleName() + "); the hello declares none.");
            return result;
        }
        if (supplied == null) {
            return result;
        }
        for (String capability : supplied) {
            // The check runs before each candidate, so once 64 names are kept, any further entry,
            // even an invalid one, logs the warning and stops the loop; exactly 64 entries log
            // nothing.
            if (result.size() >= MAX_CAPABILITIES) {
                log.accept(Level.WARNING,
                        "UltiCloud: more than 64 capabilities; the hello declares the first 64.");
                break;
            }
            if (capability != null && capability.length() <= MAX_CAPABILITY_CHARS
                    && ContractPrimitives.CAPABILITY.matcher(capability).matches()) {
                result.add(capability);
            }
        }
        return result;
    }

    private JsonObject helloSettings() {
        JsonObject object = new JsonObject();
        // Power actions are reported true only for a JSON boolean true; a missing key, the string
        // "true", a null settings object or a failing supplier all give false.
        boolean powerActions = false;
        try {
            JsonObject supplied = this.settings.get();
            JsonElement value = supplied == null ? null : supplied.get("powerActionsEnabled");
            powerActions = value != null && value.isJsonPrimitive()
                    && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
        } catch (RuntimeException failure) {
            log.accept(Level.WARNING, "UltiCloud: the operator settings could not be read ("
                    + failure.getClass().getSimpleName() + "); the hello reports power actions as off.");
        }
        object.addProperty("powerActionsEnabled", powerActions);
        return object;
    }
}
