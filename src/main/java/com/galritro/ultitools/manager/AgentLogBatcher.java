package com.galritro.ultitools.manager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudLimits;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns captured log lines into {@code log.lines} frames.
 *
 * <p>Lines pass a token-bucket rate limiter, are buffered, and are sent in
 * batches sized from the active {@link CloudLimits}. Frames are measured in
 * UTF-8 bytes so that they stay within the frame ceiling; an over-long line is
 * truncated and marked inline.
 */
final class AgentLogBatcher {

    /**
     * The suffix's bytes count against the line limit, so truncate leaves room for it.
     */
    static final String TRUNCATION_SUFFIX = "…[truncated]";

    private static final String LEVEL_ERROR = "ERROR";

    private static final String LEVEL_WARN = "WARN";

    private static final String LEVEL_INFO = "INFO";

    private static final String LEVEL_DEBUG = "DEBUG";

    private static final Logger LOGGER = Logger.getLogger(AgentLogBatcher.class.getName());

    /** Minimum spacing between drop summaries -- one per minute at most. */
    private static final long DROP_REPORT_INTERVAL_MS = 60_000L;

    /**
     * What a frame carries besides its lines: the envelope fields plus the
     * {@code payload} wrapper, with {@code ts} at its maximum width.
     */
    private static final int FRAME_OVERHEAD_BYTES = frameOverheadBytes();

    private final LongSupplier clock;

    private final ArrayDeque<Line> buffered = new ArrayDeque<>();

    private CloudLimits limits = CloudLimits.defaults();

    /** Starts at the full burst. */
    private double tokens = CloudLimits.defaults().logBurst();

    /**
     * Long.MIN_VALUE marks "never refilled". The first refill only stamps the time, so no tokens
     * accrue for time before the first call.
     */
    private long lastRefillAt = Long.MIN_VALUE;

    private long dropped;

    private long dropsSinceReport;

    /** {@code -1} separates "never reported" from a report at clock origin. */
    private long lastDropReportAt = -1L;

    AgentLogBatcher(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Buffers one line if the rate limiter allows it.
     *
     * <p>Callable from any thread and never touches the socket.
     *
     * @param ts      capture time, straight into the frame
     * @param level   the record's level ({@code null} reads as INFO)
     * @param message already redacted by the capture site
     * @return {@code true} once the batch is full and {@link #flush} should run
     */
    boolean offer(long ts, @Nullable Level level, @Nullable String message) {
        // Normalised outside the lock. A null level is shipped as INFO and a null message as an
        // empty string.
        Level safeLevel = level == null ? Level.INFO : level;
        String safeMessage = message == null ? "" : message;
        long now = clock.getAsLong();
        synchronized (this) {
            refill(now);
            if (tokens < 1.0) {
                // A dropped line still falls through to the batch-full check, so a full buffer
                // keeps asking for a flush.
                countDrop();
            } else {
                tokens -= 1.0;
                buffered.addLast(new Line(ts, safeLevel, safeMessage));
                // The buffer holds at most logBurst lines. On overflow the oldest lines go first
                // and each one is counted as a drop.
                trimToCapacity();
            }
            return buffered.size() >= limits.logBatchMaxLines();
        }
    }

    /**
     * Builds and sends at most one frame, leaving the rest buffered.
     *
     * @param channel the socket the frame rides; {@code null} does nothing and
     *                a closed channel keeps the lines buffered
     */
    void flush(@Nullable CloudChannel channel) {
        if (channel == null) {
            return;
        }
        long now = clock.getAsLong();
        synchronized (this) {
            refill(now);
            // Re-read per flush so a limit change on the channel takes effect,
            // clamping the token count to the new burst.
            CloudLimits current = channel.limits();
            if (current != null) {
                limits = current;
                if (tokens > limits.logBurst()) {
                    tokens = limits.logBurst();
                }
            }
            if (!channel.isOpen() || buffered.isEmpty()) {
                // The drop summary still fires when nothing is sent.
                reportDrops(now);
                return;
            }

            JsonArray lines = new JsonArray();
            List<Line> taken = new ArrayList<>();
            // The budget is the frame ceiling minus the worst-case envelope. Only the line objects
            // and their separators are measured against it.
            long budget = (long) limits.maxFrameBytes() - FRAME_OVERHEAD_BYTES;
            long payloadBytes = 0;
            int batchLimit = limits.logBatchMaxLines();
            int lineLimit = limits.logLineMaxBytes();
            while (!buffered.isEmpty() && taken.size() < batchLimit) {
                Line candidate = buffered.peekFirst();
                String level = levelName(candidate.level);
                String message = truncate(candidate.timestamp, level, candidate.message, lineLimit);
                JsonObject object = lineObject(candidate.timestamp, level, message);
                // The extra byte is the comma between array elements. Three lines of 40, 50 and 60
                // bytes use 40 + 51 + 61 = 152.
                long withLine = payloadBytes
                        + utf8Bytes(object.toString())
                        + (taken.isEmpty() ? 0 : 1);
                // A line already truncated to lineLimit can still overflow the frame budget. The
                // two limits are separate.
                if (withLine <= budget) {
                    buffered.removeFirst();
                    taken.add(candidate);
                    lines.add(object);
                    payloadBytes = withLine;
                    continue;
                }
                if (!taken.isEmpty()) {
                    break;
                }
                // A single line that overflows the budget alone can never be
                // sent. Drop it, counted -- leaving it at the head would wedge
                // the buffer forever.
                buffered.removeFirst();
                countDrop();
            }
            if (taken.isEmpty()) {
                reportDrops(now);
                return;
            }
            JsonObject payload = new JsonObject();
            payload.add("lines", lines);
            boolean sent = channel.send("log.lines", payload);
            if (!sent) {
                // Put the batch back at the head in reverse so FIFO order
                // survives; the bounded buffer then counts whatever no longer fits.
                for (int i = taken.size() - 1; i >= 0; i--) {
                    buffered.addFirst(taken.get(i));
                }
                trimToCapacity();
            }
            reportDrops(now);
        }
    }

    /** Forgets everything and restores a full burst -- the next socket starts clean. */
    void reset() {
        long now = clock.getAsLong();
        synchronized (this) {
            buffered.clear();
            // Refills to the burst of the last limits seen. lastRefillAt is stamped so the idle
            // time before reset adds nothing.
            tokens = limits.logBurst();
            lastRefillAt = now;
            dropped = 0L;
            dropsSinceReport = 0L;
            lastDropReportAt = -1L;
        }
    }

    /** Total lines dropped locally by this batcher. */
    long droppedByRateLimit() {
        synchronized (this) {
            return dropped;
        }
    }

    /** Continuous token refill proportional to the elapsed milliseconds. */
    private void refill(long now) {
        if (lastRefillAt == Long.MIN_VALUE) {
            lastRefillAt = now;
            return;
        }
        // If the clock stands still or steps back, no tokens are added and the earlier stamp is
        // kept.
        if (now <= lastRefillAt) {
            return;
        }
        double elapsed = now - lastRefillAt;
        lastRefillAt = now;
        // For example, at 50 lines/s an elapsed 200 ms adds 10 tokens, never beyond logBurst.
        tokens = Math.min(limits.logBurst(), tokens + elapsed * limits.logRatePerSec() / 1_000.0);
    }

    private void trimToCapacity() {
        int capacity = limits.logBurst();
        while (buffered.size() > capacity) {
            buffered.removeFirst();
            countDrop();
        }
    }

    private void countDrop() {
        dropped += 1;
        dropsSinceReport += 1;
    }

    /**
     * Emits the rate-limited drop summary on this class's logger at FINE.
     */
    private void reportDrops(long now) {
        if (dropsSinceReport == 0) {
            return;
        }
        // The -1 sentinel lets the first summary go out at once. After that there is at most one
        // per minute.
        if (lastDropReportAt >= 0 && now - lastDropReportAt < DROP_REPORT_INTERVAL_MS) {
            return;
        }
        // Only the interval counter resets. The summary prints the lifetime total of drops.
        dropsSinceReport = 0;
        lastDropReportAt = now;
        LOGGER.fine(String.format(
                Locale.ROOT,
                "UltiCloud: dropped %d log line(s) locally: log rate limit %d/s with a burst of %d.",
                dropped, limits.logRatePerSec(), limits.logBurst()
        ));
    }

    /**
     * SEVERE and above map to ERROR, WARNING to WARN, INFO and CONFIG to INFO, and FINE and below
     * to DEBUG.
     */
    private static String levelName(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return LEVEL_ERROR;
        }
        if (value >= Level.WARNING.intValue()) {
            return LEVEL_WARN;
        }
        if (value >= Level.CONFIG.intValue()) {
            return LEVEL_INFO;
        }
        return LEVEL_DEBUG;
    }

    /**
     * Clips a message so the whole line object is at most {@code lineMaxBytes}
     * bytes, marked inline with {@link #TRUNCATION_SUFFIX}.
     *
     * <p>A binary search over code points finds the longest prefix that fits,
     * so the cut never splits a surrogate pair.
     */
    private static String truncate(long ts, String level, String message, int lineMaxBytes) {
        if (utf8Bytes(lineObject(ts, level, message).toString()) <= lineMaxBytes) {
            return message;
        }
        int total = message.codePointCount(0, message.length());
        // best stays -1 when even the bare suffix does not fit. The suffix alone is then returned,
        // and flush's frame budget remains the final gate.
        int best = -1;
        int low = 0;
        int high = total;
        while (low <= high) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            int mid = (low + high) >>> 1;
            String candidate = prefix(message, mid) + TRUNCATION_SUFFIX;
            if (utf8Bytes(lineObject(ts, level, candidate).toString()) <= lineMaxBytes) {
                best = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return prefix(message, Math.max(best, 0)) + TRUNCATION_SUFFIX;
    }

    private static String prefix(String message, int codePoints) {
        if (codePoints <= 0) {
            return "";
        }
        return message.substring(0, message.offsetByCodePoints(0, codePoints));
    }

    private static JsonObject lineObject(long ts, String level, String message) {
        JsonObject object = new JsonObject();
        object.addProperty("ts", ts);
        object.addProperty("level", level);
        object.addProperty("message", message);
        return object;
    }

    /**
     * Measures the frame's non-line bytes with a worst-case envelope, so
     * measured frames can never exceed the ceiling.
     */
    private static int frameOverheadBytes() {
        JsonObject skeleton = new JsonObject();
        skeleton.addProperty("v", 2);
        // A 26-character id and a 16-digit ts fill those fields at the widest the frame is assumed
        // to carry.
        skeleton.addProperty("id", "00000000000000000000000000");
        skeleton.addProperty("type", "log.lines");
        skeleton.addProperty("ts", 8_640_000_000_000_000L);
        JsonObject payload = new JsonObject();
        payload.add("lines", new JsonArray());
        skeleton.add("payload", payload);
        return utf8Bytes(skeleton.toString());
    }

    private static int utf8Bytes(String value) {
        // This counts bytes, not chars. "é" is one char but two UTF-8 bytes.
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /** Immutable capture record; held only inside the buffer's lock. */
    private static final class Line {

        private final long timestamp;

        private final Level level;

        private final String message;

        private Line(long timestamp, Level level, String message) {
            this.timestamp = timestamp;
            this.level = level;
            this.message = message;
        }
    }
}
