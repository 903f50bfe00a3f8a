package com.galritro.ultitools.manager;

import com.google.gson.JsonObject;
import com.galritro.ultitools.handler.SystemLogHandler;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jetbrains.annotations.ApiStatus;

/**
 * Collects the server's logged exceptions for the panel's error feed.
 *
 * <p>Every log record that carries a Throwable is captured and folded into one report per
 * fingerprint (the exception type and its top frames), which counts the occurrences until the
 * agent drains it as an {@code error.report}.
 */
@ApiStatus.Internal
public final class ErrorReportCollector {

    /** Frames from the top of the trace that tell one failure from another. */
    private static final int FINGERPRINT_FRAMES = 5;

    /** Distinct failures held until drained; further new ones are not collected. */
    private static final int MAX_PENDING = 100;

    /** Hex digits of the fingerprint. */
    private static final int FINGERPRINT_HEX = 16;

    private static final long BYTES_PER_MB = 1024L * 1024L;

    private final ServerMonitorManager monitor;

    private final File moduleFolder;

    /** Pending reports by fingerprint, oldest first; guarded by itself. */
    private final Map<String, Report> pending = new LinkedHashMap<>();

    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Records without a Throwable are not part of this feed and are passed over.
            if (record.getThrown() != null) {
                collect(record);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * @param monitor      the server monitor whose samples go into each report
     * @param moduleFolder where the module jars lie; a frame loaded from one names its module
     */
    public ErrorReportCollector(ServerMonitorManager monitor, File moduleFolder) {
        this.monitor = monitor;
        this.moduleFolder = moduleFolder;
    }

    /** Starts capturing from the root logger. */
    public void start() {
        Logger.getLogger("").addHandler(capture);
    }

    /** Stops capturing and forgets what was not drained. */
    public void stop() {
        Logger.getLogger("").removeHandler(capture);
        synchronized (pending) {
            pending.clear();
        }
    }

    /** Removes and returns at most {@code max} pending reports, oldest first, as payloads. */
    public List<JsonObject> drainErrorReportPayloads(int max) {
        List<Report> taken = new ArrayList<>();
        synchronized (pending) {
            Iterator<Report> reports = pending.values().iterator();
            // A max of zero or less takes nothing. Whatever is left stays pending for the next
            // drain.
            while (taken.size() < max && reports.hasNext()) {
                taken.add(reports.next());
                reports.remove();
            }
        }
        List<JsonObject> payloads = new ArrayList<>();
        // Encoding runs outside the lock. A report the encoder turns into null is dropped, not put
        // back.
        for (Report report : taken) {
            JsonObject payload = AgentEventEncoders.errorReport(report);
            if (payload != null) {
                payloads.add(payload);
            }
        }
        return payloads;
    }

    private void collect(LogRecord record) {
        Throwable thrown = record.getThrown();
        StackTraceElement[] frames = thrown.getStackTrace();
        // Two throws of the same type from the same top five frames share a fingerprint even when
        // their messages differ, so they count as one report.
        String fingerprint = fingerprint(thrown.getClass().getName(), frames);
        synchronized (pending) {
            // A known failure is only counted again, even when the map is full. The cap holds back
            // new failures only.
            Report known = pending.get(fingerprint);
            if (known != null) {
                known.seenAgain(record.getMillis());
                return;
            }
            if (pending.size() >= MAX_PENDING) {
                return;
            }
        }
        // Built outside the lock: the trace and the module lookup are the costly part.
        Report report = new Report(fingerprint, thrown, record);
        synchronized (pending) {
            // Another thread may have added the same fingerprint while this report was built. This
            // occurrence is then counted on that report, and the new one is discarded.
            Report raced = pending.putIfAbsent(fingerprint, report);
            if (raced != null) {
                raced.seenAgain(record.getMillis());
            }
        }
    }

    private static String fingerprint(String type, StackTraceElement[] frames) {
        StringBuilder identity = new StringBuilder(type);
        // A trace with no frames is fingerprinted on its type alone. Frames below the fifth never
        // count.
        for (int i = 0; i < Math.min(FINGERPRINT_FRAMES, frames.length); i++) {
            identity.append('\n').append(frames[i]);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(identity.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Only the first 8 digest bytes are used. Each becomes two hex digits, a byte of 10
            // giving "0a", so there are 16 digits in all.
            for (int i = 0; i < FINGERPRINT_HEX / 2; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing from the JVM", e);
        }
    }

    /**
     * The module of the first frame whose class loader is named after a jar in the module
     * folder, as plugin class loaders are named after their jar; null when no frame is.
     */
    private String moduleOf(StackTraceElement[] frames) {
        for (StackTraceElement frame : frames) {
            String loader = frame.getClassLoaderName();
            // The jar must exist as a file in the module folder, so a loader name that merely ends
            // in ".jar" names no module. The first matching frame from the top wins.
            if (loader != null && loader.endsWith(".jar") && new File(moduleFolder, loader).isFile()) {
                return loader.substring(0, loader.length() - ".jar".length());
            }
        }
        return null;
    }

    /** One failure and how often it happened; the counters are guarded by the pending map. */
    private final class Report implements AgentEventEncoders.ErrorReportView {

        private final String fingerprint;

        private final String exceptionType;

        private final String message;

        private final String stackTrace;

        private final String moduleName;

        private final String triggerDetail;

        private final String location;

        private final Double tps;

        private final Long memUsedMb;

        private final Long memMaxMb;

        private final Long onlinePlayers;

        private final long firstSeenAt;

        /**
         * This counts the record that created the report.
         */
        private int occurrences = 1;

        private long lastSeenAt;

        private Report(String fingerprint, Throwable thrown, LogRecord record) {
            StackTraceElement[] frames = thrown.getStackTrace();
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            Runtime runtime = Runtime.getRuntime();
            this.fingerprint = fingerprint;
            this.exceptionType = thrown.getClass().getName();
            // The message, the trace and the logged line all pass through SystemLogHandler.redact
            // before they are kept.
            this.message = SystemLogHandler.redact(thrown.getMessage());
            this.stackTrace = SystemLogHandler.redact(trace.toString());
            this.moduleName = moduleOf(frames);
            // What the server was doing: the line the exception was logged with.
            this.triggerDetail = SystemLogHandler.redact(record.getMessage());
            this.location = frames.length == 0 ? null : frames[0].toString();
            // Without a monitor the server samples are null rather than zero.
            this.tps = monitor == null ? null : monitor.getCurrentTPS();
            // Memory is given in whole megabytes, rounded down: 1,610,612,736 bytes used gives
            // 1536.
            this.memUsedMb = (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MB;
            this.memMaxMb = runtime.maxMemory() / BYTES_PER_MB;
            this.onlinePlayers = monitor == null ? null : (long) monitor.currentStateSnapshot().playerCount;
            this.firstSeenAt = record.getMillis();
            this.lastSeenAt = record.getMillis();
        }

        private void seenAgain(long at) {
            occurrences++;
            lastSeenAt = at;
        }

        @Override
        public String fingerprint() {
            return fingerprint;
        }

        @Override
        public String exceptionType() {
            return exceptionType;
        }

        @Override
        public String message() {
            return message;
        }

        @Override
        public String stackTrace() {
            return stackTrace;
        }

        @Override
        public String moduleName() {
            return moduleName;
        }

        @Override
        public String triggerKind() {
            // A log record carries neither a trigger kind nor a player, so this and playerName are
            // always null.
            return null;
        }

        @Override
        public String triggerDetail() {
            return triggerDetail;
        }

        @Override
        public String playerName() {
            return null;
        }

        @Override
        public String location() {
            return location;
        }

        @Override
        public Double tps() {
            return tps;
        }

        @Override
        public Long memUsedMb() {
            return memUsedMb;
        }

        @Override
        public Long memMaxMb() {
            return memMaxMb;
        }

        @Override
        public Long onlinePlayers() {
            return onlinePlayers;
        }

        @Override
        public int occurrences() {
            return occurrences;
        }

        @Override
        public long firstSeenAt() {
            return firstSeenAt;
        }

        @Override
        public long lastSeenAt() {
            return lastSeenAt;
        }
    }
}
