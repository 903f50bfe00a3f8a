// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }

    @Override
    public void loadFromString(String contents) {
        Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (YAMLException ex) {
            throw new IllegalArgumentException("Invalid YAML: " + ex.getMessage(), ex);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new IllegalArgumentException("The top level is not a map.");
        }
        map.clear();
        if (loaded != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) {
                // Only top-level keys become strings and nested maps keep their YAML key types, so
                // "a.1" misses an integer key 1 under a, where Bukkit stringifies every key.
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    /** Loads a file; a missing or broken file gives an empty configuration, as on Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (file.isFile()) {
            try {
                configuration.load(file);
            } catch (IOException | IllegalArgumentException ex) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, ex);
            }
        }
        return configuration;
    }
}
