package com.galritro.ultitools.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galritro.ultitools.UltiTools;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandInServer;
import standin.ulticloud.UltiCloudStandIn;

/** /upm on the stand-in server against the stand-in catalogue serving the example module's jar. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpmCommandTest {

    /**
     * The path comes from the exampleModuleJar system property. Path.of throws when the class
     * loads if that property is not set.
     */
    private static final Path EXAMPLE = Path.of(System.getProperty("exampleModuleJar"));

    /**
     * The directory is static, so all three ordered tests share one catalogue and one server
     * folder.
     */
    @TempDir
    static Path root;
    private static Path modules;
    private static UltiCloudStandIn cloud;
    private static int port;
    private static StandInServer server;
    private static final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    /**
     * Every message logged on the "Minecraft" logger goes onto console; upm takes the first one
     * after the command runs.
     */
    private static final Handler CAPTURE = new Handler() {
        @Override
        public void publish(LogRecord record) {
            console.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeAll
    static void start() throws Exception {
        Path catalogue = Files.createDirectories(root.resolve("catalogue"));
        // This copy keeps the example module's own module.yml, and the tests expect it to be
        // published as example-module 1.0.0.
        Files.copy(EXAMPLE, catalogue.resolve("example-module.jar"));
        // A 2.0.0 of the same module that declares API level 9999, which install refuses in test
        // 3.
        module(catalogue.resolve("example-module-2.jar"), "ExampleModule", "example-module", "2.0.0", "9999");
        Path other = module(catalogue.resolve("other-module.jar"), "OtherModule", "other-module", "1.0.0", "630");
        modules = Files.createDirectories(root.resolve("server/plugins/UltiTools/plugins"));
        // An installed 0.9.0, older than the catalogue's 1.0.0, so check reports an update and
        // install replaces this jar.
        module(modules.resolve("example-module-0.9.0.jar"), "ExampleModule", "example-module", "0.9.0", "630");
        // gone-module is installed but never put in the catalogue, so check reports it as no
        // longer published.
        module(modules.resolve("gone-module.jar"), "GoneModule", "gone-module", "1.0.0", "630");
        cloud = new UltiCloudStandIn(line -> { });
        // 6.4.0 is the UltiTools version that check later reports as available over the running
        // 6.3.0.
        cloud.serveCatalogue(catalogue.toFile(), "6.4.0");
        // Port 0 lets the system pick a free port, and start returns the port it bound.
        port = cloud.start(0);
        // Changed after the listing was built: same size, other bytes than its row's sha256.
        byte[] bytes = Files.readAllBytes(other);
        // Flipping the lowest bit of the last byte keeps the length the same but changes the
        // SHA-256.
        bytes[bytes.length - 1] ^= 1;
        Files.write(other, bytes);
        Logger.getLogger("Minecraft").addHandler(CAPTURE);
        server = StandInServer.start(root.resolve("server").toFile());
    }

    @AfterAll
    static void stop() throws Exception {
        Logger.getLogger("Minecraft").removeHandler(CAPTURE);
        // server is null if StandInServer.start failed, and then only the cloud is stopped.
        if (server != null) {
            server.console("stop");
            assertTrue(server.awaitStop(20, TimeUnit.SECONDS));
        }
        cloud.stop();
    }

    @Test
    @Order(1)
    void everySubcommandSaysTheCatalogueIsNotConfiguredWithoutAnApiUrl() throws Exception {
        for (String line : List.of("list", "info example-module", "install example-module", "check")) {
            // With no API URL configured, all four subcommands answer with the same NOT_CONFIGURED
            // text.
            assertEquals(PluginInstallUtils.NOT_CONFIGURED, upm(line));
        }
        UltiTools.getInstance().getConfig().set("ulticloud.api-url", "http://127.0.0.1:" + port + "/");
    }

    @Test
    @Order(2)
    void listShowsTheModuleAndCheckReportsANewerVersionAndAModuleNoLongerPublished() throws Exception {
        String list = upm("list");
        assertTrue(list.contains("\n- example-module (ExampleModule)"), list);
        String check = upm("check");
        // The check expects the 1.0.0 from the catalogue, not the 2.0.0 that declares API level
        // 9999.
        assertTrue(check.contains("ExampleModule 0.9.0: 1.0.0 is available (/upm install example-module)"), check);
        assertTrue(check.contains("GoneModule 1.0.0: no longer published in the catalogue"), check);
        assertTrue(check.contains("UltiTools 6.3.0: 6.4.0 is available"), check);
    }

    @Test
    @Order(3)
    void installRefusesATooNewApiLevelAndAMismatchedJarAndPutsTheVerifiedOneInPlaceOfTheOld() throws Exception {
        String tooNew = upm("install example-module 2.0.0");
        assertTrue(tooNew.startsWith("Refused to install example-module 2.0.0: it needs UltiTools API level 9999"),
                tooNew);
        String tampered = upm("install other-module");
        assertTrue(tampered.contains("SHA-256 does not match the catalogue; nothing was installed"), tampered);
        // After both refusals, the module folder still holds exactly the two jars it started with.
        assertEquals(List.of("example-module-0.9.0.jar", "gone-module.jar"), files());

        String installed = upm("install example-module");
        assertTrue(installed.startsWith("Installed example-module 1.0.0"), installed);
        // The 0.9.0 jar is gone, and its replacement is named after the new version.
        assertEquals(List.of("example-module-1.0.0.jar", "gone-module.jar"), files());
        assertArrayEquals(Files.readAllBytes(EXAMPLE), Files.readAllBytes(modules.resolve("example-module-1.0.0.jar")));
    }

    /** Runs {@code /upm <line>} on the console and returns the answer it gets. */
    private static String upm(String line) throws Exception {
        // Clearing first keeps earlier log lines from being taken as this command's answer.
        console.clear();
        // The future is awaited so that the command has been dispatched before the wait for its
        // output starts.
        server.console("upm " + line).get(20, TimeUnit.SECONDS);
        // Only one message is taken, so a multi-line answer such as the list must arrive as a
        // single log record.
        String answer = console.poll(60, TimeUnit.SECONDS);
        assertNotNull(answer, "no answer to /upm " + line);
        return answer;
    }

    private static List<String> files() {
        String[] names = modules.toFile().list();
        // list() gives no fixed order, so the names are sorted before being compared with a list.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** The example module's jar with its module.yml naming another module or version. */
    private static Path module(Path target, String name, String identifier, String version, String apiLevel)
            throws Exception {
        // Copies the example jar entry by entry, replacing only module.yml. Each new ZipEntry
        // carries just the name, so ZipOutputStream works out the size and CRC for the rewritten
        // content.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(EXAMPLE));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                byte[] bytes = in.readAllBytes();
                out.write(!entry.getName().equals("module.yml") ? bytes : ("name: " + name + "\nversion: " + version
                        + "\nmain: com.galritro.examplemodule.ExampleModule\nidentifier: " + identifier
                        + "\napi-level: " + apiLevel + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return target;
    }
}
