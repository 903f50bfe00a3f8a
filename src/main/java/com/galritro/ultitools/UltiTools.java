package com.galritro.ultitools;

import com.galritro.ultitools.exceptions.DataAccessException;
import com.galritro.ultitools.manager.CommandExecutionManager;
import com.galritro.ultitools.manager.ConfigManager;
import com.galritro.ultitools.manager.ErrorReportCollector;
import com.galritro.ultitools.manager.FileOperationManager;
import com.galritro.ultitools.manager.JsonTransactionManager;
import com.galritro.ultitools.manager.LogStreamManager;
import com.galritro.ultitools.manager.PluginManager;
import com.galritro.ultitools.manager.RemoteActionLog;
import com.galritro.ultitools.manager.ServerMonitorManager;
import com.galritro.ultitools.manager.ServerPropertiesManager;
import com.galritro.ultitools.services.EconomyProvider;
import com.galritro.ultitools.services.VaultEconomyProvider;
import com.galritro.ultitools.utils.CloudAuthManager;
import com.galritro.ultitools.utils.CloudFeatures;
import com.galritro.ultitools.utils.CloudPlayerListener;
import com.galritro.ultitools.utils.PluginInitiationUtils;
import com.galritro.ultitools.utils.UltiCloudCommand;
import com.galritro.ultitools.utils.UpmCommand;
import com.galritro.ultitools.websocket.PanelResponderRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The UltiTools plugin: creates the framework's managers when the server enables it and stops
 * them again when it disables.
 */
public final class UltiTools extends JavaPlugin {

    /**
     * Set first in onEnable and cleared last in onDisable, so getInstance works for every manager
     * and module in between.
     */
    private static volatile UltiTools instance;

    /**
     * Filled once by getEnv under the class lock.
     */
    private static YamlConfiguration env;

    private RemoteActionLog remoteActionLog;

    private CommandExecutionManager commandExecutionManager;

    private EconomyProvider economyProvider;

    private FileOperationManager fileOperationManager;

    private ServerPropertiesManager serverPropertiesManager;

    private JsonTransactionManager jsonTransactionManager;

    private ConfigManager configManager;

    private PluginManager pluginManager;

    private LogStreamManager logStreamManager;

    private ServerMonitorManager serverMonitorManager;

    private ErrorReportCollector errorReportCollector;

    private PanelResponderRegistry panelResponderRegistry;

    private CloudFeatures cloudFeatures;

    public static UltiTools getInstance() {
        return instance;
    }

    /** The build environment from env.yml: the release {@code version} and the {@code api-level}. */
    public static synchronized YamlConfiguration getEnv() {
        // env is assigned only after a complete load. A failed load leaves it null, and the next
        // call tries again.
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
        // "api-level: 3" reads as an Integer; 3.0 or '3' throws here.
        if (!(level instanceof Integer)) {
            throw new IllegalStateException("env.yml has no integer api-level");
        }
        return (Integer) level;
    }

    /** The text for a message key; the keys are the English texts and no translations ship. */
    public String i18n(String key) {
        // Always the key itself: i18n("Welcome") gives "Welcome".
        return key;
    }

    public RemoteActionLog getRemoteActionLog() {
        return remoteActionLog;
    }

    public CommandExecutionManager getCommandExecutionManager() {
        return commandExecutionManager;
    }

    /** The server's economy as modules use it; check its state before any money call. */
    public EconomyProvider getEconomyProvider() {
        return economyProvider;
    }

    public FileOperationManager getFileOperationManager() {
        return fileOperationManager;
    }

    public ServerPropertiesManager getServerPropertiesManager() {
        return serverPropertiesManager;
    }

    /** The transactions of the JSON store under {@code plugins/UltiTools/data/}, whose tables modules open. */
    public JsonTransactionManager getJsonTransactionManager() {
        return jsonTransactionManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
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

    /** The modules' panel responders, which answer the panel's module requests. */
    public PanelResponderRegistry getPanelResponderRegistry() {
        return panelResponderRegistry;
    }

    /** The UltiCloud link's features; modules take the player links from its {@code playerLinks()}. */
    public CloudFeatures getCloudFeatures() {
        return cloudFeatures;
    }

    @Override
    public void onEnable() {
        // Before any manager is built, because they and the modules may call getInstance during
        // enable.
        instance = this;
        // First, so the panel also gets the lines logged while UltiTools enables.
        logStreamManager = new LogStreamManager();
        saveDefaultConfig();
        serverMonitorManager = new ServerMonitorManager(this);
        // Needs the monitor, so it is built after it.
        errorReportCollector = new ErrorReportCollector(serverMonitorManager, new File(getDataFolder(), "plugins"));
        errorReportCollector.start();
        remoteActionLog = new RemoteActionLog(new File(getDataFolder(), "remote-actions.log"));
        commandExecutionManager = new CommandExecutionManager(this);
        economyProvider = new VaultEconomyProvider();
        // The server root is the working directory; the credential file is never handed out.
        File serverRoot = new File(System.getProperty("user.dir"));
        fileOperationManager = new FileOperationManager(serverRoot, new File(getDataFolder(), "credentials.json"));
        serverPropertiesManager = new ServerPropertiesManager(serverRoot);
        jsonTransactionManager = new JsonTransactionManager(new File(getDataFolder(), "data").toPath());
        configManager = new ConfigManager();
        panelResponderRegistry = new PanelResponderRegistry(PanelResponderRegistry.DEFAULT_DEADLINE_MS);
        pluginManager = new PluginManager(getDataFolder(), getLogger());
        // Both registries exist before their method references are bound; binding to a null
        // receiver would throw here. Each disable then drops what a module registered.
        pluginManager.addDisableListener(configManager::unregisterAll);
        pluginManager.addDisableListener(panelResponderRegistry::unregisterAll);
        // Before the modules enable, so they can take the player links.
        cloudFeatures = CloudFeatures.start(this);
        // Only after every manager exists, since module onEnable calls these getters (config,
        // responders, cloud features).
        pluginManager.enableAll();
        // getCommand is null when plugin.yml lacks the command, which would throw here.
        getCommand("upm").setExecutor(new UpmCommand(this));
        CloudAuthManager.enable();
        getCommand("ulticloud").setExecutor(new UltiCloudCommand(this));
        getServer().getPluginManager().registerEvents(new CloudPlayerListener(), this);
        getLogger().info("UltiTools " + getEnv().getString("version") + " enabled");
    }

    @Override
    public void onDisable() {
        // Modules disable before cloudFeatures shuts down, so their onDisable can still remove
        // link handlers. The checkpoint follows, so it holds the modules' last writes.
        PluginInitiationUtils.closePanelChanges();
        CloudAuthManager.disable();
        // Each manager may be null when enable failed partway.
        if (pluginManager != null) {
            pluginManager.disableAll();
        }
        if (cloudFeatures != null) {
            cloudFeatures.shutdown();
        }
        if (jsonTransactionManager != null) {
            // Every committed write is in its entity file once UltiTools is disabled.
            try {
                jsonTransactionManager.checkpoint();
            } catch (DataAccessException e) {
                getLogger().log(Level.SEVERE, e.getMessage(), e);
            }
        }
        // Null when the enable failed before creating them.
        if (errorReportCollector != null) {
            errorReportCollector.stop();
        }
        // Log streaming stops after the other parts, so their shutdown lines still reach the
        // panel.
        if (logStreamManager != null) {
            logStreamManager.shutdown();
        }
        getLogger().info("UltiTools disabled");
        // Cleared last so module onDisable can still reach the managers.
        instance = null;
    }
}
