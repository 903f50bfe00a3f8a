/*
 * Runs UltiTools against an UltiCloudStandIn on a local port, with config.yml given its api-url
 * before the server starts. One case walks the device login from pending to granted after approval
 * on the cloud's console, one builds an AgentConnection and AgentProtocol by hand and checks that
 * the link opens, the outbox is acknowledged and heartbeats keep it open, and one checks that a
 * refused credential stops reconnecting. The cloud's log lines are printed and watched for pings,
 * which the heartbeat case counts with a latch.
 */
package com.galritro.ultitools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.galritro.ultitools.websocket.CloudChannel;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandInServer;
import standin.ulticloud.UltiCloudStandIn;

/** The agent's device login and link against the UltiCloud stand-in, with UltiTools pointed at it. */
class AgentLinkTest {

    /**
     * Volatile because the cloud's log callback counts it down from its own thread while the
     * heartbeat case replaces it; a zero count makes countDown harmless before then.
     */
    private static volatile CountDownLatch pings = new CountDownLatch(0);
    private static UltiCloudStandIn cloud;
    private static StandInServer server;
    private static String apiUrl;

    @BeforeAll
    static void start(@TempDir Path root) throws Exception {
        cloud = new UltiCloudStandIn(line -> {
            System.out.println(line);
            if (line.equals("<- ping")) {
                pings.countDown();
            }
        });
        // Starting on port 0 lets start choose a free port, which it returns for the URL.
        apiUrl = "http://127.0.0.1:" + cloud.start(0);
        File data = new File(root.toFile(), "plugins/UltiTools");
        Files.createDirectories(data.toPath());
        // Written before the server starts, so UltiTools reads this api-url instead of the empty
        // default.
        Files.writeString(new File(data, "config.yml").toPath(), "ulticloud:\n  api-url: " + apiUrl + "\n");
        server = StandInServer.start(root.toFile());
    }

    @AfterAll
    static void stop() throws Exception {
        server.console("stop");
        assertTrue(server.awaitStop(10, TimeUnit.SECONDS));
        cloud.stop();
    }

    @Test
    void deviceLoginIsPendingUntilApprovedOnTheConsoleThenGrantsACredential() {
        DeviceAuthorizationClient client = new DeviceAuthorizationClient();
        // Requests authorization with the server name Lobby, which the granted credential carries
        // back as its server name.
        DeviceAuthorizationClient.AuthorizeResult started = client.authorize("6.3.0", "Lobby", null);
        assertTrue(started.isGranted(), started.failureReason());
        String deviceCode = started.grant().deviceCode();
        // Before approval, the poll with the device code comes back PENDING.
        assertEquals(DeviceAuthorizationClient.PollResult.Kind.PENDING, client.pollToken(deviceCode).kind());

        // Approving the user code on the cloud console lets the next poll with the device code
        // return GRANTED.
        cloud.console("approve " + started.grant().userCode());
        DeviceAuthorizationClient.PollResult granted = client.pollToken(deviceCode);
        assertEquals(DeviceAuthorizationClient.PollResult.Kind.GRANTED, granted.kind());
        // The bearer value and server id must match the contract patterns, and the server name
        // must be the one requested.
        assertTrue(ContractPrimitives.SERVER_CREDENTIAL.matcher(granted.credential().bearerValue()).matches());
        assertEquals("Lobby", granted.credential().getServerName());
        assertTrue(ContractPrimitives.ULID.matcher(granted.credential().getServerId()).matches());
    }

    @Test
    void linkIsEstablishedAfterWelcomeAnswersItsHeartbeatAndDropsAckedOutboxEntries() throws Exception {
        ServerCredential credential = mint();
        // One player.join is queued before connecting, so an empty unacked list later shows the
        // cloud acknowledged it after the link opened.
        CloudOutbox outbox = new CloudOutbox(1000, System::currentTimeMillis);
        JsonObject join = new JsonObject();
        join.addProperty("playerUuid", "069a79f4-44e9-4726-a5be-fca90e38aaf5");
        join.addProperty("playerName", "Alex");
        outbox.enqueue("player.join", join);
        Agent agent = new Agent(credential.bearerValue());
        CompletableFuture<CloudChannel> established = new CompletableFuture<>();
        // Agent.onOpened calls this function on each open, so every opened socket gets a fresh
        // protocol.
        agent.protocolFor = connection -> {
            AgentProtocol protocol = new AgentProtocol(connection, outbox,
                    new CommandDedupeSet(1000, 86_400_000L, System::currentTimeMillis),
                    credential.getServerId(), () -> List.of("telemetry", "events:players"),
                    JsonObject::new, capability -> true, capability -> "off", System::currentTimeMillis);
            protocol.addLifecycleListener(new AgentProtocol.Listener() {
                @Override
                public void established(CloudChannel channel) {
                    established.complete(channel);
                }
            });
            return protocol;
        };
        // 25 heartbeats of 100 ms outlast the 2 s timeout twice over, so unanswered pings would
        // have dropped the connection.
        pings = new CountDownLatch(25);
        try {
            agent.connection.start();
            assertTrue(established.get(30, TimeUnit.SECONDS).isOpen());
            // Polls until every outbox entry has been acknowledged.
            await(() -> outbox.unacked().isEmpty());
            assertTrue(pings.await(30, TimeUnit.SECONDS));
            assertEquals(AgentConnection.State.OPEN, agent.connection.state());
            // Exactly CONNECTING then OPEN shows the connection never dropped or backed off during
            // the heartbeats.
            assertEquals(List.of(AgentConnection.State.CONNECTING, AgentConnection.State.OPEN), agent.states);
        } finally {
            agent.close();
        }
    }

    @Test
    void credentialUltiCloudRefusesIsReportedRejectedAndReconnectingStops() throws Exception {
        // A credential-shaped bearer not obtained through the device login, which the cloud
        // answers with 401.
        Agent agent = new Agent("ucs_" + "A".repeat(43));
        try {
            agent.connection.start();
            assertEquals(401, agent.rejected.get(30, TimeUnit.SECONDS));
            assertEquals(AgentConnection.State.CREDENTIAL_REJECTED, agent.connection.state());
            // A next retry time of 0 and no BACKOFF state show no reconnect was scheduled after
            // the rejection.
            assertEquals(0L, agent.connection.nextRetryAtMillis());
            assertFalse(agent.states.contains(AgentConnection.State.BACKOFF));
        } finally {
            agent.close();
        }
    }

    /**
     * Runs the whole device login with no server name, approving on the cloud console, and returns
     * the granted credential.
     */
    private static ServerCredential mint() {
        DeviceAuthorizationClient client = new DeviceAuthorizationClient();
        DeviceAuthorizationClient.Grant grant = client.authorize("6.3.0", null, null).grant();
        cloud.console("approve " + grant.userCode());
        return client.pollToken(grant.deviceCode()).credential();
    }

    /**
     * Checks every 20 ms for up to 30 s, failing with "timed out" past the deadline.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    /** An AgentConnection on the real socket, wired to its protocol as CloudSession wires them. */
    private static final class Agent implements AgentConnection.Listener {
        /**
         * One scheduled thread per Agent, shut down by close after the connection stops.
         */
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        final List<AgentConnection.State> states = new CopyOnWriteArrayList<>();
        final CompletableFuture<Integer> rejected = new CompletableFuture<>();
        final AgentConnection connection;
        Function<AgentConnection, AgentProtocol> protocolFor;
        volatile AgentProtocol protocol;

        Agent(String bearer) {
            URI endpoint = AgentEndpoint.fromApiUrl(apiUrl);
            // Both logging callbacks discard their lines, and the Timing holds the 100 ms
            // heartbeat and 2 s timeout the heartbeat case relies on.
            connection = new AgentConnection(endpoint, () -> bearer, "6.3.0", executor, this,
                    AgentConnection.realSockets(10_000, (level, line) -> { }),
                    new ReconnectPolicy(() -> 0.5), System::currentTimeMillis,
                    AgentConnection.Timing.of(15_000L, 100L, 2_000L, 600_000L, 900_000L),
                    (level, line) -> { });
        }

        @Override
        public void onOpened() {
            // Builds a fresh protocol on each open, so a reconnect would not reuse protocol state
            // from an earlier socket.
            protocol = protocolFor.apply(connection);
            protocol.onOpen();
        }

        @Override
        public void onText(String text) {
            // protocol is volatile because it is set in onOpened and read here by callbacks that
            // may run on another thread.
            protocol.onText(text);
        }

        @Override
        public void onStateChanged(AgentConnection.State state) {
            states.add(state);
        }

        @Override
        public void onCredentialRejected(int statusOrCloseCode, String requestIdOrNull) {
            // Keeps only the status or close code; the rejection case expects 401.
            rejected.complete(statusOrCloseCode);
        }

        void close() {
            // Stops the connection first, then shuts down the executor it was given.
            connection.stop();
            executor.shutdown();
        }
    }
}
