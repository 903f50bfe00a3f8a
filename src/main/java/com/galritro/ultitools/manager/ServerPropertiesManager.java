package com.galritro.ultitools.manager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads and writes the server's {@code server.properties} for the panel, against the SHA-256
 * version of its bytes.
 *
 * <p>An update rewrites only the lines of the changed keys and keeps every other line and
 * comment as it was; a key the file does not have yet is added at its end.
 */
public final class ServerPropertiesManager {

    /**
     * The keys the panel may change. {@code online-mode} is shown but not changed from the panel,
     * since it switches off the players' account checks.
     */
    private static final List<String> WRITABLE = Collections.unmodifiableList(Arrays.asList(
            "motd", "max-players", "difficulty", "gamemode", "spawn-protection", "view-distance",
            "simulation-distance", "pvp", "allow-flight", "spawn-monsters", "allow-nether",
            "enable-command-block", "white-list"));

    private final Path file;

    /** @param serverRoot the folder holding {@code server.properties} */
    public ServerPropertiesManager(final File serverRoot) {
        // Resolved once; every read and update works on this one path.
        this.file = new File(serverRoot, "server.properties").toPath();
    }

    /** The keys the panel may change; {@link PropertiesSnapshot#getWritable()} is this list. */
    public static List<String> writableKeys() {
        return WRITABLE;
    }

    /** The file's raw values and version, when it is a regular file of at most {@code maxBytes}. */
    public synchronized PropertiesSnapshot readVersioned(final int maxBytes) {
        if (!Files.exists(file)) {
            return new PropertiesSnapshot(PropertiesSnapshot.Outcome.NOT_FOUND, null, null);
        }
        if (!Files.isRegularFile(file)) {
            return new PropertiesSnapshot(PropertiesSnapshot.Outcome.FILE_NOT_EDITABLE, null, null);
        }
        try {
            // A null here is reported as FILE_NOT_EDITABLE, the outcome documented for a file over
            // the byte limit.
            byte[] bytes = FileOperationManager.readCapped(file, maxBytes);
            if (bytes == null) {
                return new PropertiesSnapshot(PropertiesSnapshot.Outcome.FILE_NOT_EDITABLE, null, null);
            }
            Properties parsed = new Properties();
            // The server reads the file as ISO-8859-1 with \\u escapes, and so does this.
            parsed.load(new ByteArrayInputStream(bytes));
            // Sorted by key, so the panel gets a stable order whatever order the file or
            // Properties holds them in.
            Map<String, String> values = new TreeMap<>();
            for (String key : parsed.stringPropertyNames()) {
                values.put(key, parsed.getProperty(key));
            }
            // The version is hashed from the same bytes that were parsed, so an update based on it
            // fails if the file changed after this read.
            return new PropertiesSnapshot(PropertiesSnapshot.Outcome.OK, values,
                    FileOperationManager.version(bytes));
        } catch (IOException | IllegalArgumentException unreadable) {
            // IllegalArgumentException is a malformed \\uXXXX escape.
            return new PropertiesSnapshot(PropertiesSnapshot.Outcome.READ_FAILED, null, null);
        }
    }

    /**
     * Writes the values when the file is still at {@code baseVersion}. The values are already
     * normalised text, written in arrival order.
     */
    public synchronized PropertiesUpdateResult updateWithBaseVersion(final String baseVersion,
                                                                     final Map<String, String> values) {
        if (!Files.exists(file)) {
            return new PropertiesUpdateResult(PropertiesUpdateResult.Outcome.NOT_FOUND, null, null, null);
        }
        byte[] bytes;
        try {
            // The version check and the rewrite both use these bytes, so nothing read later can
            // slip between them.
            bytes = Files.readAllBytes(file);
        } catch (IOException unreadable) {
            return new PropertiesUpdateResult(PropertiesUpdateResult.Outcome.REFUSED,
                    "server.properties could not be read.", null, null);
        }
        // A null or stale base version never matches, and nothing is written.
        if (!FileOperationManager.version(bytes).equals(baseVersion)) {
            return new PropertiesUpdateResult(PropertiesUpdateResult.Outcome.FILE_CHANGED, null, null, null);
        }
        // ISO-8859-1 maps each byte to one char and back, so lines left alone are written back
        // byte for byte.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // One separator is used for the whole file. For example, "a=1\r\nb=2\n" is written back as
        // "a=1\r\nb=2\r\n".
        String separator = text.contains("\r\n") ? "\r\n" : "\n";
        // The limit of -1 keeps a trailing empty element, so a final line break survives. "\r\n"
        // comes first so a CRLF counts as one break, not two.
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\r\n|\r|\n", -1)));
        // Insertion order is kept, so keys the file lacks are appended in arrival order.
        Set<String> missing = new LinkedHashSet<>(values.keySet());
        // Every line with a changed key is rewritten, so a key that appears twice gets the new
        // value in both places.
        for (int i = 0; i < lines.size(); i++) {
            String key = keyOf(lines.get(i));
            if (key != null && values.containsKey(key)) {
                // The line is rebuilt with "=" whatever separator and spacing it had before.
                lines.set(i, key + "=" + escaped(values.get(key)));
                missing.remove(key);
            }
        }
        // A file ending in a line break splits into a last empty element; new keys go before it.
        int end = lines.get(lines.size() - 1).isEmpty() ? lines.size() - 1 : lines.size();
        for (String key : missing) {
            // Incrementing end keeps each appended key after the one before it.
            lines.add(end++, key + "=" + escaped(values.get(key)));
        }
        byte[] updated = String.join(separator, lines).getBytes(StandardCharsets.ISO_8859_1);
        // Every key is reported as written; no key is refused one by one.
        List<PropertyKeyResult> keys = new ArrayList<>();
        for (String key : values.keySet()) {
            keys.add(new PropertyKeyResult(key, true, null));
        }
        // An empty update writes nothing but still ends APPLIED.
        if (!values.isEmpty()) {
            try {
                FileOperationManager.writeAtomically(file, updated);
            } catch (IOException refused) {
                return new PropertiesUpdateResult(PropertiesUpdateResult.Outcome.REFUSED,
                        "The server cannot write server.properties.", null, null);
            }
        }
        // This is the version of the bytes just written, which the next update must pass as its
        // base.
        return new PropertiesUpdateResult(PropertiesUpdateResult.Outcome.APPLIED, null, keys,
                FileOperationManager.version(updated));
    }

    /** The key of a property line, or {@code null} for a blank or comment line. */
    private static String keyOf(final String line) {
        // Only space, tab and form feed are leading whitespace here, the same set Properties
        // skips.
        String trimmed = line.replaceFirst("^[ \\t\\f]+", "");
        if (trimmed.isEmpty() || trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
            return null;
        }
        int end = 0;
        // The key ends at the first '=', ':' or whitespace. For example, "  max-players = 20"
        // gives "max-players".
        while (end < trimmed.length() && "=: \t\f".indexOf(trimmed.charAt(end)) < 0) {
            end++;
        }
        return trimmed.substring(0, end);
    }

    /** A value in the file's escaped form: anything outside printable ASCII as a \\u escape. */
    private static String escaped(final String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Doubled so the reader does not take it as the start of an escape.
            if (c == '\\') {
                out.append("\\\\");
            } else if (c == ' ' && i == 0) {
                // A leading space would otherwise be read as part of the separator.
                out.append("\\ ");
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04X", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** What a read found. */
    public static final class PropertiesSnapshot {

        /** How a read ended. */
        public enum Outcome {
            OK,
            NOT_FOUND,
            /** Not a regular file, or larger than the byte limit. */
            FILE_NOT_EDITABLE,
            /** The file could not be read or parsed. */
            READ_FAILED
        }

        private final Outcome outcome;
        private final Map<String, String> values;
        private final String version;

        private PropertiesSnapshot(final Outcome outcome, final Map<String, String> values,
                                   final String version) {
            this.outcome = outcome;
            // A missing map becomes an empty one, so getValues never returns null. Callers cannot
            // modify the map.
            this.values = values == null ? Collections.emptyMap() : Collections.unmodifiableMap(values);
            this.version = version;
        }

        public Outcome getOutcome() {
            return outcome;
        }

        /** Every key of the file with its raw (unescaped) text. */
        public Map<String, String> getValues() {
            return values;
        }

        public List<String> getWritable() {
            // Every snapshot returns the same unmodifiable list.
            return WRITABLE;
        }

        /** The SHA-256 hex of the file's bytes. */
        public String getVersion() {
            return version;
        }
    }

    /** What an update did. */
    public static final class PropertiesUpdateResult {

        /** How an update ended. */
        public enum Outcome {
            /** Every key was written. */
            APPLIED,
            /** The file is no longer at the base version; nothing was written. */
            FILE_CHANGED,
            NOT_FOUND,
            /** Nothing was written, for the reason given. */
            REFUSED
        }

        private final Outcome outcome;
        private final String reason;
        private final List<PropertyKeyResult> keys;
        private final String version;

        private PropertiesUpdateResult(final Outcome outcome, final String reason,
                                       final List<PropertyKeyResult> keys, final String version) {
            this.outcome = outcome;
            this.reason = reason;
            // A missing list becomes an empty one, so getKeys never returns null.
            this.keys = keys == null ? Collections.emptyList() : Collections.unmodifiableList(keys);
            this.version = version;
        }

        public Outcome getOutcome() {
            return outcome;
        }

        public String getReason() {
            return reason;
        }

        /** One entry per changed key, in arrival order. */
        public List<PropertyKeyResult> getKeys() {
            return keys;
        }

        /** The file's version after the write. */
        public String getVersion() {
            return version;
        }
    }

    /** How one key of an update fared. */
    public static final class PropertyKeyResult {
        private final String key;
        private final boolean ok;
        private final String message;

        private PropertyKeyResult(final String key, final boolean ok, final String message) {
            this.key = key;
            this.ok = ok;
            this.message = message;
        }

        public String getKey() {
            return key;
        }

        public boolean isOk() {
            return ok;
        }

        /** Why the key was not written, or {@code null}. */
        public String getMessage() {
            return message;
        }
    }
}
