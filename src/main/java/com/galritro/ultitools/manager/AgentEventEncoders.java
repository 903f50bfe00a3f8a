package com.galritro.ultitools.manager;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.galritro.ultitools.utils.ContractPrimitives;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Builds the outbound agent→panel event payloads.
 *
 * <p>The encoders are pure: plain values in, validated payload out.
 *
 * <p>Each encoder returns {@code null} when the entry must be skipped entirely:
 * a field that fails a gate drops the payload.
 */
final class AgentEventEncoders {

    /** Accepted shape of a normalised command name. */
    private static final Pattern COMMAND_NAME =
            Pattern.compile("^[a-z0-9_.-]{1,64}$");

    /** Accepted fingerprint shape after lower-casing and zero-padding. */
    private static final Pattern FINGERPRINT = Pattern.compile("^[0-9a-f]{8,64}$");

    /**
     * The text caps below count code points, because that is what cut measures. They do not count
     * UTF-16 chars or bytes.
     */
    private static final int EXCEPTION_TYPE_MAX = 256;

    private static final int MESSAGE_MAX = 500;

    private static final int STACK_TRACE_MAX = 16384;

    private static final int MODULE_NAME_MAX = 64;

    private static final int DETAIL_MAX = 256;

    private static final int LOCATION_MAX = 256;

    /** Upper bounds applied to the clamped numeric fields. */
    private static final int OCCURRENCES_MAX = 1_000_000;

    /**
     * Tick rate is clamped into [0, 100]. For example, 120.5 is sent as 100.0 and -3.0 as 0.0.
     */
    private static final double TPS_MAX = 100.0;

    /**
     * Memory figures are clamped into [0, 10,000,000] MB. Null stays JSON null.
     */
    private static final long MEMORY_MB_MAX = 10_000_000L;

    private static final long ONLINE_PLAYERS_MAX = 100_000L;

    /** Upper bound for the seen-at timestamps. */
    private static final long SEEN_AT_MAX = 8_640_000_000_000_000L;

    /** Minimum width a fingerprint is left-zero-padded to. */
    private static final int FINGERPRINT_WIDTH = 8;

    private AgentEventEncoders() {
    }

    /**
     * Builds the {@code playerCommand} payload, or {@code null} when the already
     * normalised command name fails the gate.
     */
    @Nullable
    static JsonObject playerCommand(@Nullable String normalisedName) {
        // The name is matched as given, with no lower-casing here. "Foo" or a 65-character name
        // drops the whole payload.
        if (normalisedName == null || !COMMAND_NAME.matcher(normalisedName).matches()) {
            return null;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("name", normalisedName);
        return payload;
    }

    /**
     * Builds a {@code playerRef} payload, or {@code null} unless the uuid AND the
     * name both satisfy their pattern.
     */
    @Nullable
    static JsonObject playerRef(@Nullable String uuid, @Nullable String name) {
        if (uuid == null || name == null
                || !ContractPrimitives.MC_UUID.matcher(uuid).matches()
                || !ContractPrimitives.MC_NAME.matcher(name).matches()) {
            return null;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("playerUuid", uuid);
        payload.addProperty("playerName", name);
        return payload;
    }

    /**
     * Builds the {@code error.report} payload, or {@code null} when the
     * fingerprint or the exception type fails its gate.
     */
    @Nullable
    static JsonObject errorReport(@Nullable ErrorReportView view) {
        if (view == null) {
            return null;
        }
        // The fingerprint gate runs first, so a bad fingerprint drops the report whatever the
        // other fields hold.
        String fingerprint = fingerprint(view.fingerprint());
        if (fingerprint == null) {
            return null;
        }
        // The type is cut to 256 code points before trimming, so leading spaces count toward the
        // cap. A blank or null type drops the report.
        String exceptionType = optionalText(cut(view.exceptionType(), EXCEPTION_TYPE_MAX));
        if (exceptionType == null) {
            return null;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("fingerprint", fingerprint);
        payload.addProperty("exceptionType", exceptionType);
        // cut maps null to "", so message and stackTrace are always present as strings, never JSON
        // null. They are not trimmed.
        payload.addProperty("message", cut(view.message(), MESSAGE_MAX));
        payload.addProperty("stackTrace", cut(view.stackTrace(), STACK_TRACE_MAX));
        addNullableText(payload, "moduleName", optionalText(cut(view.moduleName(), MODULE_NAME_MAX)));

        JsonObject trigger = new JsonObject();
        // The kind is always one of command, event, scheduler or other, so the panel never sees a
        // free-form value.
        trigger.addProperty("kind", triggerKind(view.triggerKind()));
        trigger.add("detail", jsonOf(optionalText(cut(view.triggerDetail(), DETAIL_MAX))));
        payload.add("trigger", trigger);

        // A name that fails the pattern is sent as JSON null rather than dropped.
        payload.add("playerName", jsonOf(playerName(view.playerName())));
        addNullableText(payload, "location", optionalText(cut(view.location(), LOCATION_MAX)));

        payload.add("snapshot", snapshot(view));

        // Clamped so a zero or negative count still reports at least 1.
        payload.addProperty("occurrences", Math.max(1, Math.min(OCCURRENCES_MAX, view.occurrences())));
        payload.addProperty("firstSeenAt", seenAt(view.firstSeenAt()));
        payload.addProperty("lastSeenAt", seenAt(view.lastSeenAt()));
        return payload;
    }

    /**
     * Fits a fingerprint into the accepted shape, or returns {@code null} when
     * no fit exists.
     *
     * <p>The value is trimmed, lower-cased and left-zero-padded to
     * {@link #FINGERPRINT_WIDTH} before it is matched.
     */
    @Nullable
    private static String fingerprint(@Nullable String raw) {
        if (raw == null) {
            return null;
        }
        // Worked example: " ABC123 " becomes "abc123" and then "00abc123". A value over 64 hex
        // digits, or one with any non-hex character, returns null.
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return null;
        }
        // The capacity is only a sizing hint. Values of 8 or more characters take no padding and
        // grow the builder.
        StringBuilder padded = new StringBuilder(FINGERPRINT_WIDTH);
        for (int i = value.length(); i < FINGERPRINT_WIDTH; i++) {
            padded.append('0');
        }
        padded.append(value);
        String candidate = padded.toString();
        return FINGERPRINT.matcher(candidate).matches() ? candidate : null;
    }

    private static JsonObject snapshot(ErrorReportView view) {
        JsonObject snapshot = new JsonObject();
        snapshot.add("tps", tps(view.tps()));
        snapshot.add("memUsedMb", megabytes(view.memUsedMb()));
        snapshot.add("memMaxMb", megabytes(view.memMaxMb()));
        snapshot.add("onlinePlayers", onlinePlayers(view.onlinePlayers()));
        return snapshot;
    }

    private static JsonElement tps(@Nullable Double raw) {
        // NaN and Infinity are sent as null.
        if (raw == null || raw.isNaN() || raw.isInfinite()) {
            return JsonNull.INSTANCE;
        }
        // Bounds apply only to finite values. NaN has already left above, since it would pass
        // through Math.min and Math.max unchanged.
        return new JsonPrimitive(Math.max(0.0, Math.min(TPS_MAX, raw)));
    }

    private static JsonElement megabytes(@Nullable Long raw) {
        return raw == null
                ? JsonNull.INSTANCE
                : new JsonPrimitive(Math.max(0L, Math.min(MEMORY_MB_MAX, raw)));
    }

    private static JsonElement onlinePlayers(@Nullable Long raw) {
        return raw == null
                ? JsonNull.INSTANCE
                : new JsonPrimitive(Math.max(0L, Math.min(ONLINE_PLAYERS_MAX, raw)));
    }

    // Maps to the trigger enum; anything unknown becomes "other".
    private static String triggerKind(@Nullable String raw) {
        // Null and blank both reduce to "", which falls through to "other".
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if ("command".equals(value) || "event".equals(value)) {
            return value;
        }
        // "scheduled" folds into the "scheduler" token.
        if ("scheduler".equals(value) || "scheduled".equals(value)) {
            return "scheduler";
        }
        return "other";
    }

    /** The attributed player, or {@code null} unless it matches the name pattern. */
    @Nullable
    private static String playerName(@Nullable String raw) {
        return raw != null && ContractPrimitives.MC_NAME.matcher(raw).matches()
                ? raw
                : null;
    }

    /** Truncates by code point so a surrogate pair is never split. */
    private static String cut(@Nullable String value, int maxCodePoints) {
        if (value == null) {
            return "";
        }
        // A short enough value is returned as-is, untrimmed. Callers wanting trimming wrap it in
        // optionalText.
        if (value.codePointCount(0, value.length()) <= maxCodePoints) {
            return value;
        }
        // offsetByCodePoints keeps a surrogate pair whole. cut("a😀b", 2) returns "a😀", which is
        // three UTF-16 chars.
        return value.substring(0, value.offsetByCodePoints(0, maxCodePoints));
    }

    /** Trims the value and maps a blank result to {@code null}. */
    @Nullable
    private static String optionalText(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static void addNullableText(JsonObject payload, String key, @Nullable String value) {
        payload.add(key, jsonOf(value));
    }

    private static JsonElement jsonOf(@Nullable String value) {
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
    }

    /** Clamps a timestamp into {@code [0, SEEN_AT_MAX]}. */
    private static long seenAt(long raw) {
        return Math.max(0L, Math.min(SEEN_AT_MAX, raw));
    }

    /** The subset of an error report the encoder reads. */
    interface ErrorReportView {

        @Nullable String fingerprint();

        @Nullable String exceptionType();

        @Nullable String message();

        @Nullable String stackTrace();

        @Nullable String moduleName();

        @Nullable String triggerKind();

        @Nullable String triggerDetail();

        @Nullable String playerName();

        @Nullable String location();

        @Nullable Double tps();

        @Nullable Long memUsedMb();

        @Nullable Long memMaxMb();

        @Nullable Long onlinePlayers();

        int occurrences();

        long firstSeenAt();

        long lastSeenAt();
    }
}
