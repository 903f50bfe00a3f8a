/*
 * Each test builds a handler over a JUnit temp directory, wraps it in the shared worker, and
 * drives it only through call. call sends one CloudRequest with a new RecordingChannel, then
 * blocks on the replies queue until the answer arrives. The blocking wait is what keeps each
 * request after the previous reply, so later assertions see the file as the earlier step left it.
 * Replies are flattened into {type, status, code, data} objects, so data and assertError only look
 * at status and code. The actions list gathers the log entries that the handlers pass to
 * actions::add.
 */
package com.galritro.ultitools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galritro.ultitools.manager.FileOperationManager;
import com.galritro.ultitools.manager.RemoteActionLog;
import com.galritro.ultitools.manager.RemoteRequestHandlers;
import com.galritro.ultitools.manager.ServerPropertiesManager;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudLimits;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The files.* and properties.* handlers, each wrapped by the serial file worker as CloudFeatures does. */
class RemoteRequestHandlersTest {

    /**
     * The worker, replies and actions are per test, because JUnit makes a new instance of this
     * class for each test method.
     */
    private final SerialRequestWorker worker = new SerialRequestWorker(SerialRequestWorker.DEFAULT_CAPACITY);
    private final BlockingQueue<JsonObject> replies = new LinkedBlockingQueue<>();
    /**
     * A thread-safe list, because entries are added while the test thread is blocked waiting for a
     * reply.
     */
    private final List<RemoteActionLog.Entry> actions = new CopyOnWriteArrayList<>();

    @AfterEach
    void closeWorker() {
        // Closes this test's worker, since a new one is created for each test.
        worker.close();
    }

    @Test
    void filesListWriteReadDeleteAndRefusals(@TempDir Path root) throws Exception {
        // The credentials file sits inside the root and is passed to FileOperationManager as the
        // credentials file, so the refusals below can show it is hidden even though it lies inside
        // the root.
        Path credentials = root.resolve("plugins/UltiTools/credentials.json");
        Files.createDirectories(credentials.getParent());
        Files.writeString(credentials, "{}");
        // "outside" is a symbolic link from inside the root to the root's parent directory, which
        // lets the test try to escape the root by following a link.
        Files.createSymbolicLink(root.resolve("outside"), root.getParent());
        CloudRequestHandler files = worker.wrap(RemoteRequestHandlers.files(
                new FileOperationManager(root.toFile(), credentials.toFile()), root.toFile(), actions::add));

        // The first write has no baseVersion and creates the file; the version it returns is the
        // base for the update that follows.
        String created = data(call(files, "files.write", "{'path':'notes.txt','content':'one'}")).get("version").getAsString();
        String updated = data(call(files, "files.write",
                "{'path':'notes.txt','content':'two','baseVersion':'" + created + "'}")).get("version").getAsString();
        assertNotEquals(created, updated);
        // The stale base is refused with file_changed, and the read below confirms the content is
        // still "two".
        assertError("file_changed", call(files, "files.write",
                "{'path':'notes.txt','content':'three','baseVersion':'" + created + "'}"));
        JsonObject read = data(call(files, "files.read", "{'path':'notes.txt'}"));
        assertEquals("two", read.get("content").getAsString());
        assertEquals(updated, read.get("version").getAsString());

        // Listing the root gives the entries sorted by path, and "outside" is missing from the
        // result.
        assertEquals(List.of("notes.txt", "plugins"), paths(call(files, "files.list", "{}")));
        // A link out of the root and credentials.json are neither listed nor read.
        assertEquals(List.of(), paths(call(files, "files.list", "{'path':'plugins/UltiTools'}")));
        assertError("path_not_allowed", call(files, "files.read", "{'path':'plugins/UltiTools/credentials.json'}"));
        assertError("path_not_allowed", call(files, "files.list", "{'path':'outside'}"));
        // A path containing ".." fails before any path check: the reply's own type is "error" and
        // its code is invalid_message, not path_not_allowed.
        JsonObject escape = call(files, "files.read", "{'path':'../notes.txt'}");
        assertEquals("error", escape.get("type").getAsString());
        assertEquals("invalid_message", escape.get("code").getAsString());

        data(call(files, "files.delete", "{'path':'notes.txt'}"));
        assertFalse(Files.exists(root.resolve("notes.txt")));
        assertError("not_found", call(files, "files.read", "{'path':'notes.txt'}"));
        // Every answered request but the malformed one is in the action log.
        assertEquals(10, actions.size());
    }

    @Test
    void propertiesGetAndUpdateAgainstTheirVersion(@TempDir Path root) throws Exception {
        Path file = root.resolve("server.properties");
        // The file is written in ISO-8859-1, the encoding java.util.Properties uses for its files.
        Files.writeString(file, "#Minecraft server properties\nmotd=A Minecraft Server\nmax-players=20\n"
                + "pvp=true\ndifficulty=EASY\nlevel-seed=\n", StandardCharsets.ISO_8859_1);
        CloudRequestHandler properties = worker.wrap(RemoteRequestHandlers.properties(
                new ServerPropertiesManager(root.toFile()), actions::add));

        JsonObject got = data(call(properties, "properties.get", "{}"));
        // The expected values are typed and sorted by key: max-players is a number, pvp is a
        // boolean, difficulty is lower-cased, and the empty level-seed is absent.
        assertEquals("{\"difficulty\":\"easy\",\"max-players\":20,\"motd\":\"A Minecraft Server\",\"pvp\":true}",
                got.get("values").toString());
        assertTrue(got.get("writable").getAsJsonArray().contains(JsonParser.parseString("\"motd\"")));
        String version = got.get("version").getAsString();

        JsonObject updated = data(call(properties, "properties.update",
                "{'baseVersion':'" + version + "','changes':{'motd':'Grüße','pvp':false}}"));
        assertEquals(2, updated.get("keys").getAsJsonArray().size());
        assertEquals("#Minecraft server properties\nmotd=Gr\\u00FC\\u00DFe\nmax-players=20\n"
                + "pvp=false\ndifficulty=EASY\nlevel-seed=\n", Files.readString(file, StandardCharsets.ISO_8859_1));
        JsonObject reread = data(call(properties, "properties.get", "{}"));
        assertEquals("Grüße", reread.get("values").getAsJsonObject().get("motd").getAsString());
        // The version returned by the update equals the one a fresh get reports for the same
        // content.
        assertEquals(updated.get("version"), reread.get("version"));

        // The first version no longer matches after the update, so it is refused with
        // file_changed.
        assertError("file_changed", call(properties, "properties.update",
                "{'baseVersion':'" + version + "','changes':{'pvp':true}}"));
        // This request uses the current version, so the only possible cause of invalid_message is
        // online-mode, which is not a writable key.
        JsonObject notWritable = call(properties, "properties.update", "{'baseVersion':'"
                + updated.get("version").getAsString() + "','changes':{'online-mode':false}}");
        assertEquals("invalid_message", notWritable.get("code").getAsString());
    }

    private JsonObject call(CloudRequestHandler handler, String type, String payload) throws InterruptedException {
        // Each request gets a new Ulid id and the current time. Gson's parseString is lenient,
        // which is why the payloads can use single quotes.
        handler.handle(new CloudRequest(Ulid.next(), type, System.currentTimeMillis(), null,
                JsonParser.parseString(payload).getAsJsonObject()), new RecordingChannel());
        // If no reply arrives within 30 seconds, poll returns null and the test fails with the
        // request type in the message.
        JsonObject reply = replies.poll(30, TimeUnit.SECONDS);
        assertNotNull(reply, "no reply to " + type);
        return reply;
    }

    private static JsonObject data(JsonObject reply) {
        // The whole reply is the failure message, so an unexpected error shows its code.
        assertEquals("ok", reply.get("status").getAsString(), reply.toString());
        return reply.getAsJsonObject("data");
    }

    private static void assertError(String code, JsonObject reply) {
        assertEquals("error", reply.get("status").getAsString(), reply.toString());
        assertEquals(code, reply.get("code").getAsString());
    }

    private static List<String> paths(JsonObject reply) {
        List<String> paths = new ArrayList<>();
        // Paths are collected in the order the reply lists them, so assertions check the order as
        // well as the set.
        for (JsonElement entry : data(reply).getAsJsonArray("entries")) {
            paths.add(entry.getAsJsonObject().get("path").getAsString());
        }
        return paths;
    }

    /** Puts each reply on the queue as {type, status, code, data}. */
    private final class RecordingChannel implements CloudChannel {

        private boolean record(String type, String status, String code, JsonElement data) {
            JsonObject reply = new JsonObject();
            reply.addProperty("type", type);
            reply.addProperty("status", status);
            reply.addProperty("code", code);
            reply.add("data", data);
            // The queue is an unbounded LinkedBlockingQueue, so add always returns true.
            return replies.add(reply);
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public CloudLimits limits() {
            return CloudLimits.defaults();
        }

        @Override
        public boolean send(String type, JsonObject payload) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String sendTracked(String type, JsonObject payload) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String sendTracked(String type, JsonObject payload, Consumer<String> beforeHandOff) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean reply(String replyTo, String type, JsonObject payload) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean replyOk(String replyTo, String type, JsonElement data) {
            return record(type, "ok", null, data);
        }

        @Override
        public boolean replyOk(String replyTo, String type, JsonElement data, String messageOrNull) {
            return record(type, "ok", null, data);
        }

        @Override
        public boolean replyPartial(String replyTo, String type, JsonElement data,
                                    String codeOrNull, String messageOrNull) {
            return record(type, "partial", codeOrNull, data);
        }

        @Override
        public boolean replyError(String replyTo, String type, String code, String message,
                                  JsonObject detailsOrNull) {
            return record(type, "error", code, null);
        }
    }
}
