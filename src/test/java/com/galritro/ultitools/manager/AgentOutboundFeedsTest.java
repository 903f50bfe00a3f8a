/*
 * Drives AgentOutboundFeeds as CloudFeatures would, on a StandInServer with Alex and Steve joined,
 * recording every frame the feeds send in one Recorder channel. A shared AtomicLong clock replaces
 * wall time, so the periodic status fires only when a case advances it, and mainThread turns each
 * runnable into a Bukkit task so main-thread work runs where it would in the plugin. The cases
 * cover the snapshot request, the periodic status, a log line with its secret redacted, and error
 * reports merged per exception and silenced by the config switch. All cases share one server and
 * one recorder, so several compare counts before and after instead of totals.
 */
package com.galritro.ultitools.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudLimits;
import com.galritro.ultitools.websocket.CloudRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandInServer;

/** The panel feeds as CloudFeatures drives them, on a stand-in server with two players online. */
class AgentOutboundFeedsTest {

    /**
     * A credential-shaped value built at run time; the cases check it never appears verbatim in
     * any frame.
     */
    private static final String SECRET = "ucs_" + "Ab3_-".repeat(8) + "xyz";
    private static final String ERRORS_SWITCH = "ultipanel.logging.error-reporting.enabled";
    /**
     * Given to the feeds as their clock, so time moves only when a case adds to it, as the status
     * case does by one status interval.
     */
    private static final AtomicLong CLOCK = new AtomicLong(1_000_000L);
    private static final Recorder CHANNEL = new Recorder();
    /**
     * Kept so stop() can put the standard streams back after the server has stopped, in case
     * starting it replaced them.
     */
    private static final PrintStream OUT = System.out;
    private static final PrintStream ERR = System.err;
    private static StandInServer server;
    private static Executor mainThread;
    private static AgentOutboundFeeds feeds;

    @BeforeAll
    static void start(@TempDir Path root) throws Exception {
        server = StandInServer.start(root.toFile());
        server.console("join Alex").get(10, TimeUnit.SECONDS);
        server.console("join Steve").get(10, TimeUnit.SECONDS);
        UltiTools plugin = UltiTools.getInstance();
        // Each runnable handed to this executor becomes a Bukkit task on the server's main thread.
        mainThread = work -> Bukkit.getScheduler().runTask(plugin, work);
        // The seams CloudFeatures.Bindings.forPlugin hands the feeds.
        feeds = new AgentOutboundFeeds(plugin::getServerMonitorManager, () -> true, () -> true,
                () -> plugin.getConfig().getBoolean(ERRORS_SWITCH, true),
                plugin::getErrorReportCollector, CLOCK::get, mainThread);
        // The recorder becomes the live channel, and Runnable::run executes any work the feeds
        // hand that executor at once on the calling thread.
        feeds.established(CHANNEL, Runnable::run, true);
        // The welcome snapshots go out on the main thread.
        onMain(() -> { });
    }

    @AfterAll
    static void stop() throws Exception {
        feeds.shutdown();
        server.console("stop");
        server.awaitStop(30, TimeUnit.SECONDS);
        System.setOut(OUT);
        System.setErr(ERR);
    }

    @Test
    void snapshotRequestIsAnsweredWithBothPlayersAndTheThreeWorlds() throws Exception {
        // Asks for two snapshot targets; the result frame lists them under data.sent in the same
        // order.
        JsonObject payload = JsonParser.parseString("{\"targets\":[\"players\",\"worlds\"]}").getAsJsonObject();
        feeds.snapshotRequests().handle(new CloudRequest("01J0000000000000000000000A", "snapshot.request",
                CLOCK.get(), null, payload), CHANNEL);
        // Waiting for an empty main-thread task lets the snapshot work scheduled by handle run
        // before the frames are read.
        onMain(() -> { });
        assertEquals("[\"players\",\"worlds\"]", CHANNEL.last("snapshot.request.result").get("data")
                .getAsJsonObject().get("sent").toString());
        // The expected lists are the two players joined in start() and the three worlds the server
        // starts with.
        assertEquals(List.of("Alex", "Steve"), names(CHANNEL.last("players.snapshot"), "players"));
        assertEquals(List.of("world", "world_nether", "world_the_end"),
                names(CHANNEL.last("worlds.snapshot"), "worlds"));
    }

    @Test
    void periodicStatusCarriesThePlayerCount() throws Exception {
        // The count is taken first because the welcome snapshots and earlier cases may already
        // have sent status frames.
        int sent = CHANNEL.all("status").size();
        // Moving the clock by exactly one STATUS_INTERVAL_MS makes the next mainThreadSecond due
        // to send one status frame.
        CLOCK.addAndGet(AgentTelemetry.STATUS_INTERVAL_MS);
        onMain(feeds::mainThreadSecond);
        assertEquals(sent + 1, CHANNEL.all("status").size());
        // playerCount 2 is Alex and Steve from start().
        assertEquals(2, CHANNEL.last("status").get("playerCount").getAsInt());
    }

    @Test
    void pluginLogLineReachesLogLinesWithTheSecretRedacted() {
        UltiTools.getInstance().getLogger().info("linked with " + SECRET + " today");
        // agentSecond is what sends the captured lines, so it runs after the log call and before
        // the frames are read.
        feeds.agentSecond();
        String lines = CHANNEL.all("log.lines").toString();
        // The line keeps the [UltiTools] prefix and the surrounding words, with the secret shown
        // only as ucs_***.
        assertTrue(lines.contains("[UltiTools] linked with ucs_*** today"), lines);
        assertFalse(lines.contains(SECRET));
    }

    @Test
    void sameExceptionTwiceIsOneReportAndNoneWhileReportingIsOff() {
        // A first agentSecond sends any reports left over from earlier cases, so sent counts
        // everything before this case's failures.
        feeds.agentSecond();
        int sent = CHANNEL.all("error.report").size();
        logFailureTwice();
        feeds.agentSecond();
        List<JsonObject> reports = CHANNEL.all("error.report");
        // Two identical SEVERE records become one report with occurrences 2, not two reports.
        assertEquals(sent + 1, reports.size());
        JsonObject report = reports.get(sent);
        assertEquals(IllegalStateException.class.getName(), report.get("exceptionType").getAsString());
        assertEquals(2, report.get("occurrences").getAsInt());
        assertFalse(report.toString().contains(SECRET));

        // With the switch off, the supplier given to the feeds returns false and the two new
        // failures send no report; it is set back in finally because the config is shared with
        // later cases.
        UltiTools.getInstance().getConfig().set(ERRORS_SWITCH, false);
        try {
            logFailureTwice();
            feeds.agentSecond();
            assertEquals(sent + 1, CHANNEL.all("error.report").size());
        } finally {
            UltiTools.getInstance().getConfig().set(ERRORS_SWITCH, true);
        }
    }

    private static void logFailureTwice() {
        // Same message and exception type both times, so the two records count as one report.
        for (int i = 0; i < 2; i++) {
            UltiTools.getInstance().getLogger().log(Level.SEVERE, "the task failed",
                    new IllegalStateException("rejected " + SECRET));
        }
    }

    /**
     * Waits at most 30 s, so a stalled main thread fails the case instead of hanging it.
     */
    private static void onMain(Runnable work) throws Exception {
        CompletableFuture.runAsync(work, mainThread).get(30, TimeUnit.SECONDS);
    }

    /**
     * Collects the name field of each entry in the payload's array called list.
     */
    private static List<String> names(JsonObject payload, String list) {
        List<String> names = new ArrayList<>();
        for (JsonElement entry : payload.getAsJsonArray(list)) {
            names.add(entry.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    /** A live channel that records every frame sent or replied on it. */
    private static final class Recorder implements CloudChannel {

        /**
         * A CopyOnWriteArrayList, because frames are added from the main thread and the test
         * thread while all() may be iterating.
         */
        private final List<JsonObject> frames = new CopyOnWriteArrayList<>();

        List<JsonObject> all(String type) {
            List<JsonObject> payloads = new ArrayList<>();
            for (JsonObject frame : frames) {
                if (type.equals(frame.get("type").getAsString())) {
                    payloads.add(frame.getAsJsonObject("payload"));
                }
            }
            return payloads;
        }

        JsonObject last(String type) {
            List<JsonObject> payloads = all(type);
            // Throws IndexOutOfBoundsException when no frame of that type was sent, which fails
            // the calling case.
            return payloads.get(payloads.size() - 1);
        }

        @Override
        public boolean isOpen() {
            // Always open, with CloudLimits.defaults(), so the feeds never see the link drop.
            return true;
        }

        @Override
        public CloudLimits limits() {
            return CloudLimits.defaults();
        }

        @Override
        public boolean send(String type, JsonObject payload) {
            JsonObject frame = new JsonObject();
            frame.addProperty("type", type);
            frame.add("payload", payload);
            // Returns the result of add, which is true for every frame.
            return frames.add(frame);
        }

        @Override
        public String sendTracked(String type, JsonObject payload) {
            // Tracked sends, partial replies and error replies throw, so a feed reaching one fails
            // the case instead of passing unnoticed.
            throw new UnsupportedOperationException();
        }

        @Override
        public String sendTracked(String type, JsonObject payload, Consumer<String> beforeHandOff) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean reply(String replyTo, String type, JsonObject payload) {
            // Replies drop replyTo and are recorded like plain sends, so the cases find them by
            // type alone.
            return send(type, payload);
        }

        @Override
        public boolean replyOk(String replyTo, String type, JsonElement data) {
            // replyOk puts the data under a data member, which is where the snapshot case reads
            // sent.
            JsonObject payload = new JsonObject();
            payload.add("data", data);
            return send(type, payload);
        }

        @Override
        public boolean replyOk(String replyTo, String type, JsonElement data, String messageOrNull) {
            return replyOk(replyTo, type, data);
        }

        @Override
        public boolean replyPartial(String replyTo, String type, JsonElement data, String codeOrNull,
                                    String messageOrNull) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean replyError(String replyTo, String type, String code, String message,
                                  JsonObject detailsOrNull) {
            throw new UnsupportedOperationException();
        }
    }
}
