package com.galritro.ultitools.utils;

import java.util.function.DoubleSupplier;

/**
 * Retry timing for the CloudLink client: each delay is drawn uniformly
 * between a floor and an exponentially growing ceiling.
 *
 * <p>Two ladders share the same jitter: the base ladder (1 s floor, ceiling
 * capped at one minute by default) and the long ladder (one-minute floor,
 * ceiling capped at fifteen minutes by default). The randomness is injected
 * so the schedule can be checked deterministically.</p>
 */
final class ReconnectPolicy {

    /** The floor of the base ladder. */
    static final long MIN_DELAY_MS = 1_000L;
    /** The ceiling cap of the base ladder. */
    static final long MAX_DELAY_MS = 60_000L;
    /** The floor of the long ladder. */
    static final long LONG_MIN_DELAY_MS = 60_000L;
    /** The ceiling cap of the long ladder. */
    static final long LONG_MAX_DELAY_MS = 900_000L;

    /** From this exponent on the doubling ceiling is treated as reached. */
    private static final int MAX_EXPONENT = 40;

    private final DoubleSupplier random;
    private final long minDelayMs;
    private final long maxDelayMs;
    private final long longMinDelayMs;
    private final long longMaxDelayMs;

    /** Production defaults: the 1 s / 1 min / 15 min ladders listed above. */
    ReconnectPolicy(DoubleSupplier random) {
        this(random, MIN_DELAY_MS, MAX_DELAY_MS, LONG_MIN_DELAY_MS, LONG_MAX_DELAY_MS);
    }

    /** Explicit ladder bounds. */
    ReconnectPolicy(DoubleSupplier random, long minDelayMs, long maxDelayMs,
                    long longMinDelayMs, long longMaxDelayMs) {
        this.random = random;
        this.minDelayMs = minDelayMs;
        this.maxDelayMs = maxDelayMs;
        this.longMinDelayMs = longMinDelayMs;
        this.longMaxDelayMs = longMaxDelayMs;
    }

    /**
     * The delay before reconnect attempt {@code attempt}, drawn from the base
     * ladder. A negative attempt behaves like zero.
     */
    long delayMillis(int attempt) {
        // Attempt 0 gives exactly the floor, 1 s. Attempt 3 draws from 1–8 s, and from attempt 6
        // on the range is 1–60 s.
        return jitter(minDelayMs, ceiling(minDelayMs, maxDelayMs, attempt));
    }

    /**
     * A delay drawn from the long ladder for the given number of consecutive
     * long failures. At zero it is exactly the long floor; after that the
     * ceiling doubles per failure up to the long cap. Negative values behave
     * like zero.
     */
    long longDelayMillis(int consecutiveLongFailures) {
        // For example, 2 failures draw from 60–240 s; 4 or more draw from 60–900 s.
        return jitter(longMinDelayMs, ceiling(longMinDelayMs, longMaxDelayMs, consecutiveLongFailures));
    }

    private static long ceiling(long base, long max, int exponent) {
        if (exponent <= 0) {
            return Math.min(base, max);
        }
        // Shifting by 40 or more would let base << exponent overflow or wrap past 63 bits, so the
        // cap is returned directly.
        if (exponent >= MAX_EXPONENT) {
            return max;
        }
        // For example, base 1000 shifted by 3 gives 8000, then capped at max.
        return Math.min(max, base << exponent);
    }

    /**
     * A uniform delay in [low, high]. A NaN or negative draw counts as zero
     * and a draw of one or more is pulled just below one.
     */
    private long jitter(long low, long high) {
        // This covers a zero exponent and a cap below the floor: the delay is fixed and no random
        // draw is taken.
        if (high <= low) {
            return low;
        }
        double r = random.getAsDouble();
        if (Double.isNaN(r) || r < 0) {
            r = 0;
        }
        if (r >= 1) {
            // This keeps r * (span + 1) below span + 1, so the floor stays within the range; the
            // min below also guards against rounding.
            r = Math.nextDown(1.0);
        }
        long span = high - low;
        // Using span + 1 makes high itself reachable. For example, low 1000, high 2000 and r
        // 0.9995 give 1000 + 1000 = 2000.
        long delay = low + (long) Math.floor(r * (span + 1L));
        return Math.min(high, delay);
    }
}
