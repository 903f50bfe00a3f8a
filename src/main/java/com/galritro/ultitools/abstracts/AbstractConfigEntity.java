package com.galritro.ultitools.abstracts;

import com.galritro.ultitools.annotations.ConfigEntry;
import com.galritro.ultitools.config.document.ConfigDocument;
import com.galritro.ultitools.config.document.ConfigLoadResult;
import com.galritro.ultitools.exceptions.ConfigurationException;
import com.galritro.ultitools.utils.ReflectionUtil;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A module's config file as an object: each {@link ConfigEntry} field is one key of the file,
 * under the module's resource folder. The field initializers are the defaults the file is created
 * from when it is absent. A module registers the entity with the ConfigManager, which loads it.
 */
public abstract class AbstractConfigEntity {

    private final UltiToolsPlugin plugin;
    private final String configFilePath;
    private final File file;

    /** @param configFilePath the file's path relative to the module's resource folder, e.g. {@code config.yml} */
    protected AbstractConfigEntity(UltiToolsPlugin plugin, String configFilePath) {
        this.plugin = plugin;
        this.configFilePath = configFilePath;
        // Resolved once. While the resource folder path is still null, File(null, child) resolves
        // configFilePath against the working directory.
        this.file = new File(plugin.getResourceFolderPath(), configFilePath);
    }

    public UltiToolsPlugin getPlugin() {
        return plugin;
    }

    /** The file's path relative to the module's resource folder. */
    public String getConfigFilePath() {
        return configFilePath;
    }

    /** Each entry's {@link ConfigEntry#comment()} by its dotted key; entries without one are left out. */
    public JsonObject getComments() {
        // An empty comment means none and is skipped.
        JsonObject comments = new JsonObject();
        for (Field field : entryFields()) {
            String comment = field.getAnnotation(ConfigEntry.class).comment();
            if (!comment.isEmpty()) {
                comments.addProperty(key(field), comment);
            }
        }
        return comments;
    }

    /**
     * Judges one proposed value, {@code {"key": value}}, before it is written to the file. Accepts
     * everything; a module overrides it to refuse a value with a {@link ConfigurationException}.
     */
    public void validateProposedProperties(JsonObject proposal) {
    }

    /**
     * Loads the file into the entry fields; a key the file lacks keeps its field's value. When the
     * file is absent it is written from the fields first. Nothing changes when a value does not fit
     * its field.
     *
     * @throws IOException when the file cannot be read or written, is not valid YAML, or holds a
     *                     value that does not fit its field
     */
    public void reload() throws IOException {
        ConfigLoadResult loaded = ConfigDocument.load(file.toPath());
        if (loaded.state() == ConfigLoadResult.State.ABSENT) {
            // An absent file is written from the defaults, and the fields stay as they are.
            save();
            return;
        }
        // Both UNREADABLE and UNPARSEABLE land here, and no field has changed.
        if (loaded.state() != ConfigLoadResult.State.LOADED) {
            throw new IOException(file.getName() + " cannot be read or is not valid YAML");
        }
        // Every value is converted before any is assigned. One bad value throws before a field is
        // touched, so a reload applies all values or none.
        Map<Field, Object> values = new LinkedHashMap<>();
        for (Field field : entryFields()) {
            Object raw = loaded.document().get(path(field));
            // Null both for a missing key and for an explicit YAML null such as "greeting: ~";
            // either keeps the field's value.
            if (raw != null) {
                values.put(field, value(field, raw));
            }
        }
        try {
            for (Map.Entry<Field, Object> value : values.entrySet()) {
                value.getKey().set(this, value.getValue());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void save() throws IOException {
        ConfigDocument document = ConfigDocument.empty();
        try {
            for (Field field : entryFields()) {
                Object value = field.get(this);
                // Enums are written by name, which is what value matches on reload. Lists go in as
                // a new ArrayList, so the document does not share the field's list.
                document.set(path(field), value instanceof Enum<?> constant ? constant.name()
                        : value instanceof List<?> list ? new ArrayList<>(list) : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Absolute first: new File("config.yml").getParentFile() is null, while the absolute form
        // yields the directory.
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), document.dump());
    }

    /** The file's value converted to the field's type. */
    private Object value(Field field, Object raw) throws IOException {
        Class<?> type = field.getType();
        if (raw instanceof Number number) {
            try {
                if (type == int.class || type == Integer.class) {
                    // Exact conversion: 3 and 3.0 give 3. 3.5 or 3e10 throw ArithmeticException,
                    // and NaN throws NumberFormatException; both become the IOException below.
                    return new BigDecimal(number.toString()).intValueExact();
                }
                if (type == long.class || type == Long.class) {
                    return new BigDecimal(number.toString()).longValueExact();
                }
                if (type == short.class || type == Short.class) {
                    return new BigDecimal(number.toString()).shortValueExact();
                }
                if (type == byte.class || type == Byte.class) {
                    return new BigDecimal(number.toString()).byteValueExact();
                }
            } catch (ArithmeticException | NumberFormatException notWhole) {
                throw new IOException(file.getName() + ": " + key(field) + " is not a whole number in range");
            }
            // Any number fits a double field: an int 3 becomes 3.0.
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        // Only a YAML boolean fits; the quoted text "true" is refused.
        if ((type == boolean.class || type == Boolean.class) && raw instanceof Boolean) {
            return raw;
        }
        // Any scalar fits a String field: 5 becomes "5" and true becomes "true".
        if (type == String.class && !(raw instanceof Map) && !(raw instanceof List)) {
            return raw.toString();
        }
        // Only a field declared exactly as List matches; an ArrayList field falls through to
        // isInstance.
        if (type == List.class && raw instanceof List<?> list) {
            List<String> texts = new ArrayList<>();
            list.forEach(item -> texts.add(String.valueOf(item)));
            return texts;
        }
        // Case-sensitive: "normal" does not match NORMAL.
        for (Object constant : type.isEnum() ? type.getEnumConstants() : new Object[0]) {
            if (((Enum<?>) constant).name().equals(raw)) {
                return constant;
            }
        }
        if (type.isInstance(raw)) {
            return raw;
        }
        throw new IOException(file.getName() + ": " + key(field) + " does not fit a " + type.getSimpleName());
    }

    private List<Field> entryFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : ReflectionUtil.getFields(getClass())) {
            if (field.isAnnotationPresent(ConfigEntry.class)) {
                // Entry fields may be private, and reload and save read and set them through
                // reflection.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** The dotted path of {@link ConfigEntry#path()}, else the field name. */
    private static String key(Field field) {
        String path = field.getAnnotation(ConfigEntry.class).path();
        return path.isEmpty() ? field.getName() : path;
    }

    private static List<String> path(Field field) {
        // The -1 limit keeps empty segments: "pvp.enabled" gives [pvp, enabled] and "a..b" gives
        // [a, "", b].
        return Arrays.asList(key(field).split("\\.", -1));
    }
}
