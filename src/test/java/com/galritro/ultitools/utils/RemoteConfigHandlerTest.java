/*
 * Copies the example module jar, plus a copy of it renamed FutureModule whose module.yml declares
 * api-level 9999, then boots the server and registers a RemoteConfigHandler on a router whose
 * replies go to a queue. The ordered tests share that server. The tree must list only the module
 * that loaded. The entries must describe each config field. Updates must write keys and reload the
 * module's config entity, and must refuse out-of-range values and stale versions. An int setting
 * without a range must refuse a value outside the int range. request() builds a version 2 frame,
 * dispatches it, and takes the next reply's payload.
 */
package com.galritro.ultitools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.abstracts.AbstractConfigEntity;
import com.galritro.ultitools.abstracts.UltiToolsPlugin;
import com.galritro.ultitools.annotations.ConfigEntry;
import com.galritro.ultitools.websocket.CloudLimits;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandInServer;

/** The panel's config messages against the example module, loaded from its jar on the stand-in server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteConfigHandlerTest {

    /**
     * A path relative to the server root, used both in the frames and through root.resolve.
     */
    private static final String FILE = "plugins/UltiTools/pluginConfig/ExampleModule/config.yml";

    @TempDir
    static Path root;
    private static StandInServer server;
    /**
     * Each request expects exactly one reply here.
     */
    private static final BlockingQueue<JsonObject> replies = new LinkedBlockingQueue<>();
    private static final AgentMessageRouter router = new AgentMessageRouter(capability -> true, capability -> "off");
    private static final FramedChannel channel = new FramedChannel(
            text -> replies.add(JsonParser.parseString(text).getAsJsonObject()),
            () -> true, CloudLimits::defaults, Ulid::next, System::currentTimeMillis);

    @BeforeAll
    static void start() throws Exception {
        Path modules = Files.createDirectories(root.resolve("plugins/UltiTools/plugins"));
        Path jar = Path.of(System.getProperty("exampleModuleJar"));
        Files.copy(jar, modules.resolve("example-module.jar"));
        // The same module under another name, declaring an API level above the framework's.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(modules.resolve("future-module.jar")))) {
            // Copies each jar entry as it is, except module.yml, whose name line and api-level
            // line are replaced. readAllBytes reads only up to the end of the current entry.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                byte[] bytes = in.readAllBytes();
                out.write(!entry.getName().equals("module.yml") ? bytes : new String(bytes, StandardCharsets.UTF_8)
                        .replace("name: ExampleModule", "name: FutureModule").replace("api-level: 630", "api-level: 9999")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        server = StandInServer.start(root.toFile());
        UltiTools plugin = UltiTools.getInstance();
        // The handler gets the loaded module list, the config manager, a main-thread executor that
        // does not schedule while the plugin is disabling, the server root for resolving paths,
        // and the action log.
        new RemoteConfigHandler(() -> plugin.getPluginManager().getPluginList(), plugin.getConfigManager(),
                work -> PluginInitiationUtils.scheduleUnlessDisabling("UltiCloud request",
                        () -> Bukkit.getScheduler().runTask(plugin, work)),
                root.toFile(), plugin.getRemoteActionLog()::record).register(router);
    }

    @AfterAll
    static void stop() throws Exception {
        server.console("stop");
        assertTrue(server.awaitStop(20, TimeUnit.SECONDS));
    }

    @Test
    @Order(1)
    void treeListsTheLoadedModuleAndNotOneNeedingANewerFramework() throws Exception {
        List<String> loaded = new ArrayList<>();
        // Only ExampleModule is loaded, because FutureModule asks for a newer API level than the
        // framework offers.
        UltiTools.getInstance().getPluginManager().getPluginList().forEach(module -> loaded.add(module.getPluginName()));
        assertEquals(List.of("ExampleModule"), loaded);
        assertEquals("{\"plugins\":[{\"name\":\"ExampleModule\",\"files\":[{\"path\":\"" + FILE
                + "\",\"name\":\"config.yml\"}]}]}", request("config.tree", new JsonObject()).get("data").toString());
    }

    @Test
    @Order(2)
    void entriesGiveEachFieldsKeyTypeCommentAndValue() throws Exception {
        List<String> entries = new ArrayList<>();
        // Each entry is flattened to "key type value comment [constraints]". The value stays JSON
        // text, so strings keep their quotes, as in the greeting line.
        for (JsonElement entry : entries(FILE).getAsJsonArray("entries")) {
            JsonObject e = entry.getAsJsonObject();
            entries.add(e.get("key").getAsString() + " " + e.get("type").getAsString() + " " + e.get("value")
                    + " " + e.get("comment").getAsString() + (e.has("constraints") ? " " + e.get("constraints") : ""));
        }
        assertEquals(List.of(
                "greeting string \"Welcome!\" The message a joining player gets.",
                "max-homes integer 3 How many homes a player may set. {\"min\":1,\"max\":100}",
                "pvp.enabled boolean true Whether players may fight each other.",
                "worlds string_list [\"world\",\"world_nether\"] The worlds the module works in.",
                "mode enum \"NORMAL\" How much the module tells players. {\"options\":[\"QUIET\",\"NORMAL\",\"VERBOSE\"]}"),
                entries);
    }

    @Test
    @Order(3)
    void updateWritesOwnedKeysReloadsTheEntityAndRefusesRangeAndStaleVersions() throws Exception {
        Path file = root.resolve(FILE);
        // The appended line belongs to no config field and must survive the update.
        Files.writeString(file, "operator-note: keep me\n", StandardOpenOption.APPEND);
        // This version is read before any change; it is reused later to show that a stale base is
        // refused.
        String read = entries(FILE).get("version").getAsString();

        // Two changes go in one update. The file then holds both new values, and still holds the
        // operator's line and the untouched max-homes.
        JsonObject written = update(FILE, read, "greeting", "\"Hello\"", "mode", "\"VERBOSE\"");
        assertEquals("ok", written.get("status").getAsString());
        String text = Files.readString(file);
        assertTrue(text.contains("greeting: Hello") && text.contains("mode: VERBOSE")
                && text.contains("operator-note: keep me") && text.contains("max-homes: 3"), text);
        UltiToolsPlugin module = UltiTools.getInstance().getPluginManager().getPluginList().get(0);
        // The entity's class comes from the module jar, so its getters are called by reflection to
        // show that the loaded values changed.
        AbstractConfigEntity entity = UltiTools.getInstance().getConfigManager().getAllConfigEntities(module).get("config.yml");
        assertEquals("Hello", entity.getClass().getMethod("getGreeting").invoke(entity));
        assertEquals("VERBOSE", entity.getClass().getMethod("getMode").invoke(entity).toString());

        // The version returned by the write is the base for the next update.
        String version = written.getAsJsonObject("data").get("version").getAsString();
        // 500 lies outside 1 to 100, so the update comes back partial with that key not ok, and
        // the file is unchanged.
        JsonObject outOfRange = update(FILE, version, "max-homes", "500");
        assertEquals("partial", outOfRange.get("status").getAsString());
        JsonObject key = outOfRange.getAsJsonObject("data").getAsJsonArray("keys").get(0).getAsJsonObject();
        assertFalse(key.get("ok").getAsBoolean());
        assertEquals("must be between 1 and 100", key.get("message").getAsString());
        assertEquals(text, Files.readString(file));

        // The base read before the write is now stale, so the update is refused with file_changed
        // and nothing is written.
        JsonObject stale = update(FILE, read, "greeting", "\"Again\"");
        assertEquals("file_changed", stale.get("code").getAsString());
        assertEquals(text, Files.readString(file));
    }

    /** A module's setting held in an int with no Range. */
    static final class RadiusConfig extends AbstractConfigEntity {
        /**
         * The field has no range annotation, so only the int type itself can bound it.
         */
        @ConfigEntry
        private int radius = 5;

        RadiusConfig(UltiToolsPlugin plugin) {
            super(plugin, "radius.yml");
        }
    }

    @Test
    @Order(4)
    void anIntSettingWithoutARangeRefusesAValueAnIntCannotHold() throws Exception {
        UltiToolsPlugin module = UltiTools.getInstance().getPluginManager().getPluginList().get(0);
        // Registering the entity writes radius.yml under the module's folder with the default
        // value, which the last check expects to be exactly "radius: 5\n".
        UltiTools.getInstance().getConfigManager().register(new RadiusConfig(module));
        String path = "plugins/UltiTools/pluginConfig/ExampleModule/radius.yml";
        // 5000000000 is above 2147483647, the largest int, so the change is refused with the int's
        // full range and the file keeps "radius: 5".
        JsonObject key = update(path, entries(path).get("version").getAsString(), "radius", "5000000000")
                .getAsJsonObject("data").getAsJsonArray("keys").get(0).getAsJsonObject();
        assertEquals("must be between -2147483648 and 2147483647", key.get("message").getAsString());
        assertEquals("radius: 5\n", Files.readString(root.resolve(path)));
    }

    private static JsonObject entries(String path) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("path", path);
        return request("config.entries", payload).getAsJsonObject("data");
    }

    /** A config.update of the file at path; keysAndValues alternate a key and its value as JSON. */
    private static JsonObject update(String path, String baseVersion, String... keysAndValues) throws Exception {
        JsonArray changes = new JsonArray();
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            JsonObject change = new JsonObject();
            change.addProperty("key", keysAndValues[i]);
            change.add("value", JsonParser.parseString(keysAndValues[i + 1]));
            changes.add(change);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("path", path);
        payload.addProperty("baseVersion", baseVersion);
        payload.add("changes", changes);
        return request("config.update", payload);
    }

    /**
     * The reply is not matched to the request's id; because the router is called directly, the
     * next queued reply is taken as the answer.
     */
    private static JsonObject request(String type, JsonObject payload) throws Exception {
        JsonObject frame = new JsonObject();
        frame.addProperty("v", 2);
        frame.addProperty("id", Ulid.next());
        frame.addProperty("type", type);
        frame.addProperty("ts", System.currentTimeMillis());
        frame.add("payload", payload);
        router.dispatch(frame.toString(), channel);
        // Waits up to 30 seconds for the reply and fails naming the request type if none arrives.
        JsonObject reply = replies.poll(30, TimeUnit.SECONDS);
        assertNotNull(reply, "no reply to " + type);
        return reply.getAsJsonObject("payload");
    }
}
