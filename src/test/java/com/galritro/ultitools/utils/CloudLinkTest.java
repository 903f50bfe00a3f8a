/*
 * Runs the UltiCloud link end to end. A UltiCloudStandIn gateway starts on a free port, its URL
 * goes into UltiTools' config.yml, and a StandInServer boots on the same temporary root. The
 * ordered tests share that one server and gateway, so each test starts from the link state the
 * previous one left: login, traffic, rotation, logout, then a reconnect after a rejected
 * credential. Console log messages and the gateway's printed lines feed two queues. The helpers
 * scan those queues forward, for up to 60 seconds, for a matching line or frame, and they consume
 * every line they skip.
 */
package com.galritro.ultitools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandInServer;
import standin.ulticloud.UltiCloudStandIn;

/** /ulticloud and the agent link as UltiTools runs them, against the UltiCloud stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudLinkTest {

    @TempDir
    static Path root;
    private static UltiCloudStandIn cloud;
    private static StandInServer server;
    /**
     * Holds every line the gateway prints, including frames as "-> {json}" when it sent them and
     * "<- {json}" when it received them; frame() relies on that three-character prefix.
     */
    private static final BlockingQueue<String> cloudLines = new LinkedBlockingQueue<>();
    /**
     * Holds message text logged to the "Minecraft" logger, which is where the assertions read the
     * plugin's command replies.
     */
    private static final BlockingQueue<String> consoleLines = new LinkedBlockingQueue<>();
    /**
     * Only publish does work; flush and close have nothing to release because the handler only
     * enqueues text.
     */
    private static final Handler CONSOLE = new Handler() {
        public void publish(LogRecord record) {
            consoleLines.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @BeforeAll
    static void start() throws Exception {
        // Each gateway line is echoed to stdout and also queued for the assertions.
        cloud = new UltiCloudStandIn(line -> {
            System.out.println(line);
            cloudLines.add(line);
        });
        Path data = Files.createDirectories(root.resolve("plugins/UltiTools"));
        // cloud.start(0) binds a free port and returns it, so api-url points at this gateway; the
        // commands capability is switched on so test 2's command.execute is accepted. The file is
        // written before the server starts so the plugin reads it on enable.
        Files.writeString(data.resolve("config.yml"), "ulticloud:\n  api-url: http://127.0.0.1:" + cloud.start(0)
                + "\nultipanel:\n  capabilities:\n    commands: true\n");
        // The handler is attached before startup so that messages logged while the server boots
        // are queued too.
        Logger.getLogger("Minecraft").addHandler(CONSOLE);
        server = StandInServer.start(root.toFile());
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops whichever server instance is current, because test 3 replaces the one started
        // here.
        server.console("stop");
        assertTrue(server.awaitStop(20, TimeUnit.SECONDS));
        Logger.getLogger("Minecraft").removeHandler(CONSOLE);
        cloud.stop();
    }

    @Test
    @Order(1)
    void loginIsRefusedAgainWhilePendingThenApprovedLinksAndConnects() throws Exception {
        // The status check must report no link before login, and a second login while the first is
        // still pending must be refused.
        server.console("ulticloud status");
        console("This server is not linked to UltiCloud.");
        server.console("ulticloud login");
        // The regex keeps the first run of non-space characters after "enter the code ", which
        // must itself be followed by a space; the line "… enter the code AB12 to …" yields "AB12".
        String code = console("enter the code ").replaceAll(".*enter the code (\\S+) .*", "$1");
        server.console("ulticloud login");
        console("A login started less than a minute ago is waiting");

        // Approving the code on the gateway completes the device flow. The credential must then be
        // on disk, and the live session must be connected with that same credential id.
        cloud.console("approve " + code);
        console("This server is now linked to UltiCloud as A Minecraft Server (server ID ");
        ServerCredential stored = ServerCredentialStore.load();
        assertNotNull(stored);
        frame("->", "welcome");
        await(() -> CloudSession.current().connectionDescription().equals("connected"));
        assertEquals(stored.getCredentialId(), CloudSession.current().getCredential().getCredentialId());
    }

    @Test
    @Order(2)
    void joinReachesTheGatewayAndIsAckedAndTheListIsRunForTheGateway() throws Exception {
        // A join becomes a player.join event sent to the gateway. The gateway's ack lists exactly
        // that frame's id, and the empty unacked set shows the ack cleared it from the outbox.
        server.console("join Alex");
        JsonObject join = frame("<-", "player.join");
        assertEquals("Alex", join.getAsJsonObject("payload").get("playerName").getAsString());
        assertEquals("[\"" + join.get("id").getAsString() + "\"]",
                frame("->", "ack").getAsJsonObject("payload").get("ids").toString());
        await(() -> CloudSession.current().cloudOutbox().unacked().isEmpty());

        // This command travels from gateway to agent. The result must carry the command frame's id
        // in replyTo, and its output is the list line with Alex as the only player.
        cloud.console("send command.execute {\"command\":\"list\"}");
        String id = frame("->", "command.execute").get("id").getAsString();
        JsonObject result = frame("<-", "command.result");
        assertEquals(id, result.get("replyTo").getAsString());
        assertEquals("[\"There are 1 of a max of 20 players online: Alex\"]",
                result.getAsJsonObject("payload").getAsJsonObject("data").get("output").toString());
    }

    @Test
    @Order(3)
    void aRotatedCredentialIsSavedAndPresentedOnTheNextConnection() throws Exception {
        // A fresh id lets the test tell the rotated credential apart from the one stored at login.
        String credentialId = Ulid.next();
        cloud.console("send credential.rotate {\"credential\":\"ucs_" + "R".repeat(43) + "\",\"credentialId\":\""
                + credentialId + "\",\"graceSeconds\":3600}");
        frame("<-", "credential.rotate.ack");
        // Once the ack has been sent, the file must already hold the new credential id.
        assertEquals(credentialId, ServerCredentialStore.load().getCredentialId());

        // A full restart shows that the rotated credential is read back from disk; the gateway
        // logs which credential id each connection presents.
        server.console("stop");
        assertTrue(server.awaitStop(20, TimeUnit.SECONDS));
        server = StandInServer.start(root.toFile());
        cloudLine("with credential " + credentialId);
        frame("->", "welcome");
    }

    @Test
    @Order(4)
    void logoutDeletesTheCredentialAndTheBufferAndStopsTheConnection() throws Exception {
        // Waiting for the outbox file to exist first shows that logout deletes it, rather than it
        // never having been written. Clearing the gateway lines makes sure the disconnect line
        // matched below comes from this logout.
        await(() -> Files.exists(root.resolve("plugins/UltiTools/cloud-outbox.json")));
        cloudLines.clear();
        server.console("ulticloud logout");
        console("This server is no longer linked to UltiCloud");
        cloudLine("agent disconnected: NormalClosure");
        assertNull(ServerCredentialStore.load());
        assertFalse(Files.exists(root.resolve("plugins/UltiTools/cloud-outbox.json")));
        assertEquals(AgentConnection.State.STOPPED, CloudSession.current().connectionState());
        server.console("ulticloud status");
        console("This server is not linked to UltiCloud.");
    }

    @Test
    @Order(5)
    void aRejectedConnectionReconnectsWithTheOtherCredentialCredentialsJsonHolds() throws Exception {
        // Runs the device flow directly against the gateway to get a credential it really minted,
        // without going through the console commands.
        DeviceAuthorizationClient client = new DeviceAuthorizationClient();
        DeviceAuthorizationClient.Grant grant = client.authorize("6.3.0", null, null).grant();
        cloud.console("approve " + grant.userCode());
        ServerCredential minted = client.pollToken(grant.deviceCode()).credential();
        // The connection presents a credential UltiCloud never minted, while the file holds the minted one.
        ServerCredentialStore.save(minted.rotated("ucs_" + "B".repeat(43), Ulid.next()));
        // The session loads the credential the gateway never minted. The file is then overwritten
        // with the minted one before connecting, so when the connection is rejected,
        // credentials.json differs from what was presented and is kept.
        CloudSession session = CloudSession.current();
        assertTrue(session.loadServerCredential());
        ServerCredentialStore.save(minted);
        session.startConnection();
        console("credentials.json now holds a different credential, so it was kept");

        // The reconnect must then present the minted credential read from the file and be
        // welcomed.
        server.console("ulticloud reconnect");
        console("Connecting to UltiCloud now.");
        cloudLine("with credential " + minted.getCredentialId());
        frame("->", "welcome");
    }

    /** The next console line holding {@code text}. */
    private static String console(String text) throws InterruptedException {
        return next(consoleLines, text);
    }

    /** The next line the UltiCloud stand-in printed that holds {@code text}. */
    private static String cloudLine(String text) throws InterruptedException {
        return next(cloudLines, text);
    }

    /** The next frame of {@code type} the stand-in received ({@code <-}) or sent ({@code ->}). */
    private static JsonObject frame(String direction, String type) throws InterruptedException {
        // A match needs both the direction followed by " {" and the type property. substring(3)
        // drops the "-> " or "<- " prefix, so "<- {…}" parses from the brace.
        String line = next(cloudLines, direction + " {", "\"type\":\"" + type + "\"");
        return JsonParser.parseString(line.substring(3)).getAsJsonObject();
    }

    /**
     * One 60-second deadline covers all the polls of a call. Lines that do not contain every part
     * are dropped, so later searches only see lines after the match. A timed-out poll returns null
     * and fails with the parts being searched for.
     */
    private static String next(BlockingQueue<String> lines, String... parts) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            // Once the deadline has passed the timeout is zero or negative, so poll returns a
            // queued line only if one is already there.
            String line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            assertNotNull(line, "no line with " + String.join(" ", parts));
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return line;
            }
        }
    }

    /**
     * Re-checks the condition every 20 ms and fails with "timed out" once 60 seconds have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(20);
        }
    }
}
