package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.jetbrains.annotations.ApiStatus;

/**
 * One routing core for inbound messages: it parses the envelope, refuses
 * downlink requests whose capability is switched off, and only afterwards
 * hands a registered handler the typed request. Failures are answered with
 * error frames carrying a stable code.
 */
@ApiStatus.Internal
public final class AgentMessageRouter {

    private static final Logger LOGGER = Logger.getLogger(AgentMessageRouter.class.getName());

    private final Map<String, CloudRequestHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Only touched inside the synchronized warn, which is why a plain HashMap is enough. It holds
     * one entry per error code and entries are never removed.
     */
    private final Map<String, Long> lastWarnings = new HashMap<>();
    private final Predicate<String> capabilityEnabled;
    private final Function<String, String> refusalForCapability;
    private final LongSupplier clock;
    // Observer for requests refused by a switch; null when none is attached.
    private volatile SwitchRefusalListener switchRefusals;
    // Shutdown admission gate; null when none is attached.
    private volatile ShutdownGate shutdown;

    public AgentMessageRouter(Predicate<String> capabilityEnabled,
                              Function<String, String> refusalForCapability) {
        this(capabilityEnabled, refusalForCapability, System::currentTimeMillis);
    }

    /** The clock drives the warning rate limit. */
    public AgentMessageRouter(Predicate<String> capabilityEnabled,
                              Function<String, String> refusalForCapability,
                              LongSupplier clock) {
        this.capabilityEnabled = Objects.requireNonNull(capabilityEnabled, "capabilityEnabled");
        this.refusalForCapability = Objects.requireNonNull(refusalForCapability, "refusalForCapability");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** Registers the observer for refused requests; the latest wins. */
    void onSwitchRefusal(SwitchRefusalListener listener) {
        this.switchRefusals = listener;
    }

    /** The gate consulted before admission, and released once per admitted request. */
    void onShutdown(ShutdownGate gate) {
        this.shutdown = gate;
    }

    /** Registers a handler; only types defined in {@link AgentMessageTypes} are accepted. */
    public void register(String type, CloudRequestHandler handler) {
        // Types outside the vocabulary fail at registration. Registering a type again replaces its
        // handler.
        if (AgentMessageTypes.spec(type) == null) {
            throw new IllegalArgumentException("Unregistered agent type");
        }
        handlers.put(type, Objects.requireNonNull(handler, "handler"));
    }

    /** Routes one inbound text message, replying for the server on refusal. */
    public void dispatch(String text, CloudChannel channel) {
        Envelope envelope;
        try {
            // The frame size limit comes from the channel and is applied while parsing.
            envelope = Envelope.parse(text, channel.limits().maxFrameBytes());
        } catch (InvalidFrameException ex) {
            // Without a correlation id there is nothing to reply to.
            if (ex.replyTo() == null) {
                LOGGER.fine("UltiCloud: discarded a frame without a valid correlation id.");
            } else {
                error(channel, ex.replyTo(), ex.code(), "Invalid or unsupported agent frame.", null);
            }
            return;
        }
        // A RuntimeException from the gate, a handler or the switch check becomes an
        // internal_error reply. Only its class name reaches the log.
        try {
            dispatch(envelope, channel);
        } catch (InvalidFrameException ex) {
            error(channel, envelope.id, ex.code(), "Payload does not match the message schema.", null);
        } catch (RuntimeException ex) {
            error(channel, envelope.id, "internal_error",
                    "The request could not be processed.", null,
                    "type=" + envelope.type + ", exception=" + ex.getClass().getName());
        }
    }

    private void dispatch(Envelope envelope, CloudChannel channel) {
        // Read once into a local, so enter and exit always hit the same gate even if onShutdown
        // runs meanwhile.
        ShutdownGate gate = shutdown;
        if (gate != null && ShutdownGate.covers(envelope.type)) {
            // Refused before the handler may start, and counted for exactly
            // as long as it runs.
            if (!gate.enter()) {
                gate.refuse(envelope.request(), channel);
                return;
            }
            // exit runs even when the handler throws, keeping the gate's count of running requests
            // balanced.
            try {
                dispatchAdmitted(envelope, channel);
            } finally {
                gate.exit();
            }
            return;
        }
        dispatchAdmitted(envelope, channel);
    }

    private void dispatchAdmitted(Envelope envelope, CloudChannel channel) {
        AgentMessageTypes.Spec spec = AgentMessageTypes.spec(envelope.type);
        String capability = spec.capability();
        // Only downlink types are refused by switch, and this happens before handler lookup, so a
        // registered handler never sees a request whose switch is off.
        if (spec.direction() == AgentMessageTypes.Direction.DOWN
                && capability != null && !capabilityEnabled.test(capability)) {
            String message = refusalForCapability.apply(capability);
            // The reply goes out before the listener runs, so the peer is answered even if
            // recording fails.
            refuse(channel, envelope.id, capability, message);
            SwitchRefusalListener listener = switchRefusals;
            if (listener != null) {
                // A failing observer must not affect the refusal already sent.
                try {
                    listener.refused(envelope.request(), capability, message);
                } catch (RuntimeException failure) {
                    // Only the exception type is logged, not its message.
                    LOGGER.warning("UltiCloud: a refused request could not be recorded ("
                            + failure.getClass().getSimpleName() + ").");
                }
            }
            return;
        }
        CloudRequestHandler handler = handlers.get(envelope.type);
        if (handler != null) {
            handler.handle(envelope.request(), channel);
            return;
        }
        // Unhandled control frames are never answered, so an error cannot
        // trigger another error.
        if ("error".equals(envelope.type) || "ack".equals(envelope.type)
                || "welcome".equals(envelope.type)) {
            LOGGER.fine("UltiCloud: ignored an unhandled control frame.");
            return;
        }
        // A gated type with no handler is reported as a capability refusal rather than as
        // unsupported.
        if (capability != null) {
            refuse(channel, envelope.id, capability, "This capability is not available on this server.");
            return;
        }
        error(channel, envelope.id, "unsupported_type",
                "No handler is registered for this message.", null);
    }

    private void refuse(CloudChannel channel, String id, String capability, String message) {
        JsonObject details = new JsonObject();
        details.addProperty("capability", capability);
        error(channel, id, "capability_not_accepted", message, details);
    }

    private void error(CloudChannel channel, String id, String code,
                       String message, JsonObject details) {
        error(channel, id, code, message, details, null);
    }

    private void error(CloudChannel channel, String id, String code, String message,
                       JsonObject details, String diagnostic) {
        warn(code, diagnostic);
        channel.replyError(id, "error", code, message, details);
    }

    // At most one warning per code per minute, so a misbehaving peer cannot
    // flood the log.
    private synchronized void warn(String code, String diagnostic) {
        // Example: a code last logged at 10000 stays silent until 70000. Rejections in between
        // still get their error reply, just no log line.
        long now = clock.getAsLong();
        Long last = lastWarnings.get(code);
        if (last == null || now - last >= 60_000L) {
            lastWarnings.put(code, now);
            LOGGER.warning("UltiCloud: agent request rejected (" + code + ")"
                    + (diagnostic == null ? "." : "; " + diagnostic + "."));
        }
    }

    /** A request the current switches refuse, handed over after it is answered. */
    interface SwitchRefusalListener {
        /**
         * Called after the refusal has been sent. Exceptions from it are caught and logged by type
         * only.
         */
        void refused(CloudRequest request, String capability, String message);
    }
}
