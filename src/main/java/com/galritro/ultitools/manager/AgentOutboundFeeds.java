package com.galritro.ultitools.manager;

import com.google.gson.JsonObject;
import com.galritro.ultitools.handler.ConsoleMirror;
import com.galritro.ultitools.handler.SystemLogHandler;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequestHandler;
import com.galritro.ultitools.websocket.PanelConnectionLog;
import com.galritro.ultitools.websocket.SensitiveCommandRegistry;

import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.ApiStatus;

/**
 * Wires the agent's outbound feeds -- live log lines, error reports and
 * resource telemetry -- to the connection loop.
 *
 * <p>Data is delivered only while a channel is live; the feeds are reset when
 * the socket closes. The server monitor is resolved lazily, because it may not
 * exist yet when this object is built.
 */
@ApiStatus.Internal
public final class AgentOutboundFeeds {

    /** The server-initiated re-snapshot request type. */
    public static final String SNAPSHOT_REQUEST = "snapshot.request";

    /** Seconds between state samples. */
    static final int STATE_SAMPLE_PERIOD_SECONDS = 5;

    /** Maximum number of error reports sent per agent second. */
    static final int ERRORS_PER_SECOND = 10;

    /** Frame type for a captured error. */
    private static final String ERROR_REPORT = "error.report";

    private final Supplier<ServerMonitorManager> monitorSource;

    private final BooleanSupplier telemetryEnabled;

    private final LongSupplier clock;

    private final Executor mainThread;

    /** Guards the monitor resolution; the hot path never takes it. */
    private final Object telemetryLock = new Object();

    @org.jetbrains.annotations.Nullable
    private volatile ServerMonitorManager monitor;

    @org.jetbrains.annotations.Nullable
    private volatile AgentTelemetry telemetry;

    private final AgentLogBatcher logs;

    private final BooleanSupplier logsEnabled;

    private final BooleanSupplier errorsEnabled;

    private final Supplier<ErrorReportCollector> errors;

    private final UltiPanelLogTransmitter transmitter;

    /**
     * True while a flush on the agent thread is queued but has not run, so a
     * burst of lines schedules one flush rather than a task apiece.
     */
    private final AtomicBoolean flushQueued = new AtomicBoolean();

    /** Cleared when the socket closes. */
    @org.jetbrains.annotations.Nullable
    private volatile CloudChannel live;

    /** The loop a queued log flush is stepped onto; null while disconnected. */
    @org.jetbrains.annotations.Nullable
    private volatile Executor agentThread;

    /** Whether the current connection accepts log lines. */
    private volatile boolean logsAccepted;

    private SystemLogHandler capture;

    /**
     * Counts main-thread seconds that had telemetry. It decides which seconds publish state.
     */
    private int secondsSampled;

    /** First sample only primes the TPS clock; see {@link ServerMonitorManager#primeTpsClock()}. */
    private boolean tpsClockPrimed;

    /**
     * @param monitorSource    supplies the server monitor when one exists
     * @param telemetryEnabled live telemetry switch
     * @param logsEnabled      live log shipping switch
     * @param errorsEnabled    live error report switch, re-checked per send
     * @param errors           supplies the error report collector
     * @param clock            agent millisecond clock
     * @param mainThread       runs the telemetry sample on the server thread
     */
    public AgentOutboundFeeds(
            Supplier<ServerMonitorManager> monitorSource,
            BooleanSupplier telemetryEnabled,
            BooleanSupplier logsEnabled,
            BooleanSupplier errorsEnabled,
            Supplier<ErrorReportCollector> errors,
            LongSupplier clock,
            Executor mainThread
    ) {
        this.monitorSource = monitorSource;
        this.telemetryEnabled = telemetryEnabled;
        this.clock = clock;
        this.mainThread = mainThread;
        this.logs = new AgentLogBatcher(clock);
        this.logsEnabled = logsEnabled;
        this.errorsEnabled = errorsEnabled;
        this.errors = errors;
        this.transmitter = new UltiPanelLogTransmitter(new UltiPanelLogTransmitter.AgentLineSink() {
            @Override
            public void offer(long ts, Level level, String message) {
                offerLine(ts, level, message);
            }

            @Override
            public boolean accepting() {
                return linesWanted();
            }
        });
    }

    /**
     * The handler that answers {@link #SNAPSHOT_REQUEST}, or {@code null} while
     * no telemetry is available.
     */
    @org.jetbrains.annotations.Nullable
    public CloudRequestHandler snapshotRequests() {
        return telemetry();
    }

    /** Whether telemetry can be resolved right now. */
    public boolean telemetryAvailable() {
        return telemetry() != null;
    }

    /**
     * Resolves the telemetry half on first success, then caches it.
     *
     * <p>A missing or failing monitor is not cached, so a later call retries.
     */
    @org.jetbrains.annotations.Nullable
    private AgentTelemetry telemetry() {
        AgentTelemetry existing = this.telemetry;
        // The final fields are still checked: with no source or no main-thread executor, telemetry
        // stays null for good.
        if (existing == null && monitorSource != null && mainThread != null) {
            synchronized (telemetryLock) {
                if (this.telemetry == null) {
                    ServerMonitorManager resolved;
                    try {
                        resolved = monitorSource.get();
                    } catch (RuntimeException e) {
                        // A throwing source is treated like an absent one. Nothing is cached, so
                        // the next call tries again.
                        resolved = null;
                    }
                    if (resolved != null) {
                        // monitor is written before the volatile telemetry. A caller that sees
                        // telemetry non-null therefore also sees monitor.
                        monitor = resolved;
                        this.telemetry = new AgentTelemetry(resolved, telemetryEnabled, clock, mainThread);
                    }
                }
                existing = this.telemetry;
            }
        }
        return existing;
    }

    /**
     * Opens the feeds for a newly established socket.
     *
     * @param channel      the socket the frames ride
     * @param loopExecutor the agent loop that runs a queued log flush
     * @param lineGrant    whether the connection accepts log lines
     */
    public void established(CloudChannel channel, Executor loopExecutor, boolean lineGrant) {
        // Buffered lines are cleared before the new channel is published, so nothing queued
        // earlier rides it.
        logs.reset();
        agentThread = loopExecutor;
        logsAccepted = lineGrant;
        // live is written last. A thread that sees it non-null also sees this connection's
        // executor and line grant.
        live = channel;
        AgentTelemetry current = telemetry();
        if (current != null) {
            current.onWelcome(channel);
        }
        if (logsEnabled.getAsBoolean()) {
            // Idempotent: one root handler for the process, however often it reconnects.
            ensureLogCapture();
        }
    }

    /** Silences the feeds for the given channel. */
    public void closed(CloudChannel channel) {
        // State is cleared only when the current channel closes, so a late close of an older
        // socket leaves a newer one running.
        if (live != channel) {
            return;
        }
        live = null;
        agentThread = null;
        logsAccepted = false;
        // Discard buffered lines so they never reach the next connection.
        logs.reset();
        // The field is read directly, so closing never triggers a monitor lookup.
        AgentTelemetry current = telemetry;
        if (current != null) {
            current.onClose();
        }
    }

    /**
     * One main-thread second: samples TPS/CPU, publishes state every
     * {@link #STATE_SAMPLE_PERIOD_SECONDS} seconds and ticks the telemetry feed.
     */
    public void mainThreadSecond() {
        AgentTelemetry current = telemetry();
        ServerMonitorManager sampler = monitor;
        if (current == null || sampler == null) {
            return;
        }
        // Priming repeats every second until primeTpsClock returns true. Only then do real TPS/CPU
        // samples start.
        if (tpsClockPrimed) {
            sampler.sampleTpsAndCpu();
        } else {
            tpsClockPrimed = sampler.primeTpsClock();
        }
        // The first sampled second (0) publishes state, then every fifth second: 5, 10, 15, and so
        // on.
        if (secondsSampled % STATE_SAMPLE_PERIOD_SECONDS == 0) {
            sampler.sampleAndPublishState();
        }
        secondsSampled += 1;
        CloudChannel channel = live;
        if (channel != null) {
            current.tick(channel);
        }
    }

    /** One agent-thread second: flushes buffered log lines and sends error reports. */
    public void agentSecond() {
        // live is read once, so the flush and the error reports in this pass use the same channel.
        CloudChannel channel = live;
        if (channel == null) {
            return;
        }
        try {
            logs.flush(channel);
            sendErrorReports(channel);
        } catch (RuntimeException failure) {
            PanelConnectionLog.log(Level.WARNING,
                    "UltiCloud: the once-a-second send failed (" + failure.getClass().getSimpleName() + ").");
        }
    }

    /** Closes the feeds and releases the root-logger handler. */
    public void shutdown() {
        live = null;
        agentThread = null;
        logsAccepted = false;
        logs.reset();
        // This is the same monitor ensureLogCapture holds, so the handler cannot be attached and
        // removed at the same time.
        synchronized (this) {
            SystemLogHandler attached = capture;
            capture = null;
            if (attached != null) {
                Logger.getLogger("").removeHandler(attached);
            }
        }
    }

    /** Drains the collector and sends what it returned. */
    private void sendErrorReports(CloudChannel channel) {
        // A missing supplier, or a supplier yielding null, skips error reports for this second.
        ErrorReportCollector collector = errors == null ? null : errors.get();
        if (collector == null || !errorsEnabled.getAsBoolean()) {
            return;
        }
        for (JsonObject payload : collector.drainErrorReportPayloads(ERRORS_PER_SECOND)) {
            // The result is ignored: a payload that could not be sent is not retried.
            channel.send(ERROR_REPORT, payload);
        }
    }

    /** Builds a {@code playerRef} payload, or {@code null} when a field fails its pattern. */
    public static JsonObject playerRefPayload(String uuid, String playerName) {
        return AgentEventEncoders.playerRef(uuid, playerName);
    }

    /**
     * Builds a checked {@code playerCommand} payload from one observed command
     * line, or {@code null} when the normalised command name is rejected.
     */
    public static JsonObject playerCommandPayload(String commandLine) {
        // If commandName yields a name that fails the gate, or null, the result is null.
        return AgentEventEncoders.playerCommand(SensitiveCommandRegistry.commandName(commandLine));
    }

    /** Buffers one captured line and queues a flush once a batch is full. */
    void offerLine(long ts, Level level, @org.jetbrains.annotations.Nullable String message) {
        if (!linesWanted()) {
            return;
        }
        if (logs.offer(ts, level, message)) {
            requestFlush();
        }
    }

    private boolean linesWanted() {
        return live != null && logsAccepted && logsEnabled.getAsBoolean();
    }

    /**
     * Queues one flush per pending batch onto the agent loop.
     *
     * <p>If the loop rejects the task, the queued flag is cleared so the next
     * offer can queue again.
     */
    private void requestFlush() {
        Executor loop = agentThread;
        // compareAndSet lets only one offer queue a flush. Later offers return until the queued
        // task starts.
        if (loop == null || !flushQueued.compareAndSet(false, true)) {
            return;
        }
        try {
            loop.execute(() -> {
                // The flag is cleared before flushing, so lines offered during this flush can
                // queue the next one.
                flushQueued.set(false);
                // agentSecond also drains error reports, so a full log batch sends those early
                // too.
                agentSecond();
            });
        } catch (RejectedExecutionException closing) {
            flushQueued.set(false);
        }
    }

    private synchronized void ensureLogCapture() {
        Logger root = Logger.getLogger("");
        SystemLogHandler existing = capture;
        // The handler is rebuilt if it is missing or has been removed from the root logger by
        // something else.
        if (existing != null && Arrays.asList(root.getHandlers()).contains(existing)) {
            return;
        }
        SystemLogHandler handler = new SystemLogHandler(transmitter);
        // Configuration is loaded before the handler is attached, so its first record is filtered
        // by those settings.
        handler.loadConfiguration();
        capture = handler;
        // Mirror console output into JUL so it reaches the handler too.
        ConsoleMirror.install();
        // Replay the early-captured lines before the handler goes live, keeping order.
        EarlyLogCapture.drainInto(handler.replayHandler(), () -> root.addHandler(handler));
    }

    AgentLogBatcher logBatcher() {
        return logs;
    }
}
