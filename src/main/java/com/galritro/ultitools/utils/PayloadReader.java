/*
 * Reads and checks fields of a JSON frame payload against a fixed schema. Any mismatch throws
 * InvalidFrameException with `invalid_message` and the frame id given at construction. `keys`
 * checks the allowed and required key set and returns the reader so calls can be chained. The
 * typed accessors each require their key to be present, check its type and bounds, and return
 * values taken from a private deep copy of the payload.
 */
package com.galritro.ultitools.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class PayloadReader {

    private final String id;

    private final JsonObject payload;

    public PayloadReader(String id, JsonObject payload) {
        this.id = id;
        if (payload == null) {
            throw invalid();
        }
        // The copy is made at construction, so later changes to the caller's object do not affect
        // what this reader returns.
        this.payload = payload.deepCopy();
    }

    /** Rejects any key outside required, and any required key that is missing. */
    public PayloadReader keys(String... required) {
        return keys(required, new String[0]);
    }

    /**
     * Example: with required a and b and optional c, {a,b,c} and {a,b} pass, while {a} and {a,b,d}
     * are rejected.
     */
    public PayloadReader keys(String[] required, String... optional) {
        Set<String> allowed = new HashSet<>(Arrays.asList(required));
        allowed.addAll(Arrays.asList(optional));
        if (!allowed.containsAll(payload.keySet())
                || !payload.keySet().containsAll(Arrays.asList(required))) {
            throw invalid();
        }
        return this;
    }

    public JsonElement required(String key) {
        if (!payload.has(key)) {
            throw invalid();
        }
        // Each call returns a fresh copy, so a caller that mutates the result cannot change later
        // reads.
        return payload.get(key).deepCopy();
    }

    public JsonElement optional(String key) {
        return payload.has(key) ? payload.get(key).deepCopy() : null;
    }

    public String string(String key, int min, int max, Pattern pattern) {
        JsonElement value = required(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw invalid();
        }
        String text = value.getAsString();
        // Bounds are in code points, so a character outside the Basic Multilingual Plane counts as
        // one.
        int count = text.codePointCount(0, text.length());
        if (count < min || count > max || (pattern != null && !pattern.matcher(text).matches())) {
            throw invalid();
        }
        return text;
    }

    /**
     * `longValueExact` rejects a nonzero fraction and anything outside the long range, both
     * reported as invalid. Example: 3.0 and 1e2 are accepted as 3 and 100, but 3.5 is rejected.
     */
    public long integer(String key, long min, long max) {
        BigDecimal value = decimal(key);
        try {
            long number = value.longValueExact();
            if (number < min || number > max) {
                throw invalid();
            }
            return number;
        } catch (ArithmeticException ex) {
            throw invalid();
        }
    }

    public double number(String key, double min, double max) {
        // A value too large for a double becomes infinite and is rejected by the finiteness check.
        double value = decimal(key).doubleValue();
        if (!Double.isFinite(value) || value < min || value > max) {
            throw invalid();
        }
        return value;
    }

    /** A number primitive as an exact {@link BigDecimal}; non-numbers and non-JSON tokens reject. */
    private BigDecimal decimal(String key) {
        JsonElement value = required(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw invalid();
        }
        try {
            return value.getAsBigDecimal();
        } catch (NumberFormatException ex) {
            throw invalid();
        }
    }

    public boolean bool(String key) {
        JsonElement value = required(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw invalid();
        }
        return value.getAsBoolean();
    }

    public String enumValue(String key, String... values) {
        // Any string length is allowed before the membership test, which is exact and
        // case-sensitive.
        String value = string(key, 0, Integer.MAX_VALUE, null);
        if (!Arrays.asList(values).contains(value)) {
            throw invalid();
        }
        return value;
    }

    /** Requires a JSON array whose length lies within the given bounds. */
    public JsonArray array(String key, int min, int max) {
        JsonElement value = required(key);
        if (!value.isJsonArray() || value.getAsJsonArray().size() < min || value.getAsJsonArray().size() > max) {
            throw invalid();
        }
        return value.getAsJsonArray();
    }

    public JsonObject object(String key) {
        JsonElement value = required(key);
        if (!value.isJsonObject()) {
            throw invalid();
        }
        return value.getAsJsonObject();
    }

    /**
     * Returned rather than thrown, so each caller writes `throw invalid()` and the compiler sees
     * the branch end there.
     */
    private InvalidFrameException invalid() {
        return new InvalidFrameException("invalid_message", id, "Payload does not match the message schema.");
    }
}
