/*
 * Each test boots a fresh server with Alex and Steve online and wires a router with
 * command.execute, player.action and server.power handlers. The command and power handlers share
 * one dedupe ledger, and the command and player handlers share one executor that schedules work on
 * the Bukkit main thread unless the plugin is disabling. request() dispatches one frame and reads
 * the expected reply types in order from the frames queue, checking that each reply answers that
 * frame's id. The tests then check command output, the command failure and block codes, player
 * changes, and the power switch.
 */
package com.galritro.ultitools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.entities.Capability;
import com.galritro.ultitools.websocket.CloudLimits;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandInServer;

/** command.execute, player.action and server.power through the router, wired as CloudFeatures wires them. */
class PanelServerActionsTest {

    /**
     * These are instance fields, and JUnit makes a new instance for each test, so the queue,
     * channel and router start empty every time.
     */
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final FramedChannel channel = new FramedChannel(frames::add, () -> true,
            CloudLimits::defaults, Ulid::next, System::currentTimeMillis);
    private final AgentMessageRouter router = new AgentMessageRouter(capability -> true, capability -> "off");
    private StandInServer server;
    private UltiTools plugin;

    @BeforeEach
    void start(@TempDir Path root) throws Exception {
        server = StandInServer.start(root.toFile());
        // Both players join before the handlers are wired, so the list output counts two players.
        server.console("join Alex").get(10, TimeUnit.SECONDS);
        server.console("join Steve").get(10, TimeUnit.SECONDS);
        plugin = UltiTools.getInstance();
        // CloudFeatures.Bindings.forPlugin's main thread and disabling flag.
        Executor mainThread = work -> PluginInitiationUtils.scheduleUnlessDisabling(
                "UltiCloud request", () -> Bukkit.getScheduler().runTask(plugin, work));
        // Dedupe set built with 1000 and 86_400_000 ms (24 hours); the ledger only forwards to it,
        // and persistNow writes nothing.
        CommandDedupeSet seen = new CommandDedupeSet(1000, 86_400_000L, System::currentTimeMillis);
        DedupeLedger ledger = new DedupeLedger() {
            public boolean firstSeen(String id) {
                return seen.firstSeen(id);
            }

            public void recordReceipt(String id, JsonObject receipt) {
                seen.recordReceipt(id, receipt);
            }

            public JsonObject receiptFor(String id) {
                return seen.receiptFor(id);
            }

            public void persistNow() throws IOException {
            }
        };
        // The last argument refuses commands whenever the plugin is not accepting panel messages.
        router.register("command.execute", new RemoteCommandHandler(plugin.getCommandExecutionManager(),
                ledger, mainThread, () -> !PluginInitiationUtils.isAcceptingPanelMessages()));
        router.register("player.action", new PlayerActionHandler(mainThread, null));
        // Power requests are gated by the POWER_ACTIONS capability and logged through the plugin's
        // remote action log.
        router.register("server.power", new PowerActionHandler(ledger, Capability.POWER_ACTIONS::isEnabled,
                BukkitPowerExecutor.create(), () -> { }, plugin.getRemoteActionLog()::record));
    }

    @AfterEach
    void stop() throws Exception {
        server.console("stop");
        assertTrue(server.awaitStop(10, TimeUnit.SECONDS));
    }

    /** Dispatches one request and returns the payloads of the replies it gets, each checked to answer it. */
    private JsonObject[] request(String type, String payload, String... replyTypes) throws Exception {
        // A fresh id for each request lets the replyTo checks tell this request's replies from any
        // others.
        String id = Ulid.next();
        router.dispatch("{\"v\":2,\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"ts\":"
                + System.currentTimeMillis() + ",\"payload\":" + payload + "}", channel);
        JsonObject[] replies = new JsonObject[replyTypes.length];
        // Replies are read in the given order; if a reply of another type comes first, the test
        // fails.
        for (int i = 0; i < replyTypes.length; i++) {
            String text = frames.poll(10, TimeUnit.SECONDS);
            assertNotNull(text, "no " + replyTypes[i]);
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            assertEquals(replyTypes[i], frame.get("type").getAsString());
            assertEquals(id, frame.get("replyTo").getAsString());
            replies[i] = frame.getAsJsonObject("payload");
        }
        return replies;
    }

    @Test
    void commandIsAckedThenAnsweredWithOutputFailureOrBlock() throws Exception {
        // A command is first acked, then answered with command.result.
        JsonObject[] list = request("command.execute", "{\"command\":\"list\"}", "command.ack", "command.result");
        assertEquals("ok", list[1].get("status").getAsString());
        assertEquals("[\"There are 2 of a max of 20 players online: Alex, Steve\"]",
                list[1].getAsJsonObject("data").get("output").toString());
        // The single-line output fits, so truncated must be false.
        assertFalse(list[1].getAsJsonObject("data").get("truncated").getAsBoolean());

        // An unknown command is still acked, then answered with command_failed.
        JsonObject unknown = request("command.execute", "{\"command\":\"nosuch thing\"}",
                "command.ack", "command.result")[1];
        assertEquals("command_failed", unknown.get("code").getAsString());

        // The command below has no slash, no namespace, lower case and a double space, yet the
        // reply names the "/Minecraft:OP" entry as the one it matched, and the message points to
        // the config key.
        plugin.getConfig().set("ultipanel.commands.blocked", List.of("kill", "/Minecraft:OP"));
        JsonObject blocked = request("command.execute", "{\"command\":\"op  Alex\"}",
                "command.ack", "command.result")[1];
        assertEquals("command_blocked", blocked.get("code").getAsString());
        assertEquals("/Minecraft:OP", blocked.getAsJsonObject("details").get("matched").getAsString());
        assertTrue(blocked.get("message").getAsString().contains("ultipanel.commands.blocked"));
    }

    @Test
    void playerActionsChangeThePlayerAndRefuseAnAbsentOne() throws Exception {
        Player steve = Bukkit.getPlayerExact("Steve");
        JsonObject mode = request("player.action",
                "{\"action\":\"gamemode\",\"player\":\"Steve\",\"mode\":\"creative\"}", "player.action.result")[0];
        assertEquals("ok", mode.get("status").getAsString());
        assertEquals(GameMode.CREATIVE, steve.getGameMode());

        // Teleports Steve to coordinates in world_nether; the world and the z of -5 are checked.
        JsonObject teleport = request("player.action", "{\"action\":\"teleport\",\"player\":\"Steve\",\"target\":"
                + "{\"kind\":\"coords\",\"world\":\"world_nether\",\"x\":10,\"y\":64,\"z\":-5}}",
                "player.action.result")[0];
        assertEquals("ok", teleport.get("status").getAsString());
        Location at = steve.getLocation();
        assertEquals(Bukkit.getWorld("world_nether"), at.getWorld());
        assertEquals(-5.0, at.getZ());

        JsonObject kick = request("player.action", "{\"action\":\"kick\",\"player\":\"Alex\",\"reason\":\"bye\"}",
                "player.action.result")[0];
        assertEquals("ok", kick.get("status").getAsString());
        // Once kicked, Alex is offline, so the next gamemode action is refused with
        // player_not_online.
        assertNull(Bukkit.getPlayerExact("Alex"));

        JsonObject absent = request("player.action", "{\"action\":\"gamemode\",\"player\":\"Alex\",\"mode\":\"survival\"}",
                "player.action.result")[0];
        assertEquals("player_not_online", absent.get("code").getAsString());
    }

    @Test
    void powerIsRefusedWhileSwitchedOffAndStopsTheServerWhenOn() throws Exception {
        // Power actions are off by default, so the request is acked and then refused with
        // power_disabled.
        JsonObject refused = request("server.power", "{\"action\":\"stop\"}", "command.ack", "server.power.result")[1];
        assertEquals("power_disabled", refused.get("code").getAsString());

        // The capability is read from the config when each request arrives, so setting it here
        // enables the next stop.
        plugin.getConfig().set("ultipanel.capabilities.power-actions", true);
        JsonObject stop = request("server.power", "{\"action\":\"stop\"}", "command.ack", "server.power.result")[1];
        assertEquals("ok", stop.get("status").getAsString());
        // Besides the ok reply, the server must really stop.
        assertTrue(server.awaitStop(10, TimeUnit.SECONDS));
    }
}
