package com.galritro.ultitools.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.abstracts.UltiToolsPlugin;
import com.galritro.ultitools.entities.Capability;
import com.galritro.ultitools.manager.AgentOutboundFeeds;
import com.galritro.ultitools.manager.CommandExecutionManager;
import com.galritro.ultitools.manager.ConfigManager;
import com.galritro.ultitools.manager.ErrorReportCollector;
import com.galritro.ultitools.manager.PluginManager;
import com.galritro.ultitools.manager.RemoteActionLog;
import com.galritro.ultitools.manager.RemoteRequestHandlers;
import com.galritro.ultitools.manager.ServerMonitorManager;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudPlayerLinks;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;
import com.galritro.ultitools.websocket.PanelConnectionLog;
import com.galritro.ultitools.websocket.PanelResponderRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.ApiStatus;

/**
 * The Cloud link's optional features wired onto one agent protocol
 * instance: player event links, remote command execution, power
 * control, file and server.properties management, config administration,
 * panel-responder modules, telemetry, logs and error feed, and
 * credential rotation.
 *
 * Bukkit specifics are injected as {@link Bindings} so the tests drive
 * this without a server or a network.
 */
@ApiStatus.Internal
public final class CloudFeatures {

    static final String HANDLER_THREAD_NAME = "UltiTools-CloudLinks";
    private static final String PANEL_ACTOR = "panel";
    private static final String MODULE_REQUEST = "module.request";
    private static final String MODULE_PREFIX = "modules:";
    static final long SEND_PERIOD_MS = 1000L;

    /** The settings change push's message type. */
    private static final String SETTINGS_CHANGED = "settings.changed";

    /** The telemetry capability name. */
    private static final String TELEMETRY = "telemetry";

    /** The most recently started instance. */
    private static volatile CloudFeatures installed;

    /**
     * The seams to the Bukkit world and the host plugin. A null seam
     * leaves the feature it backs unwired.
     */
    static final class Bindings {

        /** The server's online mode. */
        BooleanSupplier onlineMode = () -> false;

        /** Is the panel allowed to use this capability on this server. */
        Predicate<Capability> switches = Capability::isEnabled;

        /** Runs work on the server's main thread. */
        Executor mainThread;

        /** True while the plugin no longer accepts panel messages. */
        BooleanSupplier disabling;

        /** The shutdown signal the request gates watch. */
        ShutdownGate.Signal shutdown = ShutdownGate.Signal.OPEN;

        /** The executor behind server power actions; null, no power handler. */
        Supplier<PowerActionHandler.PowerExecutor> power;

        /** Where remote actions are recorded; null records nothing. */
        Consumer<RemoteActionLog.Entry> actionLog;

        /** Depth of the file and properties request queue. */
        int fileQueueCapacity = SerialRequestWorker.DEFAULT_CAPACITY;

        /** The file request handler to install, or null when none. */
        Supplier<CloudRequestHandler> files;

        /** The server.properties handler, same contract as files. */
        Supplier<CloudRequestHandler> properties;

        /** The loaded modules. */
        Supplier<List<UltiToolsPlugin>> modules;

        /** The config service behind the config messages. */
        Supplier<ConfigManager> configs;

        /** The registry of panel responders that answer module.request. */
        Supplier<PanelResponderRegistry> responders;

        /** A loaded module's version, by plugin name (null when not
         *  loaded): declares its modules:<name>@<version> capability. */
        Function<String, String> moduleVersion;

        /** The collector behind the error feed; null, no feed. */
        Supplier<ErrorReportCollector> errors;

        /** The monitor behind telemetry; null, no telemetry. */
        Supplier<ServerMonitorManager> monitor;

        /** Schedules a task once per second on the main thread and
         *  returns its canceler; null runs no main-thread work. */
        Function<Runnable, Runnable> mainTimer;

        /** The error reporting switch. */
        BooleanSupplier errorReporting = Bindings::errorReportingEnabled;

        /** The remote shutdown/restart capability's own switch. */
        BooleanSupplier powerEnabled = Capability.POWER_ACTIONS::isEnabled;

        /** The remote-commands manager, read when the handlers are wired.
         *  Null leaves the command capability unwired. */
        Supplier<CommandExecutionManager> commands;

        /** The wall clock. */
        LongSupplier clock = System::currentTimeMillis;

        /**
         * Only the field defaults are set. Every nullable seam is null, so the features behind
         * those seams are left unwired.
         */
        static Bindings forTesting() {
            return new Bindings();
        }

        /** The bindings backed by the live server and its plugin. */
        static Bindings forPlugin(final UltiTools plugin) {
            final Bindings bindings = new Bindings();
            // Bukkit.getServer() is checked first, so offline mode is reported when no server is
            // set.
            bindings.onlineMode = () -> Bukkit.getServer() != null && Bukkit.getOnlineMode();
            bindings.commands = plugin::getCommandExecutionManager;
            // Main-thread work is scheduled only while the plugin is not disabling.
            bindings.mainThread = work -> PluginInitiationUtils.scheduleUnlessDisabling(
                    "UltiCloud request", () -> Bukkit.getScheduler().runTask(plugin, work));
            bindings.disabling = () -> !PluginInitiationUtils.isAcceptingPanelMessages();
            bindings.shutdown = PluginInitiationUtils.PANEL_CHANGE_SIGNAL;
            bindings.monitor = plugin::getServerMonitorManager;
            bindings.errors = plugin::getErrorReportCollector;
            bindings.mainTimer = work -> {
                final BukkitTask started = PluginInitiationUtils.scheduleUnlessDisabling(
                        "UltiCloud telemetry", () -> Bukkit.getScheduler().runTaskTimer(plugin, work, 20L, 20L));
                return () -> {
                    // Null when scheduling was skipped because the plugin is disabling, and then
                    // the canceler does nothing.
                    if (started != null) {
                        started.cancel();
                    }
                };
            };
            bindings.power = BukkitPowerExecutor::create;
            bindings.actionLog = entry -> {
                // A missing log drops the entry; a failing write only warns.
                try {
                    final RemoteActionLog log = plugin.getRemoteActionLog();
                    if (log != null) {
                        log.record(entry);
                    }
                } catch (RuntimeException failure) {
                    PanelConnectionLog.log(Level.WARNING,
                            "UltiCloud: a remote action could not be written to "
                                    + "the action log (" + failure.getClass().getSimpleName() + ").");
                }
            };
            // Read again on each call. With no file manager, the seam supplies null and no file
            // handler is registered.
            bindings.files = () -> plugin.getFileOperationManager() == null ? null
                    : RemoteRequestHandlers.files(
                            plugin.getFileOperationManager(),
                            new File(System.getProperty("user.dir")),
                            bindings.actionLog);
            bindings.properties = () -> plugin.getServerPropertiesManager() == null ? null
                    : RemoteRequestHandlers.properties(
                            plugin.getServerPropertiesManager(), bindings.actionLog);
            bindings.modules = () -> {
                final PluginManager manager = plugin.getPluginManager();
                // With no plugin manager, the result is an empty module list rather than null.
                return manager == null ? Collections.emptyList() : manager.getPluginList();
            };
            bindings.configs = plugin::getConfigManager;
            bindings.responders = plugin::getPanelResponderRegistry;
            bindings.moduleVersion = name -> {
                final PluginManager manager = plugin.getPluginManager();
                if (manager != null) {
                    for (UltiToolsPlugin module : manager.getPluginList()) {
                        if (name.equals(module.getPluginName())) {
                            return module.getVersion();
                        }
                    }
                }
                // Also null when there is no plugin manager. The first module with a matching name
                // wins.
                return null;
            };
            return bindings;
        }

        /** The error reporting switch from the config; true while the
         * plugin or its config is unavailable. */
        private static boolean errorReportingEnabled() {
            try {
                final UltiTools instance = UltiTools.getInstance();
                // Reporting stays on when the key is absent, when no instance exists, or when
                // reading the config throws.
                return instance == null || instance.getConfig().getBoolean(
                        "ultipanel.logging.error-reporting.enabled", true);
            } catch (RuntimeException unconfigured) {
                return true;
            }
        }
    }

    private final Bindings bindings;
    private final AgentCapabilities capabilities;
    private final AgentSettings settings;
    private final ExecutorService handlerThread;
    private final ScheduledExecutorService timers;
    private final SessionDedupeLedger ledger;
    private final PlayerLinkChannel playerLinkChannel;
    private final CloudPlayerLinks playerLinks;
    private volatile AgentProtocol protocol;
    private volatile SerialRequestWorker fileWorker;
    private final AgentOutboundFeeds outbound;
    private Runnable mainTimerCancel;

    private CloudFeatures(final Bindings bindings) {
        // A null bindings object fails here, before any thread is created.
        this.bindings = Objects.requireNonNull(bindings, "bindings");
        // Daemon threads, so a missed shutdown() does not keep the JVM alive. Every thread from
        // this factory has the same name.
        this.handlerThread = Executors.newSingleThreadExecutor(daemon(HANDLER_THREAD_NAME));
        this.timers = Executors.newSingleThreadScheduledExecutor(
                daemon(HANDLER_THREAD_NAME + "-Timer"));
        this.ledger = new SessionDedupeLedger(() -> CloudSession.current().ledgerTarget());
        this.playerLinkChannel = new PlayerLinkChannel(this::liveChannel, this.ledger,
                bindings.onlineMode, this::gatewayClockOffsetMillis,
                this.timers, this.handlerThread, bindings.shutdown);
        this.playerLinks = new CloudPlayerLinks(this.playerLinkChannel);
        this.capabilities = new AgentCapabilities(
                bindings.switches, bindings.errorReporting,
                this::moduleNames, this::available);
        this.settings = new AgentSettings(bindings.powerEnabled);
        // The capability name strings are read again on every check, so a switch flipped after the
        // handshake takes effect without a reconnect.
        this.outbound = new AgentOutboundFeeds(bindings.monitor,
                () -> capabilities.enabled(TELEMETRY),
                () -> capabilities.enabled("logs"),
                () -> capabilities.enabled("errors"),
                bindings.errors == null ? () -> null : bindings.errors,
                bindings.clock, bindings.mainThread);
    }

    /** Start the features on a live plugin and publish them as the installed instance. */
    public static CloudFeatures start(final UltiTools plugin) {
        return start(Bindings.forPlugin(Objects.requireNonNull(plugin, "plugin")));
    }

    static CloudFeatures start(final Bindings bindings) {
        final CloudFeatures features = new CloudFeatures(bindings);
        // The last start wins. An older instance stays running until its own shutdown().
        installed = features;
        return features;
    }

    static CloudFeatures installed() {
        return installed;
    }

    /** The module-facing player-link surface. */
    public CloudPlayerLinks playerLinks() {
        return playerLinks;
    }

    /** Stop the features: close the worker and player links, stop the threads and timers. */
    public void shutdown() {
        // Cleared only if this instance is still the published one, so a newer start() is not
        // unpublished by an older instance's shutdown.
        if (installed == this) {
            installed = null;
        }
        // Nulled first so that any handler or listener still running sees no live channel. A late
        // establish of this protocol then returns early.
        protocol = null;
        final SerialRequestWorker worker = fileWorker;
        fileWorker = null;
        if (worker != null) {
            worker.close();
        }
        // Runs before the executors shut down, so the link channel's cleanup can still reach them.
        playerLinkChannel.onChannelClosed();
        handlerThread.shutdown();
        timers.shutdown();
        // Read and null under the lock startMainTimer installs with,
        // so the canceler runs exactly once.
        final Runnable cancel;
        synchronized (this) {
            cancel = mainTimerCancel;
            mainTimerCancel = null;
        }
        if (cancel != null) {
            cancel.run();
        }
        // Runs after the main-thread timer is canceled, so no main-thread tick reaches the feeds
        // once they are shut down.
        outbound.shutdown();
    }

    /** Wire the handlers for the protocol's connection. */
    void register(final AgentMessageRouter router,
                  final CloudChannel channel,
                  final AgentProtocol protocol,
                  final CredentialRotationHandler.CredentialPersister rotation,
                  final ScheduledExecutorService agent) {
        Objects.requireNonNull(router, "router");
        Objects.requireNonNull(channel, "channel");
        Objects.requireNonNull(protocol, "protocol");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(agent, "agent");
        // Published before the worker swap and the handler wiring. liveChannel() and the clock
        // offset then read this connection as soon as any handler can run.
        this.protocol = protocol;
        final ShutdownGate shutdown = new ShutdownGate(
                bindings.shutdown, ledger);
        router.onShutdown(shutdown);
        // One bounded queue serializes the file and properties requests;
        // the previous connection's worker is closed.
        final SerialRequestWorker worker = new SerialRequestWorker(
                bindings.fileQueueCapacity, shutdown);
        // The new worker is installed before the old one is closed, so fileWorker is never null
        // while a connection is being wired.
        final SerialRequestWorker previous = fileWorker;
        this.fileWorker = worker;
        if (previous != null) {
            previous.close();
        }
        router.onSwitchRefusal(this::recordSwitchRefusal);
        registerCommands(router);
        registerPower(router);
        registerPlayerActions(router);
        // Files and properties share one worker, so requests of both kinds run one at a time in
        // arrival order. The queue holds up to fileQueueCapacity requests (64 by default).
        registerAll(router, RemoteRequestHandlers.FILE_TYPES,
                bindings.files, worker);
        registerAll(router, RemoteRequestHandlers.PROPERTY_TYPES,
                bindings.properties, worker);
        registerConfig(router);
        registerModules(router, protocol);
        router.register("credential.rotate",
                new CredentialRotationHandler(rotation));
        playerLinkChannel.register(router);
        registerSnapshots(router);
        protocol.addReplyListener(playerLinkChannel::onErrorReply);
        protocol.addLifecycleListener(new AgentProtocol.Listener() {
            // Kept so closed() can stop the once-a-second sender.
            private ScheduledFuture<?> sending;

            @Override
            public void established(final CloudChannel established) {
                // A retired protocol's establish must not revive the feeds.
                if (CloudFeatures.this.protocol != protocol) {
                    return;
                }
                if (protocol.capabilitiesChangedSinceHello()) {
                    // The hello's capabilities are fixed for the
                    // connection; a changed set needs a fresh handshake.
                    reconnectForNewCapabilities(protocol);
                    return;
                }
                CloudFeatures.this.outbound.established(established, agent,
                        protocol.acceptedCapabilities().contains("logs"));
                // A change made while the link was down is reported now.
                reportSettingsIfChanged(established);
                CloudFeatures.this.startMainTimer();
                // Fixed rate, first run one period after establish. With SEND_PERIOD_MS at 1000,
                // the first agentSecond runs at about 1 s, then at 2 s, 3 s and so on.
                try {
                    sending = agent.scheduleAtFixedRate(CloudFeatures.this.outbound::agentSecond,
                            SEND_PERIOD_MS, SEND_PERIOD_MS, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException stopping) {
                    sending = null;
                }
            }

            @Override
            public void closed() {
                // Closes this connection's own worker, not whatever fileWorker holds now. A
                // retired protocol's close therefore cannot stop the worker its replacement
                // installed.
                worker.close();
                final ScheduledFuture<?> task = sending;
                sending = null;
                if (task != null) {
                    task.cancel(false);
                }
                CloudFeatures.this.outbound.closed(channel);
                // A retired protocol's close must not retire the links
                // its replacement has open.
                if (CloudFeatures.this.protocol == protocol) {
                    CloudFeatures.this.playerLinkChannel.onChannelClosed();
                }
            }
        });
    }

    /**
     * Wire the snapshot request: answered by the outbound feeds while
     * telemetry is available, refused as not accepted otherwise.
     */
    private void registerSnapshots(final AgentMessageRouter router) {
        // This only warns. The capability itself is left out of the declared set by available().
        if (bindings.switches.test(Capability.MONITORING) && !outbound.telemetryAvailable()) {
            PanelConnectionLog.log(Level.WARNING, "UltiCloud: telemetry is switched on, "
                    + "but the server monitor is not available; "
                    + "this connection does not declare telemetry.");
        }
        router.register("snapshot.request", new CloudRequestHandler() {
            @Override
            public void handle(final CloudRequest request, final CloudChannel reply) {
                final CloudRequestHandler snapshots = outbound.snapshotRequests();
                // Null while telemetry is unavailable, so the refusal names the telemetry
                // capability.
                if (snapshots == null) {
                    final JsonObject details = new JsonObject();
                    details.addProperty("capability", TELEMETRY);
                    reply.replyError(request.id(), "error",
                            "capability_not_accepted",
                            "This capability is not available on this server.", details);
                    return;
                }
                snapshots.handle(request, reply);
            }
        });
    }

    /** Telemetry is available only while the server monitor is. */
    private boolean available(final String contractCapability) {
        // Every capability other than telemetry passes. Telemetry passes only while the outbound
        // feeds report the monitor as available.
        return !TELEMETRY.equals(contractCapability) || outbound.telemetryAvailable();
    }

    /** Start the once-a-second main-thread tick, at most once. */
    private void startMainTimer() {
        if (bindings.mainTimer == null) {
            return;
        }
        // Under the lock shutdown() also takes, so a timer cannot
        // start after shutdown or be started twice.
        synchronized (this) {
            // Checking installed == this means a shut-down or superseded instance never starts a
            // timer. A non-null canceler means a later establish does not start a second one.
            if (mainTimerCancel == null && installed == this) {
                mainTimerCancel = bindings.mainTimer.apply(outbound::mainThreadSecond);
            }
        }
    }

    /** Report one executed player command when the capability is on
     * and the channel is open. */
    void sendPlayerCommand(final String commandLine) {
        if (!capabilities.enabled("events:commands")) {
            return;
        }
        final CloudChannel socket = liveChannel();
        // Nothing is queued while the link is down. A player command run during an outage is never
        // reported.
        if (socket == null || !socket.isOpen()) {
            return;
        }
        final JsonObject payload = AgentOutboundFeeds.playerCommandPayload(commandLine);
        // Null for a command name the contract cannot carry. Such a command is dropped with a
        // fine-level log line.
        if (payload == null) {
            PanelConnectionLog.log(Level.FINE,
                    "UltiCloud: a player command whose name the contract "
                            + "cannot carry was not reported.");
            return;
        }
        socket.send("player.command", payload);
    }

    AgentCapabilities capabilities() {
        return capabilities;
    }

    /** The current hello settings, recorded as the reported ones. */
    JsonObject helloSettings() {
        // The hello carries the full settings, so they become the baseline. A later
        // reportSettingsIfChanged then pushes only what changed after this handshake.
        synchronized (settings) {
            final JsonObject current = settings.helloSettings();
            settings.markReported(current);
            return current;
        }
    }

    /**
     * After a reload: reconnect when the offered capabilities changed
     * since the hello, otherwise push any changed settings.
     */
    public void onReload() {
        final AgentProtocol current = protocol;
        // Reconnects only on an established connection. Otherwise the next hello picks up the new
        // capabilities.
        if (current != null && current.isEstablished()
                && current.capabilitiesChangedSinceHello()) {
            reconnectForNewCapabilities(current);
            // The new handshake carries the fresh settings as well.
            return;
        }
        reportSettingsIfChanged(liveChannel());
    }

    /**
     * The offered capabilities changed under a live connection: only a
     * new handshake makes the panel see them.
     */
    private static void reconnectForNewCapabilities(final AgentProtocol protocol) {
        PanelConnectionLog.log(Level.INFO, "UltiCloud: the reload changed which "
                + "capabilities this server offers; reconnecting so UltiCloud sees the new set.");
        protocol.reconnectForNewHello("capabilities changed");
    }

    /**
     * Push a settings.changed frame when the settings changed since
     * the last report.
     */
    private void reportSettingsIfChanged(final CloudChannel channel) {
        // A missing or closed channel leaves the baseline as it is, so the change is reported on
        // the next established connection.
        if (channel == null || !channel.isOpen()) {
            return;
        }
        final JsonObject changed;
        // The diff and its send run under the settings lock so two
        // callers cannot push the same change twice.
        synchronized (settings) {
            // Null means nothing changed since the last report, and no frame is sent.
            changed = settings.changedSinceLastReport();
            // The baseline advances only when the frame was sent, so a
            // failed send is retried later.
            if (changed != null && channel.send(SETTINGS_CHANGED, changed)) {
                settings.markReported(changed);
            }
        }
    }

    AgentSettings settings() {
        return settings;
    }

    private void registerCommands(final AgentMessageRouter router) {
        // Command execution needs all three seams. If any one is missing, command.execute is not
        // registered.
        if (bindings.commands == null
                || bindings.mainThread == null || bindings.disabling == null) {
            return;
        }
        final CommandExecutionManager manager = bindings.commands.get();
        if (manager != null) {
            router.register("command.execute", new RemoteCommandHandler(
                    manager, ledger, bindings.mainThread, bindings.disabling));
        }
    }

    private void registerPower(final AgentMessageRouter router) {
        if (bindings.power == null) {
            return;
        }
        router.register("server.power", new PowerActionHandler(
                ledger, bindings.powerEnabled, bindings.power.get(),
                this::persistBeforeShutdown, this::recordAction));
    }

    private void registerPlayerActions(final AgentMessageRouter router) {
        if (bindings.mainThread == null) {
            return;
        }
        // Both allowed and denied player actions are recorded.
        router.register("player.action", new PlayerActionHandler(
                bindings.mainThread,
                new PlayerActionHandler.ActionAudit() {
                    @Override
                    public void allowed(final String action, final String player) {
                        recordAction(RemoteActionLog.Entry.allowed(Capability.PLAYER_ACTIONS,
                                "player.action." + action, player, PANEL_ACTOR));
                    }

                    @Override
                    public void denied(final String action, final String player,
                                       final String message) {
                        recordAction(RemoteActionLog.Entry.denied(Capability.PLAYER_ACTIONS,
                                "player.action." + action, player, PANEL_ACTOR, message));
                    }
                }));
    }

    private static void registerAll(final AgentMessageRouter router,
                                    final List<String> types,
                                    final Supplier<CloudRequestHandler> factory,
                                    final SerialRequestWorker worker) {
        if (factory == null) {
            return;
        }
        final CloudRequestHandler handler = factory.get();
        // A factory may return null when its manager is missing. Then none of the listed types is
        // registered.
        if (handler == null) {
            return;
        }
        final CloudRequestHandler offThread = worker.wrap(handler);
        for (String type : types) {
            router.register(type, offThread);
        }
    }

    private void registerConfig(final AgentMessageRouter router) {
        if (bindings.modules == null || bindings.configs == null
                || bindings.mainThread == null) {
            return;
        }
        final ConfigManager configs = bindings.configs.get();
        if (configs != null) {
            new RemoteConfigHandler(bindings.modules, configs, bindings.mainThread,
                    new File(System.getProperty("user.dir")), this::recordAction)
                    .register(router);
        }
    }

    private void registerModules(final AgentMessageRouter router,
                                 final AgentProtocol connection) {
        if (bindings.responders == null) {
            return;
        }
        final PanelResponderRegistry registry = bindings.responders.get();
        if (registry == null) {
            return;
        }
        final ModuleRequestHandler modules = new ModuleRequestHandler(
                registry, bindings.shutdown);
        // A module this handshake never accepted is refused without
        // reaching its responder.
        router.register(MODULE_REQUEST, new CloudRequestHandler() {
            @Override
            public void handle(final CloudRequest request, final CloudChannel reply) {
                final String module = moduleOf(request.payload());
                // A request with no string module is not checked here and goes to the module
                // handler as it is.
                if (module != null && !accepted(connection.acceptedCapabilities(), module)) {
                    final JsonObject details = new JsonObject();
                    details.addProperty("capability", MODULE_PREFIX + module);
                    reply.replyError(request.id(), "error",
                            "capability_not_accepted",
                            "UltiCloud did not accept this module at the handshake.", details);
                    return;
                }
                modules.handle(request, reply);
            }
        });
    }

    /** The requested module name, or null when the payload has no string module. */
    private static String moduleOf(final JsonObject payload) {
        // A null payload, a missing field, or a non-string value all give null.
        final JsonElement module = payload == null ? null : payload.get("module");
        return module != null && module.isJsonPrimitive()
                && module.getAsJsonPrimitive().isString()
                ? module.getAsString() : null;
    }

    /** Whether any accepted modules:<name>@<version> names this module. */
    private static boolean accepted(final Set<String> acceptedCapabilities, final String module) {
        final String prefix = MODULE_PREFIX + module + '@';
        for (String name : acceptedCapabilities) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The module capability names this server declares. */
    private List<String> moduleNames() {
        // Either seam missing means no module capabilities are declared.
        if (bindings.responders == null || bindings.moduleVersion == null) {
            return Collections.emptyList();
        }
        final PanelResponderRegistry registry = bindings.responders.get();
        return registry == null ? Collections.emptyList()
                : ModuleCapabilities.names(registry, bindings.moduleVersion);
    }

    /**
     * Save the ledger before a power action; a failure is only logged.
     */
    private void persistBeforeShutdown() {
        // Holds the ledger's monitor during the save, so other code that locks the ledger cannot
        // interleave with it.
        synchronized (ledger) {
            try {
                ledger.persistNow();
            } catch (IOException failure) {
                PanelConnectionLog.log(Level.WARNING, "UltiCloud: the reliable "
                        + "delivery state could not be saved before the power action; buffered "
                        + "player join/leave events may be lost.");
            }
        }
    }

    /**
     * A capability switch refused this request: record the refusal in
     * the action log when the capability maps to a switch.
     */
    private void recordSwitchRefusal(
            final CloudRequest request, final String capability, final String detail) {
        final Capability decidedBy = AgentCapabilities.switchFor(capability);
        // A capability with no switch mapping is not logged at all.
        if (decidedBy != null) {
            recordAction(RemoteActionLog.Entry.denied(
                    decidedBy, request.type(), refusalTarget(request), PANEL_ACTOR, detail));
        }
    }

    private static String refusalTarget(final CloudRequest request) {
        final JsonObject payload = request.payload();
        // "command" is checked before "path". The first string field wins, and without either the
        // request type becomes the target.
        for (String field : new String[]{"command", "path"}) {
            final JsonElement value = payload.get(field);
            if (value != null && value.isJsonPrimitive()
                    && value.getAsJsonPrimitive().isString()) {
                return value.getAsString();
            }
        }
        return request.type();
    }

    /** Hand one entry to the action log; a failure only warns. */
    private void recordAction(final RemoteActionLog.Entry entry) {
        final Consumer<RemoteActionLog.Entry> log = bindings.actionLog;
        if (log == null) {
            return;
        }
        try {
            log.accept(entry);
        } catch (RuntimeException failure) {
            PanelConnectionLog.log(Level.WARNING, "UltiCloud: a remote action could not be "
                    + "written to the action log (" + failure.getClass().getSimpleName() + ").");
        }
    }

    DedupeLedger ledger() {
        return ledger;
    }

    /** The bindings these features run with. */
    Bindings bindings() {
        return bindings;
    }

    private CloudChannel liveChannel() {
        final AgentProtocol current = protocol;
        return current == null ? null : current.channel();
    }

    /** Zero while no protocol is registered. */
    private long gatewayClockOffsetMillis() {
        final AgentProtocol current = protocol;
        // Zero means no correction is applied while no protocol is registered.
        return current == null ? 0L : current.gatewayClockOffsetMillis();
    }

    private static ThreadFactory daemon(final String name) {
        return runnable -> {
            final Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
