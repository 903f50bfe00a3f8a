package com.galritro.ultitools.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.galritro.ultitools.websocket.CloudRequest;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A parsed UltiCloud protocol 2 message envelope.
 *
 * <p>{@link #parse(String, int)} validates the frame (size, JSON, version, id, type, timestamp,
 * replyTo, keys) and reports violations by throwing {@link InvalidFrameException}; the payload
 * content itself is not validated here.
 */
final class Envelope {

    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .serializeNulls()
            .create();

    /** Allowed keys of the top-level frame object; anything else is an invalid frame. */
    private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
            "v", "id", "type", "ts", "replyTo", "payload"));

    /** Protocol version, fixed at 2. */
    final int v = 2;
    final String id;
    final String type;
    final long ts;
    /** The id this message replies to, or {@code null} when the field was absent. */
    final String replyTo;
    final JsonObject payload;

    Envelope(String id, String type, long ts, String replyTo, JsonObject payload) {
        this.id = id;
        this.type = type;
        this.ts = ts;
        this.replyTo = replyTo;
        // The payload is copied here, so later changes to the caller's object do not alter the
        // frame.
        this.payload = payload.deepCopy();
    }

    /**
     * Parses a text frame into an envelope.
     *
     * @throws InvalidFrameException whenever the frame violates the protocol
     */
    static Envelope parse(String text, int maxFrameBytes) {
        // The size check counts UTF-8 bytes, not chars. For example, 100 CJK characters take 300
        // bytes.
        if (text != null && text.getBytes(StandardCharsets.UTF_8).length > maxFrameBytes) {
            throw new InvalidFrameException("payload_too_large", null,
                    "Frame exceeds maxFrameBytes.");
        }
        JsonElement parsed;
        try (JsonReader reader = new JsonReader(new StringReader(text == null ? "" : text))) {
            // Non-lenient parsing, and exactly one top-level value.
            reader.setLenient(false);
            parsed = GSON.getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new InvalidFrameException("invalid_message", null,
                        "Frame is not valid JSON.");
            }
        } catch (IOException | IllegalStateException | JsonParseException ex) {
            throw new InvalidFrameException("invalid_message", null,
                    "Frame is not valid JSON.");
        }
        if (parsed == null || !parsed.isJsonObject()) {
            throw new InvalidFrameException("invalid_message", null,
                    "Frame is not an object.");
        }
        JsonObject frame = parsed.getAsJsonObject();

        String id = stringOrNull(frame.get("id"));
        // An id that is not a valid ULID is discarded here, so the exception carries no replyTo
        // and the answer cannot point at a malformed id.
        if (id != null && !ContractPrimitives.ULID.matcher(id).matches()) {
            id = null;
        }
        String type = stringOrNull(frame.get("type"));
        Long protocolVersion = longInRange(frame.get("v"), 2, 2);
        // The upper bound, 8.64e15 ms, matches the range limit of ECMAScript Date.
        Long ts = longInRange(frame.get("ts"), 0, 8_640_000_000_000_000L);
        // Each failure in the envelope head raises the same error, so the sender cannot tell which
        // field was wrong.
        if (id == null || protocolVersion == null || ts == null
                || type == null || type.length() > 64
                || !ContractPrimitives.TYPE_NAME.matcher(type).matches()) {
            throw new InvalidFrameException("invalid_message", id,
                    "Invalid envelope head.");
        }
        AgentMessageTypes.Spec spec = AgentMessageTypes.spec(type);
        if (spec == null) {
            throw new InvalidFrameException("unsupported_type", id,
                    "Message type is not registered.");
        }

        String replyTo = stringOrNull(frame.get("replyTo"));
        boolean hasReplyTo = frame.has("replyTo");
        // A replyTo that is present but null, non-string or not a ULID is rejected; a field that
        // is merely absent is treated differently from one that is present with null.
        if (hasReplyTo && (replyTo == null || !ContractPrimitives.ULID.matcher(replyTo).matches())
                || spec.replyTo() == AgentMessageTypes.ReplyTo.REQUIRED && !hasReplyTo
                || spec.replyTo() == AgentMessageTypes.ReplyTo.FORBIDDEN && hasReplyTo) {
            throw new InvalidFrameException("invalid_message", id, "Invalid envelope fields.");
        }
        // Unknown keys are checked only after the type is known, so an unregistered type is
        // reported as unsupported_type even when extra keys are present.
        if (!KEYS.containsAll(frame.keySet())
                || !frame.has("payload") || !frame.get("payload").isJsonObject()) {
            throw new InvalidFrameException("invalid_message", id, "Invalid envelope fields.");
        }
        return new Envelope(id, type, ts, replyTo, frame.getAsJsonObject("payload"));
    }

    private static String stringOrNull(JsonElement element) {
        return element != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isString()
                ? element.getAsString() : null;
    }

    /** Strict integer: a numeric primitive with an exact value in [min, max]. */
    private static Long longInRange(JsonElement element, long min, long max) {
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        try {
            BigDecimal number = element.getAsBigDecimal();
            long value = number.longValueExact();
            return value < min || value > max ? null : value;
        } catch (ArithmeticException | NumberFormatException ex) {
            return null;
        }
    }

    /** The request view of this envelope. */
    CloudRequest request() {
        return new CloudRequest(id, type, ts, replyTo, payload);
    }

    /**
     * Serializes the frame to its JSON text form.
     *
     * @return the frame JSON
     */
    String toJson() {
        JsonObject frame = new JsonObject();
        frame.addProperty("v", v);
        frame.addProperty("id", id);
        frame.addProperty("type", type);
        frame.addProperty("ts", ts);
        if (replyTo != null) {
            frame.addProperty("replyTo", replyTo);
        }
        frame.add("payload", payload);
        return GSON.toJson(frame);
    }
}
