package com.galritro.ultitools.config.document;

import com.galritro.ultitools.manager.FileOperationManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A YAML config file as a tree of sections (maps) and plain values, addressed by key paths.
 */
public final class ConfigDocument {

    /**
     * Keys are Objects because YAML may give non-String keys. "1: x" has an Integer key, which a
     * String path segment never finds.
     */
    private final Map<Object, Object> root;

    private ConfigDocument(Map<Object, Object> root) {
        this.root = root;
    }

    /** A document with no keys. */
    public static ConfigDocument empty() {
        return new ConfigDocument(new LinkedHashMap<>());
    }

    /** Reads and parses a file; never throws, the state tells what happened. */
    public static ConfigLoadResult load(Path file) {
        byte[] bytes;
        try {
            // The whole file is read first, so the fingerprint is of exactly the bytes parsed.
            bytes = Files.readAllBytes(file);
        } catch (NoSuchFileException absent) {
            return new ConfigLoadResult(ConfigLoadResult.State.ABSENT, null, null);
        } catch (IOException unreadable) {
            // A directory or a file without read permission lands here.
            return new ConfigLoadResult(ConfigLoadResult.State.UNREADABLE, null, null);
        }
        // Computed before parsing, so an unparseable file still has a fingerprint.
        String fingerprint = FileOperationManager.version(bytes);
        try {
            return new ConfigLoadResult(ConfigLoadResult.State.LOADED,
                    parse(new String(bytes, StandardCharsets.UTF_8)), fingerprint);
        } catch (YAMLException | IllegalArgumentException invalid) {
            return new ConfigLoadResult(ConfigLoadResult.State.UNPARSEABLE, null, fingerprint);
        }
    }

    /** An empty text is an empty document; any top level other than a mapping is refused. */
    static ConfigDocument parse(String text) {
        // SafeConstructor builds only standard maps, lists and scalars, never classes named by
        // YAML tags.
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        // "- a" at the top level is refused. Empty text loads as null and gives an empty document.
        if (loaded != null && !(loaded instanceof Map)) {
            throw new IllegalArgumentException("The top level is not a mapping.");
        }
        Map<Object, Object> root = new LinkedHashMap<>();
        if (loaded != null) {
            // Copied into a LinkedHashMap so the root can be changed and key order is kept.
            root.putAll((Map<?, ?>) loaded);
        }
        return new ConfigDocument(root);
    }

    /** The raw value at the path, or null when a key on the way is missing. */
    public Object get(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    /**
     * Sets the value at the path, creating the missing sections on the way; a null value removes
     * the key.
     *
     * @throws IllegalArgumentException when a key on the way holds a plain value, not a section
     */
    @SuppressWarnings("unchecked")
    public void set(List<String> path, Object value) {
        Map<Object, Object> section = root;
        // The path needs at least one segment; paths from key splitting always have one.
        for (String segment : path.subList(0, path.size() - 1)) {
            Object child = section.get(segment);
            if (child == null) {
                child = new LinkedHashMap<>();
                section.put(segment, child);
            } else if (!(child instanceof Map)) {
                throw new IllegalArgumentException(segment + " holds a value, not a section");
            }
            section = (Map<Object, Object>) child;
        }
        // Only the last key is removed, so removing pvp.enabled leaves "pvp: {}".
        if (value == null) {
            section.remove(path.get(path.size() - 1));
        } else {
            section.put(path.get(path.size() - 1), value);
        }
    }

    /** The document as block-style YAML. */
    public String dump() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // An empty root dumps as "" rather than "{}", and "" parses back to an empty document.
        return root.isEmpty() ? "" : new Yaml(options).dump(root);
    }
}
