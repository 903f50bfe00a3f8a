package com.galritro.ultitools;

import com.galritro.ultitools.manager.ErrorReportCollector;
import com.galritro.ultitools.manager.LogStreamManager;
import com.galritro.ultitools.manager.RemoteActionLog;
import com.galritro.ultitools.manager.ServerMonitorManager;
import com.galritro.ultitools.utils.PluginInitiationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The UltiTools plugin: creates the framework's managers when the server enables it and stops
 * them again when it disables.
 */
public final class UltiTools extends JavaPlugin {

    private static volatile UltiTools instance;

    private static YamlConfiguration env;

    private RemoteActionLog remoteActionLog;

    private LogStreamManager logStreamManager;

    private ServerMonitorManager serverMonitorManager;

    private ErrorReportCollector errorReportCollector;

    public static UltiTools getInstance() {
        return instance;
    }

    /** The build environment from env.yml: the release {@code version} and the {@code api-level}. */
    public static synchronized YamlConfiguration getEnv() {
        if (env == null) {
            YamlConfiguration loaded = new YamlConfiguration();
            try (InputStream in = UltiTools.class.getClassLoader().getResourceAsStream("env.yml")) {
                if (in == null) {
                    throw new IllegalStateException("env.yml is missing");
                }
                loaded.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            env = loaded;
        }
        return env;
    }

    /** The framework's API level (env.yml {@code api-level}); a RuntimeException when it cannot be read. */
    public static int getPluginVersion() {
        Object level = getEnv().get("api-level");
        if (!(level instanceof Integer)) {
            throw new IllegalStateException("env.yml has no integer api-level");
        }
        return (Integer) level;
    }

    /** The text for a message key; the keys are the English texts and no translations ship. */
    public String i18n(String key) {
        return key;
    }

    public RemoteActionLog getRemoteActionLog() {
        return remoteActionLog;
    }

    public LogStreamManager getLogStreamManager() {
        return logStreamManager;
    }

    public ServerMonitorManager getServerMonitorManager() {
        return serverMonitorManager;
    }

    public ErrorReportCollector getErrorReportCollector() {
        return errorReportCollector;
    }

    @Override
    public void onEnable() {
        instance = this;
        // First, so the panel also gets the lines logged while UltiTools enables.
        logStreamManager = new LogStreamManager();
        saveDefaultConfig();
        remoteActionLog = new RemoteActionLog(new File(getDataFolder(), "remote-actions.log"));
        serverMonitorManager = new ServerMonitorManager(this);
        errorReportCollector = new ErrorReportCollector(serverMonitorManager, new File(getDataFolder(), "plugins"));
        errorReportCollector.start();
        getLogger().info("UltiTools " + getEnv().getString("version") + " enabled");
    }

    @Override
    public void onDisable() {
        PluginInitiationUtils.closePanelChanges();
        // Null when the enable failed before creating them.
        if (errorReportCollector != null) {
            errorReportCollector.stop();
        }
        if (logStreamManager != null) {
            logStreamManager.shutdown();
        }
        getLogger().info("UltiTools disabled");
        instance = null;
    }
}
