package com.galritro.ultitools.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudLimits;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * The outgoing channel between the agent and the WebSocket layer.
 *
 * <p>It owns the outgoing pipeline: framing, id generation, and the per-frame byte cap.
 * Framing wraps the given payload; it does not validate business payloads. The socket is
 * reached through a {@code Predicate<String>} so this class is testable without a network
 * stack.
 */
final class FramedChannel implements CloudChannel {

    private static final Logger LOGGER = Logger.getLogger(FramedChannel.class.getName());

    private final Predicate<String> socketSend;
    private final BooleanSupplier established;
    private final Supplier<CloudLimits> limits;
    private final Supplier<String> ids;
    private final LongSupplier clock;

    /**
     * @param socketSend  sends a text frame, returning whether it was accepted
     * @param established whether the connection is established
     * @param limits      the currently negotiated limits
     * @param ids         the message id generator
     * @param clock       the clock behind emitted {@code ts} millis
     */
    FramedChannel(Predicate<String> socketSend,
                  BooleanSupplier established,
                  Supplier<CloudLimits> limits,
                  Supplier<String> ids,
                  LongSupplier clock) {
        this.socketSend = Objects.requireNonNull(socketSend, "socketSend");
        this.established = Objects.requireNonNull(established, "established");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.ids = Objects.requireNonNull(ids, "ids");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override
    public boolean isOpen() {
        return established.getAsBoolean();
    }

    @Override
    public CloudLimits limits() {
        return limits.get();
    }

    @Override
    public boolean send(String type, JsonObject payload) {
        return sendTracked(type, payload) != null;
    }

    @Override
    public String sendTracked(String type, JsonObject payload) {
        return frameTracked(null, type, payload, null);
    }

    @Override
    public String sendTracked(String type, JsonObject payload, Consumer<String> beforeHandOff) {
        return frameTracked(null, type, payload,
                Objects.requireNonNull(beforeHandOff, "beforeHandOff"));
    }

    @Override
    public boolean reply(String replyTo, String type, JsonObject payload) {
        return frameTracked(Objects.requireNonNull(replyTo, "replyTo"), type, payload, null) != null;
    }

    @Override
    public boolean replyOk(String replyTo, String type, JsonElement data) {
        return replyOk(replyTo, type, data, null);
    }

    @Override
    public boolean replyOk(String replyTo, String type, JsonElement data, String messageOrNull) {
        JsonObject payload = new JsonObject();
        payload.addProperty("status", "ok");
        payload.add("data", data);
        if (messageOrNull != null) {
            payload.addProperty("message", messageOrNull);
        }
        return reply(replyTo, type, payload);
    }

    @Override
    public boolean replyPartial(String replyTo, String type, JsonElement data,
                                String codeOrNull, String messageOrNull) {
        JsonObject payload = new JsonObject();
        payload.addProperty("status", "partial");
        payload.add("data", data);
        if (codeOrNull != null) {
            payload.addProperty("code", codeOrNull);
        }
        if (messageOrNull != null) {
            payload.addProperty("message", messageOrNull);
        }
        return reply(replyTo, type, payload);
    }

    @Override
    public boolean replyError(String replyTo, String type, String code, String message,
                              JsonObject detailsOrNull) {
        // status:"error" marks a failed response of a non-"error" type; the dedicated
        // "error" reply type carries its failure implicitly, so the field is omitted on it
        JsonObject payload = new JsonObject();
        if (!"error".equals(type)) {
            payload.addProperty("status", "error");
        }
        payload.addProperty("code", code);
        payload.addProperty("message", message);
        if (detailsOrNull != null) {
            payload.add("details", detailsOrNull);
        }
        return reply(replyTo, type, payload);
    }

    /**
     * The outgoing pipeline: validate type and replyTo, frame, size-check, hand off.
     *
     * @return the frame id handed to the socket, or {@code null} when dropped
     * @throws IllegalArgumentException for an unregistered type or a replyTo that does not
     *         fit the type or is not a ULID
     */
    private String frameTracked(String replyTo, String type, JsonObject payload,
                                Consumer<String> beforeHandOff) {
        AgentMessageTypes.Spec spec = AgentMessageTypes.spec(type);
        // Misuse by the caller throws even when the channel is closed, because validation runs
        // before the open check.
        if (spec == null || spec.replyTo() == AgentMessageTypes.ReplyTo.REQUIRED && replyTo == null
                || spec.replyTo() == AgentMessageTypes.ReplyTo.FORBIDDEN && replyTo != null
                || replyTo != null && !ContractPrimitives.ULID.matcher(replyTo).matches()) {
            throw new IllegalArgumentException("Invalid outgoing message type or replyTo");
        }

        if (!isOpen()) {
            return null;
        }
        // An id is drawn only once the channel is open, so a closed channel consumes no ids.
        String id = ids.get();
        Envelope frame = new Envelope(id, type, clock.getAsLong(), replyTo, payload);
        String text = frame.toJson();
        int frameByteCap = limits().maxFrameBytes();
        if (text.getBytes(StandardCharsets.UTF_8).length > frameByteCap) {
            // An oversized reply is replaced by an "error" reply so the requester is not left
            // waiting; an oversized unsolicited message is simply dropped.
            if (replyTo == null) {
                LOGGER.fine("UltiCloud: dropped an outgoing frame exceeding maxFrameBytes.");
            } else {
                JsonObject details = new JsonObject();
                details.addProperty("code", "payload_too_large");
                details.addProperty("message", "The reply exceeds maxFrameBytes.");
                // The replacement carries its own fresh id and ts: it is a
                // normal reply, not an echo of the request.
                String fallback = new Envelope(ids.get(), "error",
                        clock.getAsLong(), replyTo, details).toJson();
                // The connection may have closed while the frame was being built, so it is checked
                // again; if the fallback is also too large, nothing is sent.
                if (isOpen()
                        && fallback.getBytes(StandardCharsets.UTF_8).length <= frameByteCap) {
                    socketSend.test(fallback);
                }
            }
            return null;
        }
        if (beforeHandOff != null) {
            // The hook runs before the socket send, so the caller can register the id before a
            // reply could arrive; it still runs when the send then fails.
            beforeHandOff.accept(id);
        }
        // Returns null when the socket refuses the frame, even though beforeHandOff has already
        // seen the id.
        return isOpen() && socketSend.test(text) ? id : null;
    }
}
