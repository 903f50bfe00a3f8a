/*
 * Persists the UltiCloud outbox and the command dedupe ledger as one JSON document and restores
 * them at start. load reads the file under a byte cap and checks every field through the require
 * helpers into a Parsed value. It then hands the events and command entries to the outbox and the
 * dedupe set; a file that fails the checks is renamed with the unreadable suffix and both start
 * empty. flush and flushIfDirty snapshot both collections, rebuild the same JSON shape and write
 * it through OwnerOnlyAtomicFile. They then clear the dirty flags only if nothing changed
 * meanwhile. One static lock serializes load, the writes and deletion, and detachAndDelete turns
 * this instance's later loads and writes into no-ops for good.
 */
package com.galritro.ultitools.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.exceptions.DataAccessException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Persists the local UltiCloud state — the pending event outbox and the command
 * dedupe ledger — to a single JSON file in the state directory.
 *
 * <p>Writes go through an owner-only atomic file replace. A file that cannot be
 * read is moved aside with a warning and the state starts empty.
 */
final class CloudStateStore {

    /**
     * Resolved inside the state directory by defaultPath; it is also the prefix of this store's
     * temp files and of the moved-aside copy.
     */
    static final String FILE_NAME = "cloud-outbox.json";
    static final String UNREADABLE_SUFFIX = ".unreadable";
    /**
     * Written into every file; parse treats any other version as unreadable, so such a file is
     * moved aside instead of being misread.
     */
    static final int FORMAT_VERSION = 1;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes; readCapped rejects anything longer before parsing.
     */
    static final long MAX_FILE_BYTES = 8L * 1024 * 1024;

    /**
     * writeLocked names temp files as the file name, a dot, a fresh ULID and this suffix;
     * deleteTempLeftovers matches that shape.
     */
    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * Optional minus and 1 to 19 digits, so "1.0", "1e3" and "+5" fail; a 19-digit value such as
     * 9999999999999999999 still matches and is caught by Long.parseLong.
     */
    private static final Pattern INTEGER = Pattern.compile("-?[0-9]{1,19}");
    /**
     * HTML escaping is off, so characters such as < and = in payloads are written literally rather
     * than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    // Serializes every load, write and deletion across all stores.
    private static final Object WRITE_LOCK = new Object();

    private final Path file;
    private final CloudOutbox outbox;
    private final CommandDedupeSet dedupe;

    /**
     * Set only by detachAndDelete and never cleared; volatile so isDetached can read it without
     * taking WRITE_LOCK.
     */
    private volatile boolean detached;
    private volatile Runnable beforeMoveHook; // test seam: handed to the atomic write, runs before the temp file is moved
    // Test seam: redirects log output so tests do not depend on whether UltiTools is bootstrapped.
    private volatile Logger loggerOverride;

    CloudStateStore(Path file, CloudOutbox outbox, CommandDedupeSet dedupe) {
        // Made absolute so getParent is non-null even for a bare file name, which
        // deleteTempLeftovers and resolveSibling rely on.
        this.file = Objects.requireNonNull(file, "file").toAbsolutePath();
        this.outbox = Objects.requireNonNull(outbox, "outbox");
        this.dedupe = Objects.requireNonNull(dedupe, "dedupe");
    }

    static Path defaultPath() {
        return CredentialStore.stateDirectory().resolve(FILE_NAME);
    }

    /** Test seam: redirect log output away from the live plugin logger. */
    void setLoggerForTesting(Logger logger) {
        this.loggerOverride = logger;
    }

    /** Test seam: run before the temp file is moved into place. */
    void setBeforeMoveHookForTesting(Runnable hook) {
        this.beforeMoveHook = hook;
    }

    CloudOutbox outbox() {
        return outbox;
    }

    CommandDedupeSet dedupe() {
        return dedupe;
    }

    boolean isDetached() {
        return detached;
    }

    /**
     * Replaces the outbox and dedupe ledger with the persisted file's contents.
     * A first start (no file) and a server-identity mismatch both start empty;
     * a file that cannot be read is moved aside with a warning and also starts
     * empty. Leftover write temp files are deleted first.
     */
    void load(String expectedServerId) {
        Objects.requireNonNull(expectedServerId, "expectedServerId");
        synchronized (WRITE_LOCK) {
            // Checked under the lock, so a concurrent detachAndDelete either runs first and skips
            // this load, or waits until the load is done.
            if (detached) {
                return;
            }
            // Runs before the file is read, so temp files from a write cut short are removed on
            // every load that gets this far.
            deleteTempLeftovers();
            if (!Files.exists(file)) {
                // A first start goes through restore rather than clear; for the dedupe set, an
                // empty restore that drops nothing leaves the dirty flag false, so nothing is
                // written until real state appears.
                outbox.restore(new ArrayList<>(), 0L);
                dedupe.restore(new ArrayList<>());
                return;
            }
            Parsed parsed;
            try {
                // Oversized, unreadable and malformed files all surface here as an
                // UnreadableException whose message is the reason that gets logged.
                parsed = parse(readCapped());
            } catch (UnreadableException e) {
                moveAside(e.getMessage());
                // startEmpty uses clear, which marks the dedupe set dirty, so the next
                // flushIfDirty overwrites the rejected file.
                startEmpty();
                return;
            }
            // A well-formed file written under another serverId is discarded without being moved
            // aside, and startEmpty makes the next write replace it.
            if (!parsed.serverId.equals(expectedServerId)) {
                log(Level.INFO, "The UltiCloud state file " + file + " was written for a"
                    + " different server identity; its buffered events and command ids were"
                        + " discarded and it will be rewritten.");
                startEmpty();
                return;
            }
            if (parsed.droppedReceipts > 0) {
                // The ids are kept; only their receipts are gone.
                log(Level.WARNING, "The UltiCloud state file " + file + " held "
                    + parsed.droppedReceipts + " player-link receipt(s) that are not a JSON object of"
                    + " at most " + CommandDedupeSet.MAX_RECEIPT_BYTES + " bytes; they were dropped and their ids kept."
                    + " A redelivered link completion for such an id asks the module again.");
            }
            // The outbox gets the stored drop count along with the events.
            outbox.restore(parsed.events, parsed.dropped);
            dedupe.restore(parsed.seen);
        }
    }

    /**
     * Writes the file only when the outbox or the dedupe ledger changed since
     * the last write, and reports whether it wrote.
     */
    boolean flushIfDirty(String serverId) {
        Objects.requireNonNull(serverId, "serverId");
        synchronized (WRITE_LOCK) {
            // Returns false without touching the file when detached or when neither collection
            // reports a change since its last successful write.
            if (detached || (!outbox.isDirty() && !dedupe.isDirty())) {
                return false;
            }
            // Any DataAccessException from the write propagates to the caller, and the flags stay
            // dirty so a later call retries.
            writeLocked(serverId);
            return true;
        }
    }

    /** Writes the file unconditionally unless the store is detached. */
    void flush(String serverId) {
        Objects.requireNonNull(serverId, "serverId");
        synchronized (WRITE_LOCK) {
            if (detached) {
                return;
            }
            writeLocked(serverId);
        }
    }

    /**
     * Deletes the file and excludes it from every later write, so it is never
     * recreated.
     */
    boolean detachAndDelete() {
        synchronized (WRITE_LOCK) {
            // Set before the deletion attempt, so later writes stop even when deleting fails.
            detached = true;
            try {
                // false only when there was no file to delete.
                return Files.deleteIfExists(file);
            } catch (IOException e) {
                log(Level.WARNING, "Could not delete the UltiCloud state file " + file + ": "
                        + e + ". Delete it by hand; it is no longer used.");
                // A failed deletion still reports true; the store is detached either way and the
                // failure is logged.
                return true;
            }
        }
    }

    private void startEmpty() {
        // clear marks the dedupe set dirty, so the emptied state replaces the file on the next
        // flushIfDirty.
        outbox.clear();
        dedupe.clear();
    }

    /**
     * Deletes siblings named after the file, a dot, something non-empty, and
     * {@code .tmp} — the shape of this store's write temp files.
     */
    private void deleteTempLeftovers() {
        Path directory = file.getParent();
        if (directory == null || !Files.isDirectory(directory)) {
            return;
        }
        // With the default name the prefix is "cloud-outbox.json.".
        String prefix = file.getFileName().toString() + ".";
        List<Path> leftovers = new ArrayList<>();
        // Matches are collected first and deleted only after the directory stream is closed.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            for (Path entry : entries) {
                String name = entry.getFileName().toString();
                // The length test requires at least one character between prefix and suffix:
                // "cloud-outbox.json.tmp" has 21 characters, not more than 18 + 4 = 22, so it is
                // kept, while "cloud-outbox.json.X.tmp" has 23 and is deleted.
                if (name.startsWith(prefix) && name.endsWith(TEMP_SUFFIX)
                        && name.length() > prefix.length() + TEMP_SUFFIX.length()) {
                    leftovers.add(entry);
                }
            }
        } catch (IOException e) {
            // A listing failure is logged at FINE only and load carries on reading the file.
            log(Level.FINE, "Could not list " + directory + " for leftover temporary files: " + e);
            return;
        }
        for (Path leftover : leftovers) {
            try {
                Files.deleteIfExists(leftover);
            } catch (IOException e) {
                log(Level.FINE, "Could not delete the leftover temporary file " + leftover + ": " + e);
            }
        }
    }

    private void moveAside(String reason) {
        // With the default name this is "cloud-outbox.json.unreadable".
        Path aside = file.resolveSibling(file.getFileName().toString() + UNREADABLE_SUFFIX);
        try {
            // REPLACE_EXISTING overwrites an earlier moved-aside copy, so only the most recent
            // unreadable file is kept.
            Files.move(file, aside, StandardCopyOption.REPLACE_EXISTING);
            log(Level.WARNING, "The UltiCloud state file " + file + " could not be read ("
                    + reason + "). It was moved to " + aside + " and the event buffer starts"
                    + " empty; buffered player join/leave events in it are not resent.");
        } catch (IOException e) {
            // Leave it in place, start empty, and let the next successful write replace it.
            log(Level.WARNING, "The UltiCloud state file " + file + " could not be read ("
                    + reason + "), and moving it to " + aside + " failed: " + e
                    + ". It was left in place, the event buffer starts empty, and the next"
                    + " successful write replaces it.");
        }
    }

    /** Reads no more than {@link #MAX_FILE_BYTES}; parsing must never read an unbounded file. */
    private byte[] readCapped() throws UnreadableException {
        try {
            // Rejects an oversized file before opening it, without reading any of it.
            if (Files.size(file) > MAX_FILE_BYTES) {
                throw new UnreadableException("larger than " + MAX_FILE_BYTES + " bytes");
            }
            try (InputStream in = Files.newInputStream(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                // Reads in 8 KiB chunks so an oversized file is abandoned after at most one chunk
                // past the cap.
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // The size check above is advisory: the file can grow between it
                    // and this read.
                    if (total > MAX_FILE_BYTES) {
                        throw new UnreadableException("larger than " + MAX_FILE_BYTES + " bytes");
                    }
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            // Only the exception's class name goes into the reason.
            throw new UnreadableException("reading it failed: " + e.getClass().getSimpleName());
        }
    }

    private static Parsed parse(byte[] bytes) throws UnreadableException {
        JsonElement rootElement;
        try {
            // The bytes are decoded as UTF-8 before parsing; Gson's syntax errors are
            // JsonParseException subclasses and land in this catch.
            rootElement = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new UnreadableException("not a valid JSON document");
        }
        if (!rootElement.isJsonObject()) {
            throw new UnreadableException("not a JSON object");
        }
        JsonObject root = rootElement.getAsJsonObject();
        // Goes through requireLong, so a version of "1.0" or a string "1" is rejected as well as a
        // wrong number.
        if (requireLong(root.get("version"), "version") != FORMAT_VERSION) {
            throw new UnreadableException("unsupported format version");
        }
        String serverId = requireString(root.get("serverId"), "serverId");

        long dropped = requireLong(root.get("dropped"), "dropped");
        // The count is passed straight to the outbox, so a negative value makes the whole file
        // unreadable.
        if (dropped < 0) {
            throw new UnreadableException("a negative dropped count");
        }

        List<CloudOutbox.Entry> events = new ArrayList<>();
        Set<String> eventIds = new HashSet<>();
        // Any bad entry rejects the whole file, not just that entry; a repeated id does the same.
        for (JsonElement element : requireArray(root.get("events"), "events")) {
            JsonObject event = requireObject(element, "an event entry");
            String id = requireUlid(event.get("id"), "an event id");
            if (!eventIds.add(id)) {
                throw new UnreadableException("a repeated event id");
            }
            String type = requireString(event.get("type"), "an event type");
            long ts = requireLong(event.get("ts"), "an event time");
            JsonObject payload = requireObject(event.get("payload"), "an event payload");
            events.add(new CloudOutbox.Entry(id, type, ts, payload));
        }

        List<CommandDedupeSet.Seen> seen = new ArrayList<>();
        Set<String> commandIds = new HashSet<>();
        int droppedReceipts = 0;
        // Entries keep their file order, which restore uses as the oldest-first order of the
        // dedupe set.
        for (JsonElement element : requireArray(root.get("commandIds"), "commandIds")) {
            JsonObject command = requireObject(element, "a command id entry");
            String id = requireUlid(command.get("id"), "a command id");
            if (!commandIds.add(id)) {
                throw new UnreadableException("a repeated command id");
            }
            long seenAt = requireLong(command.get("seenAt"), "a command time");
            // A receipt this store could not have written is dropped, not the
            // entry: the id alone still suppresses redelivered duplicates.
            JsonObject receipt = null;
            JsonElement stored = command.get("receipt");
            // A missing receipt key means no receipt and is not counted as dropped.
            if (stored != null) {
                // Uses the same byte limit the dedupe set applies when a receipt is recorded.
                if (stored.isJsonObject() && CommandDedupeSet.fitsReceipt(stored.getAsJsonObject())) {
                    receipt = stored.getAsJsonObject();
                } else {
                    droppedReceipts++;
                }
            }
            seen.add(new CommandDedupeSet.Seen(id, seenAt, receipt));
        }
        return new Parsed(serverId, events, dropped, seen, droppedReceipts);
    }

    private static JsonArray requireArray(JsonElement element, String what)
            throws UnreadableException {
        if (element == null || !element.isJsonArray()) {
            throw new UnreadableException(what + " is missing or not an array");
        }
        return element.getAsJsonArray();
    }

    private static JsonObject requireObject(JsonElement element, String what)
            throws UnreadableException {
        if (element == null || !element.isJsonObject()) {
            throw new UnreadableException(what + " is missing or not an object");
        }
        return element.getAsJsonObject();
    }

    private static String requireString(JsonElement element, String what)
            throws UnreadableException {
        // Rejects null, non-primitives, numbers and booleans, and the empty string.
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isString()
                || element.getAsString().isEmpty()) {
            throw new UnreadableException(what + " is missing or not a non-empty string");
        }
        return element.getAsString();
    }

    private static String requireUlid(JsonElement element, String what)
            throws UnreadableException {
        String value = requireString(element, what);
        // The value must first be a non-empty string and then pass Ulid.isValid; a failure on
        // either makes the file unreadable.
        if (!Ulid.isValid(value)) {
            throw new UnreadableException(what + " is not a ULID");
        }
        return value;
    }

    /**
     * Reads an integer field off the raw token text, so fractions, exponents
     * and values outside the {@code long} range are rejected instead of being
     * coerced.
     */
    private static long requireLong(JsonElement element, String what) throws UnreadableException {
        // A quoted number such as "5" fails here because the primitive is a string, not a number.
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) {
            throw new UnreadableException(what + " is missing or not a number");
        }
        // The token text is checked as written, so 12 passes while 1.5 or 1e3 fails the pattern
        // instead of being rounded or expanded.
        String text = element.getAsString();
        if (!INTEGER.matcher(text).matches()) {
            throw new UnreadableException(what + " is not an integer");
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new UnreadableException(what + " is out of range");
        }
    }

    /**
     * Callers must hold WRITE_LOCK; load, flush and flushIfDirty all call it only inside that
     * block.
     */
    private void writeLocked(String serverId) {
        // The outbox snapshot carries its own modCount, read together with the entries.
        CloudOutbox.Snapshot events = outbox.snapshot();
        List<CommandDedupeSet.Seen> seen;
        long dedupeMod;
        // CommandDedupeSet's methods synchronize on the instance, so holding its monitor keeps any
        // change from landing between the snapshot and the modCount read.
        synchronized (dedupe) {
            seen = dedupe.snapshot();
            dedupeMod = dedupe.modCount();
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", FORMAT_VERSION);
        root.addProperty("serverId", serverId);

        JsonArray eventArray = new JsonArray();
        for (CloudOutbox.Entry entry : events.entries()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", entry.id());
            o.addProperty("type", entry.type());
            o.addProperty("ts", entry.ts());
            o.add("payload", entry.payload());
            eventArray.add(o);
        }
        root.add("events", eventArray);
        root.addProperty("dropped", events.dropped());

        JsonArray seenArray = new JsonArray();
        for (CommandDedupeSet.Seen s : seen) {
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id());
            o.addProperty("seenAt", s.seenAt());
            // The receipt key is written only when present, which parse reads back as no receipt.
            if (s.receipt() != null) {
                o.add("receipt", s.receipt());
            }
            seenArray.add(o);
        }
        root.add("commandIds", seenArray);

        // A fresh ULID per write gives each attempt its own temp name, and it matches the shape
        // deleteTempLeftovers removes.
        String tempName = file.getFileName().toString() + "." + Ulid.next() + TEMP_SUFFIX;
        try {
            OwnerOnlyAtomicFile.write(file, tempName, writer -> GSON.toJson(root, writer), beforeMoveHook);
        } catch (IOException e) {
            // The dirty flags are not cleared on failure, so flushIfDirty keeps trying on later
            // calls.
            throw new DataAccessException("Failed to write the UltiCloud state file " + file, e);
        }
        // If the snapshot saw modCount 7 and a firstSeen call raised it to 8 during the write, the
        // flag stays set and the next flushIfDirty writes again.
        outbox.clearDirtyIfUnchanged(events.modCount());
        dedupe.clearDirtyIfUnchanged(dedupeMod);
    }

    private void log(Level level, String message) {
        // The override wins when set; otherwise messages go to the plugin logger, or nowhere when
        // there is no instance.
        Logger override = loggerOverride;
        if (override != null) {
            override.log(level, message);
            return;
        }
        try {
            UltiTools instance = UltiTools.getInstance();
            if (instance != null) {
                instance.getLogger().log(level, message);
            }
        } catch (RuntimeException ignored) {
            // Persistence stays best-effort when there is nowhere to log to.
        }
    }

    /**
     * Holds a fully checked file before anything is applied, so the outbox and dedupe set are
     * changed only after the whole document passed.
     */
    private static final class Parsed {
        final String serverId;
        final List<CloudOutbox.Entry> events;
        final long dropped;
        final List<CommandDedupeSet.Seen> seen;
        final int droppedReceipts;

        Parsed(String serverId, List<CloudOutbox.Entry> events, long dropped,
                List<CommandDedupeSet.Seen> seen, int droppedReceipts) {
            this.serverId = serverId;
            this.events = events;
            this.dropped = dropped;
            this.seen = seen;
            this.droppedReceipts = droppedReceipts;
        }
    }

    private static final class UnreadableException extends Exception {
        private static final long serialVersionUID = 1L;

        UnreadableException(String reason) {
            // Suppression and stack traces are disabled; the exception only carries a reason
            // string from parse to load.
            super(reason, null, false, false);
        }
    }
}
