/*
 * Starts a StandInServer in a temporary directory and checks that UltiTools comes up enabled with
 * its default config.yml written, that a console join creates a player, and that stopping the
 * server disables the plugin and clears its instance.
 */
package com.galritro.ultitools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandInServer;

class UltiToolsStartTest {

    @Test
    void serverEnablesUltiToolsWithDefaultConfigAndStopDisablesIt(@TempDir Path root) throws Exception {
        StandInServer server = StandInServer.start(root.toFile());
        try {
            assertTrue(UltiTools.getInstance().isEnabled());
            YamlConfiguration config = YamlConfiguration.loadConfiguration(
                    new File(root.toFile(), "plugins/UltiTools/config.yml"));
            assertTrue(config.getBoolean("ultipanel.logging.error-reporting.enabled"));
            // With no config.yml in place before start, the written default leaves the cloud
            // api-url empty.
            assertEquals("", config.getString("ulticloud.api-url"));
            server.console("join Alex").get(5, TimeUnit.SECONDS);
            assertEquals("Alex", Bukkit.getPlayerExact("Alex").getName());
            assertEquals(630, UltiTools.getPluginVersion());
        } finally {
            // Stopping in finally shuts the server down even when an assertion failed; the null
            // instance is checked only after awaitStop has confirmed the stop.
            server.console("stop");
            assertTrue(server.awaitStop(10, TimeUnit.SECONDS));
        }
        assertNull(UltiTools.getInstance());
    }
}
