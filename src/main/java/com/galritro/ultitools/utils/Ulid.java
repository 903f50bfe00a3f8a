package com.galritro.ultitools.utils;

import java.security.SecureRandom;
import java.util.Random;
import java.util.function.LongSupplier;

/**
 * Minimal ULID generator (26 Crockford base32 chars) with no external dependencies.
 */
final class Ulid {
    static final int LENGTH = 26;

    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
    private static final int TIME_CHARS = 10;
    /**
     * The timestamp is 48 bits, which fits in the 10 time characters (10 × 5 = 50 bits), so a
     * valid first character is never above 7.
     */
    private static final long MAX_TIME = (1L << 48) - 1;
    /**
     * 16 high bits plus 64 low bits make the 80 random bits, which fill the 16 random characters
     * (16 × 5 = 80).
     */
    private static final long HIGH_MASK = 0xFFFFL;
    /** Character -> 5-bit value; -1 marks characters outside the Crockford alphabet. */
    private static final int[] DECODE = new int[128];

    static {
        // Every ASCII slot starts at -1, so any character outside the alphabet decodes as invalid;
        // isValid checks chars of 128 and above before indexing.
        for (int i = 0; i < DECODE.length; i++) {
            DECODE[i] = -1;
        }
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE[ALPHABET[i]] = i;
            // Lower-case input decodes to the same values, which makes parsing case-insensitive.
            DECODE[Character.toLowerCase(ALPHABET[i])] = i;
        }
    }

    private static final Ulid SHARED = new Ulid(System::currentTimeMillis, new SecureRandom());

    private final LongSupplier clock;
    private final Random random;
    private long lastTime = -1;
    private long randomHigh;
    private long randomLow;

    Ulid(final LongSupplier clock, final Random random) {
        this.clock = clock;
        this.random = random;
    }

    static String next() {
        return SHARED.nextValue();
    }

    /** Strictly monotonic within one generator; safe for concurrent callers. */
    synchronized String nextValue() {
        long now = checkedTime(clock.getAsLong());
        if (now > lastTime) {
            lastTime = now;
            drawRandom();
        } else if (!incrementRandom()) {
            // Random part exhausted within the millisecond (or the clock stalled/jumped
            // back): advance to a future time the clock has reached and restart randomness,
            // so the issued sequence stays strictly increasing.
            long later = now;
            // Blocks until the clock passes lastTime, so a clock that never advances keeps the
            // caller spinning inside the lock.
            while (later <= lastTime) {
                Thread.yield();
                later = checkedTime(clock.getAsLong());
            }
            lastTime = later;
            drawRandom();
        }
        return encode(lastTime, randomHigh, randomLow);
    }

    private static long checkedTime(final long time) {
        if (time < 0 || time > MAX_TIME) {
            throw new IllegalStateException("Clock value " + time + " is outside the ULID time range");
        }
        return time;
    }

    private void drawRandom() {
        // The mask keeps only 16 bits of the sign-extended int, so randomHigh always stays in the
        // range 0..65535.
        randomHigh = random.nextInt() & HIGH_MASK;
        randomLow = random.nextLong();
    }

    /** The 80-bit (high 16 / low 64) random part as one unsigned increment; false on overflow. */
    private boolean incrementRandom() {
        randomLow += 1;
        if (randomLow != 0) {
            return true;
        }
        // Carries into the high part only when the low part wraps to 0; false means all 80 bits
        // have wrapped back to zero.
        randomHigh = (randomHigh + 1) & HIGH_MASK;
        return randomHigh != 0;
    }

    private static String encode(final long time, final long high, final long low) {
        char[] out = new char[LENGTH];
        for (int i = 0; i < TIME_CHARS; i++) {
            int shift = 5 * (TIME_CHARS - 1 - i);
            out[i] = ALPHABET[(int) ((time >>> shift) & 31)];
        }
        // The 80 random bits, most significant first, 5 at a time: chunk j covers bits [75-5j, 80-5j).
        for (int j = 0; j < 16; j++) {
            int shift = 75 - 5 * j;
            long chunk;
            if (shift >= 64) {
                chunk = high >>> (shift - 64);
            } else if (shift + 5 <= 64) {
                chunk = low >>> shift;
            } else {
                // Straddling chunk: at shift 60, low supplies its top 4 bits and high << 4
                // supplies the missing fifth bit.
                chunk = (low >>> shift) | (high << (64 - shift));
            }
            out[TIME_CHARS + j] = ALPHABET[(int) (chunk & 31)];
        }
        return new String(out);
    }

    /**
     * Shape check: exactly {@value #LENGTH} Crockford base32 characters with a leading
     * character at most {@code 7} (the 128-bit value must fit), matched case-insensitively.
     */
    static boolean isValid(final String value) {
        if (value == null || value.length() != LENGTH) {
            return false;
        }
        for (int i = 0; i < LENGTH; i++) {
            char c = value.charAt(i);
            if (c >= DECODE.length || DECODE[c] < 0) {
                return false;
            }
        }
        // The 26 characters hold 130 bits but a ULID has 128, so the first character may only
        // carry its low 3 bits (0..7).
        return DECODE[value.charAt(0)] <= 7;
    }

    /** Unix-millisecond timestamp of a {@link #isValid valid} ULID. */
    static long timestampOf(final String value) {
        if (!isValid(value)) {
            throw new IllegalArgumentException("Not a ULID");
        }
        long time = 0;
        for (int i = 0; i < TIME_CHARS; i++) {
            // With the first character at most 7, the 10 characters yield at most 3 + 45 = 48
            // bits, so the result never exceeds MAX_TIME.
            time = (time << 5) | DECODE[value.charAt(i)];
        }
        return time;
    }
}
