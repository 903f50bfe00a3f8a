package com.galritro.ultitools.manager;

import com.galritro.ultitools.abstracts.AbstractConfigEntity;
import com.galritro.ultitools.abstracts.UltiToolsPlugin;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the modules' config entities: each module's entities by the path of their file
 * relative to the module's resource folder.
 */
public final class ConfigManager {

    private final Map<UltiToolsPlugin, Map<String, AbstractConfigEntity>> entities = new ConcurrentHashMap<>();

    /**
     * Loads the entity from its file (writing the file from the entity's defaults when absent) and
     * registers it under its module; a later registration of the same file replaces it.
     */
    public void register(AbstractConfigEntity entity) throws IOException {
        // The entity is reloaded before it is registered, so one whose file fails to load never
        // enters the map.
        entity.reload();
        // computeIfAbsent creates a module's map once, even when registrations run concurrently.
        entities.computeIfAbsent(entity.getPlugin(), plugin -> new ConcurrentHashMap<>())
                .put(entity.getConfigFilePath(), entity);
    }

    /** The module's registered entities by file path; empty when it registered none. */
    public Map<String, AbstractConfigEntity> getAllConfigEntities(UltiToolsPlugin plugin) {
        Map<String, AbstractConfigEntity> registered = entities.get(plugin);
        // This is a read-only view, not a copy, so it also shows entities the module registers
        // later.
        return registered == null ? Collections.emptyMap() : Collections.unmodifiableMap(registered);
    }

    /** Drops the module's entities; PluginManager calls this when it disables the module. */
    public void unregisterAll(UltiToolsPlugin plugin) {
        entities.remove(plugin);
    }
}
