/*
 * Copies the example module jar into the module folder, boots the server with the standin.vault
 * property set to economy, and then wires by hand an AgentMessageRouter with a module.request
 * handler and a PlayerLinkChannel. Every outgoing frame passes through one FramedChannel into the
 * sent queue. The ordered tests share that server. A join makes the module ask for a player link;
 * the test then plays the gateway by dispatching player.link.created and player.link.completed
 * back through the router. Later tests check a closed channel and module requests, including one
 * that misses its deadline. The module receives the link API through its useLinks method, which is
 * called by reflection.
 */
package com.galritro.ultitools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.abstracts.UltiToolsPlugin;
import com.galritro.ultitools.websocket.CloudLimits;
import com.galritro.ultitools.websocket.CloudPlayerLinks;
import com.galritro.ultitools.websocket.PanelResponderRegistry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandInServer;

/**
 * module.request and the player links through the router, wired as CloudFeatures wires them, with
 * the example module loaded from its jar.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModulePanelLinksTest {

    /**
     * The test puts this URL in the created reply, and the player's message must carry it
     * unchanged.
     */
    private static final String URL = "https://ulticloud.test/link#ucl_abc123";

    @TempDir
    static Path root;
    private static StandInServer server;
    /**
     * It is volatile because the channel's open supplier reads it on handler and timer threads
     * while test 2 flips it.
     */
    private static volatile boolean open = true;
    private static final BlockingQueue<JsonObject> sent = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    /**
     * Each frame text the channel sends is parsed and queued; the open supplier decides whether a
     * send is possible at all.
     */
    private static final FramedChannel channel = new FramedChannel(
            text -> sent.add(JsonParser.parseString(text).getAsJsonObject()),
            () -> open, CloudLimits::defaults, Ulid::next, System::currentTimeMillis);
    /**
     * The router gets fixed per-capability answers instead of config lookups, so nothing here
     * depends on capability settings.
     */
    private static final AgentMessageRouter router = new AgentMessageRouter(capability -> true, capability -> "off");
    /**
     * These single-thread executors are handed to PlayerLinkChannel and shut down in stop().
     */
    private static final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private static final ExecutorService handlerThread = Executors.newSingleThreadExecutor();
    private static UltiToolsPlugin example;

    @BeforeAll
    static void start() throws Exception {
        // The jar must be in plugins/UltiTools/plugins before startup so the module is loaded when
        // the server enables.
        Files.copy(Path.of(System.getProperty("exampleModuleJar")),
                Files.createDirectories(root.resolve("plugins/UltiTools/plugins")).resolve("example-module.jar"));
        // The property is set only around startup and cleared in finally, so it does not carry
        // over to other classes run in the same JVM.
        System.setProperty("standin.vault", "economy");
        try {
            server = StandInServer.start(root.toFile());
        } finally {
            System.clearProperty("standin.vault");
        }
        // The handler is added after startup, so the queue only holds messages logged by the
        // tests.
        Logger.getLogger("Minecraft").addHandler(new Handler() {
            public void publish(LogRecord record) {
                console.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        UltiTools plugin = UltiTools.getInstance();
        router.register("module.request", new ModuleRequestHandler(plugin.getPanelResponderRegistry(),
                PluginInitiationUtils.PANEL_CHANGE_SIGNAL));
        // In-memory dedupe set built with 1000 and 86_400_000 ms, which is 24 hours; the ledger
        // below only forwards to it, and its persistNow writes nothing.
        CommandDedupeSet seen = new CommandDedupeSet(1000, 86_400_000L, System::currentTimeMillis);
        PlayerLinkChannel links = new PlayerLinkChannel(() -> channel, new DedupeLedger() {
            public boolean firstSeen(String id) {
                return seen.firstSeen(id);
            }

            public void recordReceipt(String id, JsonObject receipt) {
                seen.recordReceipt(id, receipt);
            }

            public JsonObject receiptFor(String id) {
                return seen.receiptFor(id);
            }

            public void persistNow() {
            }
        }, () -> false, () -> 0L, timers, handlerThread);
        links.register(router);
        // Takes the first loaded module, which here is the example module copied in above.
        example = plugin.getPluginManager().getPluginList().get(0);
        // The module class comes from its jar's own class loader, so useLinks can only be reached
        // by reflection.
        example.getClass().getMethod("useLinks", CloudPlayerLinks.class).invoke(example, new CloudPlayerLinks(links));
    }

    @AfterAll
    static void stop() throws Exception {
        server.console("stop");
        assertTrue(server.awaitStop(20, TimeUnit.SECONDS));
        timers.shutdown();
        handlerThread.shutdown();
    }

    @Test
    @Order(1)
    void joinCreatesALinkWhoseUrlReachesThePlayerAndTheModuleAnswersItsCompletion() throws Exception {
        // get waits up to 30 seconds for the console command, and so the join, to finish.
        server.console("join Alex").get(30, TimeUnit.SECONDS);
        JsonObject create = next("player.link.create");
        // The create request must offer no game auth provider and only the in_game_session proof.
        assertEquals("{\"provider\":\"none\"}", create.getAsJsonObject("payload").get("gameAuth").toString());
        assertEquals("[\"in_game_session\"]", create.getAsJsonObject("payload").get("offeredProofs").toString());
        JsonObject player = create.getAsJsonObject("payload").getAsJsonObject("player");

        // Answers as the gateway, replying to the create frame's id, with an expiry 600_000 ms
        // (ten minutes) ahead; the URL must then reach Alex.
        receive("player.link.created", create.get("id").getAsString(), "{\"status\":\"ok\",\"data\":{\"url\":\""
                + URL + "\",\"expiresAt\":" + (System.currentTimeMillis() + 600_000) + ",\"acceptedProofs\":[\"in_game_session\"]}}");
        awaitConsole("[-> Alex] Link your UltiCloud account: " + URL);

        // The completion frame's own id is what the result's replyTo must echo. Asking to
        // provision a game account gives "created".
        String completion = receive("player.link.completed", create.get("id").getAsString(),
                "{\"proof\":\"in_game_session\",\"player\":" + player + ",\"provisionGameAccount\":true}");
        JsonObject result = next("player.link.completed.result");
        assertEquals(completion, result.get("replyTo").getAsString());
        assertEquals("{\"status\":\"ok\",\"data\":{\"gameAccount\":\"created\"}}", result.get("payload").toString());
    }

    @Test
    @Order(2)
    void createWithNoOpenChannelFailsNotConnected() throws Exception {
        // With the channel closed, link creation fails before any frame is sent. The finally block
        // reopens it for later tests.
        open = false;
        try {
            server.console("join Bea").get(30, TimeUnit.SECONDS);
            awaitConsole("No UltiCloud link for Bea: This server is not connected to UltiCloud.");
            // poll without a timeout checks that nothing is queued at this moment.
            assertNull(sent.poll());
        } finally {
            open = true;
        }
    }

    @Test
    @Order(3)
    void moduleRequestsAreAnsweredByTheResponderOrRefused() throws Exception {
        // Deposits 25 so the balance reads 25.0. The first request counts as one ask, so the
        // second reports asked 2, and the per-player count is saved under the module's data
        // folder.
        UltiTools.getInstance().getEconomyProvider().deposit(Bukkit.getPlayerExact("Alex"), 25);
        moduleRequest(router, "player", "{\"player\":\"Alex\"}");
        assertEquals("{\"status\":\"ok\",\"data\":{\"greeting\":\"Welcome! Alex\",\"asked\":2,\"balance\":25.0}}",
                moduleRequest(router, "player", "{\"player\":\"Alex\"}").toString());
        assertTrue(Files.exists(root.resolve("plugins/UltiTools/data/ExampleModule/PlayerQueries/Alex.json")));

        // An action the example module has no responder for is answered with module_not_found.
        assertEquals("module_not_found", moduleRequest(router, "nope", "{}").get("code").getAsString());

        // A separate registry, built with 200, holds a responder that blocks until released, so
        // the request must end with deadline_exceeded.
        PanelResponderRegistry slow = new PanelResponderRegistry(200);
        CountDownLatch release = new CountDownLatch(1);
        slow.register(example, "slow", data -> {
            release.await();
            return null;
        });
        AgentMessageRouter slowRouter = new AgentMessageRouter(capability -> true, capability -> "off");
        slowRouter.register("module.request", new ModuleRequestHandler(slow));
        assertEquals("deadline_exceeded", moduleRequest(slowRouter, "slow", "{}").get("code").getAsString());
        // Releases the blocked responder so its thread does not stay parked after the test.
        release.countDown();
    }

    /**
     * Sends a module.request for the example module from actor userId 1, then takes the next sent
     * frame, which must be a module.response.
     */
    private static JsonObject moduleRequest(AgentMessageRouter to, String action, String params) throws Exception {
        JsonObject payload = JsonParser.parseString("{\"module\":\"example-module\",\"action\":\"" + action
                + "\",\"params\":" + params + ",\"actor\":{\"userId\":1,\"minecraftUuid\":null}}").getAsJsonObject();
        to.dispatch(frame("module.request", null, payload).toString(), channel);
        return next("module.response").getAsJsonObject("payload");
    }

    /** Dispatches a gateway frame and returns its id. */
    private static String receive(String type, String replyTo, String payload) {
        JsonObject frame = frame(type, replyTo, JsonParser.parseString(payload).getAsJsonObject());
        router.dispatch(frame.toString(), channel);
        return frame.get("id").getAsString();
    }

    /**
     * Builds a version 2 frame with a fresh id and the current time; replyTo is set only when one
     * is given.
     */
    private static JsonObject frame(String type, String replyTo, JsonObject payload) {
        JsonObject frame = new JsonObject();
        frame.addProperty("v", 2);
        frame.addProperty("id", Ulid.next());
        frame.addProperty("type", type);
        frame.addProperty("ts", System.currentTimeMillis());
        if (replyTo != null) {
            frame.addProperty("replyTo", replyTo);
        }
        frame.add("payload", payload);
        return frame;
    }

    /**
     * Takes the very next sent frame and fails if its type differs, so frames must arrive in the
     * order the tests expect.
     */
    private static JsonObject next(String type) throws InterruptedException {
        JsonObject frame = sent.poll(30, TimeUnit.SECONDS);
        assertNotNull(frame, "no " + type);
        assertEquals(type, frame.get("type").getAsString(), frame.toString());
        return frame;
    }

    private static void awaitConsole(String line) throws InterruptedException {
        // Drops console lines until one matches exactly; each poll waits up to 30 seconds, so the
        // limit restarts with every line.
        for (String logged; (logged = console.poll(30, TimeUnit.SECONDS)) != null; ) {
            if (logged.equals(line)) {
                return;
            }
        }
        throw new AssertionError("the console never showed: " + line);
    }
}
