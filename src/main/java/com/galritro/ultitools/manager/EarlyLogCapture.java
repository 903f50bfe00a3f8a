package com.galritro.ultitools.manager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Holds the server's log records from the time UltiTools enables until the panel's log handler
 * takes over, so the lines logged before the first connection still reach the panel.
 */
final class EarlyLogCapture {

    /** Records kept, the newest win; the default log burst, so a replay fits in one. */
    private static final int MAX_RECORDS = 200;

    private static final Object LOCK = new Object();

    private static final ArrayDeque<LogRecord> BUFFER = new ArrayDeque<>();

    private static boolean capturing;

    /** Where records go once drained: a record logged during the switch-over is not lost. */
    private static Handler forwardTo;

    private static final Handler CAPTURE = new Handler() {
        @Override
        public void publish(LogRecord record) {
            Handler target;
            synchronized (LOCK) {
                if (capturing) {
                    BUFFER.addLast(record);
                    if (BUFFER.size() > MAX_RECORDS) {
                        // The 201st record pushes out the oldest, so the buffer keeps the latest
                        // 200.
                        BUFFER.removeFirst();
                    }
                    return;
                }
                // The target is read under the lock but called outside it, so a slow handler does
                // not hold up other threads' logging.
                target = forwardTo;
            }
            if (target != null) {
                target.publish(record);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private EarlyLogCapture() {
    }

    /** Starts buffering from the root logger, afresh. */
    static void start() {
        synchronized (LOCK) {
            BUFFER.clear();
            capturing = true;
            forwardTo = null;
        }
        Logger root = Logger.getLogger("");
        // Removing first means a second start never installs the handler twice.
        root.removeHandler(CAPTURE);
        root.addHandler(CAPTURE);
    }

    /** Stops capturing and drops what was buffered. Idempotent. */
    static void stop() {
        synchronized (LOCK) {
            BUFFER.clear();
            capturing = false;
            forwardTo = null;
        }
        Logger.getLogger("").removeHandler(CAPTURE);
    }

    /**
     * Replays the buffered records in order into {@code replayTarget}, then runs {@code goLive}
     * and stops capturing. A record that reaches the capture while this runs is forwarded to
     * {@code replayTarget}, which must drop it if it also arrives live.
     */
    static void drainInto(Handler replayTarget, Runnable goLive) {
        // Holding the lock through the replay and goLive makes a concurrent publish wait and then
        // forward. Its record therefore follows every buffered one.
        synchronized (LOCK) {
            List<LogRecord> early = new ArrayList<>(BUFFER);
            BUFFER.clear();
            capturing = false;
            forwardTo = replayTarget;
            for (LogRecord record : early) {
                replayTarget.publish(record);
            }
            goLive.run();
        }
        Logger.getLogger("").removeHandler(CAPTURE);
    }
}
