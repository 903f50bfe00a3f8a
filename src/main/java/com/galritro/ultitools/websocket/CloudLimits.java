package com.galritro.ultitools.websocket;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

/**
 * The limits the gateway's welcome sets for a session, and the defaults that hold before it.
 */
public final class CloudLimits {

    /**
     * The values follow the constructor order: 1048576 frame bytes (1 MiB), 1000 outbox, 1000
     * dedupe entries, 86400 s dedupe TTL (one day), 100 lines per batch, 200 burst, 4096 bytes per
     * line, 50 lines per second, 524288 file bytes (512 KiB), 65536 output bytes (64 KiB).
     */
    private static final CloudLimits DEFAULTS = new CloudLimits(
            1048576, 1000, 1000, 86400, 100, 200, 4096, 50, 524288, 65536);

    private final int maxFrameBytes;
    private final int outboxMax;
    private final int commandDedupeMax;
    private final int commandDedupeTtlSeconds;
    private final int logBatchMaxLines;
    private final int logBurst;
    private final int logLineMaxBytes;
    private final int logRatePerSec;
    private final int fileMaxBytes;
    private final int commandOutputMaxBytes;

    private CloudLimits(int maxFrameBytes, int outboxMax, int commandDedupeMax,
                        int commandDedupeTtlSeconds, int logBatchMaxLines, int logBurst,
                        int logLineMaxBytes, int logRatePerSec, int fileMaxBytes,
                        int commandOutputMaxBytes) {
        this.maxFrameBytes = maxFrameBytes;
        this.outboxMax = outboxMax;
        this.commandDedupeMax = commandDedupeMax;
        this.commandDedupeTtlSeconds = commandDedupeTtlSeconds;
        this.logBatchMaxLines = logBatchMaxLines;
        this.logBurst = logBurst;
        this.logLineMaxBytes = logLineMaxBytes;
        this.logRatePerSec = logRatePerSec;
        this.fileMaxBytes = fileMaxBytes;
        this.commandOutputMaxBytes = commandOutputMaxBytes;
    }

    public static CloudLimits defaults() {
        return DEFAULTS;
    }

    /**
     * The limits of a welcome's {@code limits} object, keyed by the accessor names.
     *
     * @throws IllegalArgumentException when a value is missing, not an integer or not positive
     */
    public static CloudLimits fromWelcome(JsonObject limits) {
        // Every key is required. The first bad one throws, so a welcome never yields limits that
        // are half welcome and half defaults.
        return new CloudLimits(positive(limits, "maxFrameBytes"), positive(limits, "outboxMax"),
                positive(limits, "commandDedupeMax"), positive(limits, "commandDedupeTtlSeconds"),
                positive(limits, "logBatchMaxLines"), positive(limits, "logBurst"),
                positive(limits, "logLineMaxBytes"), positive(limits, "logRatePerSec"),
                positive(limits, "fileMaxBytes"), positive(limits, "commandOutputMaxBytes"));
    }

    private static int positive(JsonObject limits, String key) {
        // A null limits object is reported as the first key missing.
        JsonElement value = limits == null ? null : limits.get(key);
        // Only JSON numbers pass; a numeric string such as "100" is rejected.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("The welcome limit " + key + " is missing or not a number.");
        }
        int number;
        try {
            // BigDecimal with intValueExact accepts 100, 100.0 and 1e3 (1000) but rejects 100.5
            // and anything above Integer.MAX_VALUE, so nothing is truncated.
            number = new BigDecimal(value.getAsString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException ex) {
            throw new IllegalArgumentException("The welcome limit " + key + " is not an integer.");
        }
        // Zero and negatives are rejected; every limit is at least 1.
        if (number < 1) {
            throw new IllegalArgumentException("The welcome limit " + key + " is not positive.");
        }
        return number;
    }

    /** The cap on one whole frame in UTF-8 bytes, in and out. */
    public int maxFrameBytes() {
        return maxFrameBytes;
    }

    /** The most reliable events held unacknowledged. */
    public int outboxMax() {
        return outboxMax;
    }

    public int commandDedupeMax() {
        return commandDedupeMax;
    }

    public int commandDedupeTtlSeconds() {
        return commandDedupeTtlSeconds;
    }

    /** The most lines in one log.lines frame. */
    public int logBatchMaxLines() {
        return logBatchMaxLines;
    }

    /** The log token bucket's capacity, and the most lines kept buffered. */
    public int logBurst() {
        return logBurst;
    }

    public int logLineMaxBytes() {
        return logLineMaxBytes;
    }

    /** Log tokens added per second. */
    public int logRatePerSec() {
        return logRatePerSec;
    }

    /** The most bytes of a file read for the panel. */
    public int fileMaxBytes() {
        return fileMaxBytes;
    }

    /** The byte cap on the output lines of one command.result. */
    public int commandOutputMaxBytes() {
        return commandOutputMaxBytes;
    }
}
