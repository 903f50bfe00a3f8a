package com.galritro.ultitools.entities;

import com.galritro.ultitools.UltiTools;

/**
 * The switches that decide what the UltiCloud panel may do on this server, each read live from
 * {@code ultipanel.capabilities.<switch>} in config.yml, so a change applies without a reconnect.
 */
public enum Capability {
    /**
     * The second argument is the value used while config.yml leaves the switch unset.
     */
    MONITORING("monitoring", true),
    LOGS("logs", true),
    PLAYER_EVENTS("player-events", true),
    COMMANDS("commands", false),
    PLAYER_ACTIONS("player-actions", false),
    FILE_READ("file-read", true),
    FILE_WRITE("file-write", false),
    FILE_DELETE("file-delete", false),
    SERVER_PROPERTIES("server-properties", false),
    POWER_ACTIONS("power-actions", false);

    private static final String KEY_PREFIX = "ultipanel.capabilities.";

    private final String configKey;
    private final boolean enabledByDefault;

    Capability(String name, boolean enabledByDefault) {
        // For example FILE_WRITE reads "ultipanel.capabilities.file-write".
        this.configKey = KEY_PREFIX + name;
        this.enabledByDefault = enabledByDefault;
    }

    /** The switch as config.yml has it now; the default when it is unset or no plugin runs. */
    public boolean isEnabled() {
        UltiTools plugin = UltiTools.getInstance();
        // The config is read on every call, so nothing here is cached; without a running plugin
        // only the default is ever seen.
        return plugin == null ? enabledByDefault : plugin.getConfig().getBoolean(configKey, enabledByDefault);
    }

    /** The refusal sent while the switch is off, naming the setting that releases it. */
    public String refusalMessage() {
        return configurableRefusal(configKey);
    }

    /** The refusal wording for any config key that turns a feature on. */
    public static String configurableRefusal(String configKey) {
        // The key is quoted as given, so the operator can copy it straight into config.yml.
        return "This is turned off on this server. The server owner can allow it by setting '"
                + configKey + "' to true in config.yml.";
    }
}
