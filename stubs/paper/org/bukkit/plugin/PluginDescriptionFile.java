// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(stream);
        // A missing name, version or main becomes the text "null", where Bukkit throws
        // InvalidDescriptionException.
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
        this.description = yaml.get("description") == null ? null : String.valueOf(yaml.get("description"));
        Object declared = yaml.get("commands");
        if (declared instanceof Map) {
            for (Map.Entry<String, Object> command : ((Map<String, Object>) declared).entrySet()) {
                commands.put(command.getKey(), command.getValue() instanceof Map
                        ? (Map<String, Object>) command.getValue() : Collections.emptyMap());
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
