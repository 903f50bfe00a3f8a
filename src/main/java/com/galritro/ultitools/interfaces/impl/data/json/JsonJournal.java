package com.galritro.ultitools.interfaces.impl.data.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The journal of one JSON identity: each commit is one durable record, written before any table
 * changes; a checkpoint writes the entity files and then drops the records it covers.
 *
 * <p>A record is the file {@code <sequence>.record} in the journal directory, holding its sequence,
 * its kind and its entries. An entry names the table (relative to the identity root), the entity id
 * and the entity's JSON document, or no document for a delete.
 */
final class JsonJournal {

    private static final String RECORD_SUFFIX = ".record";
    private static final String TEMP_SUFFIX = ".tmp";
    /** An entity file is written under this name first; it does not end in .json, so no table loads it. */
    private static final String ENTITY_TEMP = ".ultitools-write" + TEMP_SUFFIX;

    private final Path root;
    private final Path directory;
    /**
     * The last sequence handed out; recovery raises it above every record it finds.
     */
    private final AtomicLong sequences = new AtomicLong();

    JsonJournal(Path root, Path directory) {
        this.root = root;
        this.directory = directory;
    }

    Path identityRoot() {
        return root;
    }

    Path directory() {
        return directory;
    }

    long nextSequence() {
        // A new journal starts at 1; after recovery finds records 4 and 7, the next is 8.
        return sequences.incrementAndGet();
    }

    /**
     * Writes one record and forces it to disk before returning. Commits write in parallel, so each
     * record has its own temp file.
     */
    void writeRecord(long sequence, Kind kind, List<Entry> entries) throws IOException {
        JsonObject record = new JsonObject();
        record.addProperty("sequence", sequence);
        record.addProperty("kind", kind.name());
        JsonArray array = new JsonArray();
        for (Entry entry : entries) {
            JsonObject each = new JsonObject();
            each.addProperty("table", entry.table);
            each.addProperty("id", entry.id);
            // A delete is written as a null document.
            each.addProperty("document", entry.document);
            array.add(each);
        }
        record.add("entries", array);
        // The journal directory may not exist before the first commit.
        Files.createDirectories(directory);
        // Record 12 is written as "12.tmp" and renamed to "12.record", so parallel commits never
        // share a temp.
        writeDurably(recordFile(sequence), sequence + TEMP_SUFFIX, record.toString());
    }

    /**
     * Writes {@code entries} to their entity files, then drops every record below {@code sequence}.
     * Running it again with the same entries writes the same files.
     */
    void checkpoint(long sequence, List<Entry> entries) throws IOException {
        for (Entry entry : entries) {
            // All files are written before any record is dropped; a crash between the two leaves
            // records that recovery replays over the same files.
            apply(entry);
        }
        // Ascending, so records are dropped oldest first, which recover() relies on.
        for (long each : recordSequences()) {
            // Records above the sequence were written while the files were, and are kept.
            if (each >= sequence) {
                break;
            }
            // With sequence 10 and records 8, 9, 10 and 11, only 8 and 9 are dropped.
            drop(each);
        }
    }

    /**
     * Replays every surviving record, in sequence order, into the entity files, then drops them.
     * Records are always dropped oldest first, so the survivors of any crash are the newest ones, and
     * replaying them over the files gives the committed state again; a failed or repeated recovery
     * replays them once more.
     */
    void recover() throws IOException {
        // No directory means no commit has been journaled yet, so there is nothing to replay.
        if (!Files.isDirectory(directory)) {
            return;
        }
        // A temp left by a crash is a record that was never complete, so its commit never applied.
        try (DirectoryStream<Path> temps = Files.newDirectoryStream(directory, "*" + TEMP_SUFFIX)) {
            for (Path temp : temps) {
                // Only the journal's own temps; a leftover entity temp in a table directory is
                // truncated and reused by the next write there.
                Files.deleteIfExists(temp);
            }
        }
        // Listed once, so every record replayed here is also one that gets dropped.
        List<Long> surviving = recordSequences();
        for (long sequence : surviving) {
            // Oldest first, so a later record's document for the same id is the one that ends up
            // in the file.
            for (Entry entry : readRecord(sequence)) {
                apply(entry);
            }
            // A sequence handed out after recovery is then never the name of a record file that
            // still exists.
            sequences.accumulateAndGet(sequence, Math::max);
        }
        // Drops start only after every record has been applied; a failure before then leaves them
        // all for the next recovery.
        for (long sequence : surviving) {
            drop(sequence);
        }
    }

    private List<Entry> readRecord(long sequence) throws IOException {
        Path file = recordFile(sequence);
        try {
            JsonObject record = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // COMMIT is the only kind; an unknown one is refused rather than replayed.
            Kind.valueOf(record.get("kind").getAsString());
            List<Entry> entries = new ArrayList<>();
            for (JsonElement element : record.getAsJsonArray("entries")) {
                JsonObject each = element.getAsJsonObject();
                JsonElement document = each.get("document");
                entries.add(new Entry(each.get("table").getAsString(), each.get("id").getAsString(),
                        document == null || document.isJsonNull() ? null : document.getAsString()));
            }
            return entries;
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            throw new IOException("The journal record " + file + " cannot be read: " + e.getMessage(), e);
        }
    }

    /** Writes or deletes one entity file. */
    private void apply(Entry entry) throws IOException {
        // Normalized the same way the operator resolves its directory, so both name the same path.
        Path table = root.resolve(entry.table).normalize();
        Path file = JsonFileNames.entityFile(table, entry.id);
        if (entry.document == null) {
            // The directory is forced only when a file really went; deleting a file that is
            // already gone does nothing, so replaying a delete is harmless.
            if (Files.deleteIfExists(file)) {
                forceDirectory(table);
            }
        } else {
            // The first entity of a table may be written before its directory exists.
            Files.createDirectories(table);
            writeDurably(file, ENTITY_TEMP, entry.document);
        }
    }

    /** Deletes one record, durably, before the next is deleted. */
    private void drop(long sequence) throws IOException {
        // deleteIfExists, so dropping a record that is already gone after a crash does not fail.
        Files.deleteIfExists(recordFile(sequence));
        // Each delete reaches disk before the next, keeping the oldest-first order a crash may
        // expose.
        forceDirectory(directory);
    }

    private Path recordFile(long sequence) {
        return directory.resolve(sequence + RECORD_SUFFIX);
    }

    /** The sequences of the records in the journal directory, ascending. */
    private List<Long> recordSequences() throws IOException {
        List<Long> found = new ArrayList<>();
        if (!Files.isDirectory(directory)) {
            return found;
        }
        try (DirectoryStream<Path> records = Files.newDirectoryStream(directory, "*" + RECORD_SUFFIX)) {
            for (Path record : records) {
                String name = record.getFileName().toString();
                try {
                    // "12.record" gives 12; a name such as "abc.record" is not parsed and is
                    // skipped.
                    found.add(Long.parseLong(name.substring(0, name.length() - RECORD_SUFFIX.length())));
                } catch (NumberFormatException notARecord) {
                    // Not a name this journal writes; left alone.
                }
            }
        }
        // Directory order is unspecified; sorting as numbers puts 10 after 9, where text order
        // would not.
        Collections.sort(found);
        return found;
    }

    /** Temp file, fsync, atomic rename, fsync of the directory: the target is either old or new. */
    private static void writeDurably(Path target, String tempName, String content) throws IOException {
        Path temp = target.resolveSibling(tempName);
        // TRUNCATE_EXISTING, so a longer leftover temp cannot leave stale bytes after the new
        // content.
        try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer bytes = ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8));
            // A channel write may take fewer bytes than remain, hence the loop.
            while (bytes.hasRemaining()) {
                channel.write(bytes);
            }
            // The content is on disk before the rename makes it visible under the target name.
            channel.force(true);
        }
        // With ATOMIC_MOVE a reader sees the whole old file or the whole new one; a file system
        // that cannot rename atomically throws instead.
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // Forcing the parent makes the rename itself survive a crash.
        forceDirectory(target.getParent());
    }

    private static void forceDirectory(Path directory) {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException | UnsupportedOperationException e) {
            // Not every file system can force a directory; the rename or delete itself has happened.
        }
    }

    /** The kinds of record. A checkpoint keeps no record: it writes the files, then drops records. */
    enum Kind {
        /**
         * readRecord refuses any other name, so a record of a new kind is never replayed as a
         * commit.
         */
        COMMIT
    }

    /** One entity change: the table relative to the identity root, the id, and the document or null for a delete. */
    static final class Entry {
        final String table;
        final String id;
        final String document;

        Entry(String table, String id, String document) {
            this.table = table;
            this.id = id;
            this.document = document;
        }
    }
}
