package com.galritro.ultitools.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.exceptions.DataAccessException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The {@code credentials.json} document in UltiTools' data folder. It is read whole and changed
 * only through {@link #update}, one locked read-modify-write, so a caller's compare-and-set inside
 * the update sees the document it replaces. Writes are owner-only and atomic.
 */
final class CredentialStore {

    /**
     * Resolved against stateDirectory() on every read and update, so it follows the data folder of
     * the running plugin.
     */
    static final String FILE_NAME = "credentials.json";

    /**
     * This is the temp name handed to OwnerOnlyAtomicFile.write, kept beside the document in the
     * same folder.
     */
    private static final String TEMP_NAME = FILE_NAME + ".tmp";
    /**
     * The values come back as String, Long, Double, Boolean, List, Map or null, never as the
     * caller's own types.
     */
    private static final Type DOCUMENT = new TypeToken<Map<String, Object>>() { }.getType();
    // Whole numbers come back as Long, so a userId or linkedAt reads back as it was written.
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls()
            .setPrettyPrinting().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    // Serializes every read and update of the document.
    private static final Object LOCK = new Object();

    private CredentialStore() {
    }

    /**
     * UltiTools' data folder, which holds credentials.json and the UltiCloud state file.
     *
     * @throws IllegalStateException when UltiTools is not running
     */
    static Path stateDirectory() {
        UltiTools plugin = UltiTools.getInstance();
        if (plugin == null) {
            throw new IllegalStateException("UltiTools is not running, so it has no data folder.");
        }
        return plugin.getDataFolder().toPath();
    }

    /** The document as it is on disk: empty when there is no file, not parsed when it cannot be read. */
    static ReadResult read() {
        // Only IOException and JsonParseException are caught, so the IllegalStateException of
        // stateDirectory() reaches the caller.
        synchronized (LOCK) {
            try {
                // A missing file counts as parsed with an empty map. That way a missing file is
                // told apart from an unreadable one, which is not parsed.
                return new ReadResult(true, load(stateDirectory().resolve(FILE_NAME)));
            } catch (IOException | JsonParseException e) {
                // The empty map is immutable, so callers must not change it in place.
                return new ReadResult(false, Collections.emptyMap());
            }
        }
    }

    /**
     * Reads the document, applies {@code change} and writes what it returns, all under one lock.
     * A document that cannot be read is left as it is rather than replaced.
     *
     * @throws DataAccessException the file could not be read, or the disk refused the write
     */
    static void update(UnaryOperator<Map<String, Object>> change) {
        synchronized (LOCK) {
            Path file = stateDirectory().resolve(FILE_NAME);
            Map<String, Object> document;
            try {
                document = load(file);
            } catch (IOException | JsonParseException e) {
                throw new DataAccessException("Could not read " + file + "; it was left unchanged", e);
            }
            // change gets a mutable map and may return that map or a new one. Whatever it returns
            // is written as it is, still under LOCK.
            Map<String, Object> updated = change.apply(document);
            try {
                OwnerOnlyAtomicFile.write(file, TEMP_NAME, writer -> GSON.toJson(updated, DOCUMENT, writer));
            } catch (IOException e) {
                throw new DataAccessException("Failed to write " + file, e);
            }
        }
    }

    private static Map<String, Object> load(Path file) throws IOException {
        // A missing file yields a new mutable map, so the first update can add keys to it.
        if (!Files.exists(file)) {
            return new LinkedHashMap<>();
        }
        Map<String, Object> document = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), DOCUMENT);
        // An empty file parses to null; it holds no document.
        if (document == null) {
            throw new JsonParseException("credentials.json is empty");
        }
        return document;
    }

    /** One read of the document. */
    static final class ReadResult {
        private final boolean parsed;
        private final Map<String, Object> data;

        private ReadResult(boolean parsed, Map<String, Object> data) {
            this.parsed = parsed;
            this.data = data;
        }

        /** False when the file exists but could not be read or parsed. */
        boolean isParsed() {
            return parsed;
        }

        /** The entries by key; empty when there is no file or it was not parsed. */
        Map<String, Object> data() {
            return data;
        }
    }
}
