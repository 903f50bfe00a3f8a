package com.galritro.ultitools.interfaces.impl.data.json;

import com.galritro.ultitools.abstracts.data.BaseDataEntity;
import com.galritro.ultitools.exceptions.DataAccessException;
import com.galritro.ultitools.exceptions.ErrorCode;
import com.galritro.ultitools.interfaces.impl.data.RowCountingDelete;
import com.galritro.ultitools.manager.JsonTransactionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.jetbrains.annotations.ApiStatus;

/**
 * One JSON table: a directory holding one {@code <id>.json} file per entity, read into memory when
 * the table opens. Reads and writes join the calling thread's transaction; outside one, each write
 * is a transaction of its own, committed before the call returns.
 *
 * @param <T> the entity type
 */
public final class SimpleJsonDataOperator<T extends BaseDataEntity<String>> implements RowCountingDelete {

    /**
     * Shared by all tables; with HTML escaping off, characters such as '<' are written into the
     * files as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final JsonTransactionManager manager;
    private final JsonIdentity identity;
    private final Path directory;
    private final String tableName;
    private final Class<T> type;
    private final JsonLockTable lockTable;
    /** The committed documents by id; a commit changes them under the manager's visibility lock. */
    private final Map<String, String> rows = new ConcurrentHashMap<>();
    /** The committed changes not yet written to their files, by id. */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    private SimpleJsonDataOperator(JsonTransactionManager manager, JsonIdentity identity, Path directory,
                                   String tableName, Class<T> type, JsonLockTable lockTable) {
        this.manager = manager;
        this.identity = identity;
        this.directory = directory;
        this.tableName = tableName;
        this.type = type;
        this.lockTable = lockTable;
    }

    /**
     * The table of {@code type} kept in the directory {@code table} (for instance
     * {@code "<module>/<table>"}) under the store root of {@code manager}. A table is opened once per
     * store; opening it again returns the same operator.
     *
     * @throws IllegalArgumentException if the table is already open for another entity type
     */
    public static <T extends BaseDataEntity<String>> SimpleJsonDataOperator<T> open(
            JsonTransactionManager manager, String table, Class<T> type) {
        JsonIdentity identity = manager.journalIdentity();
        // The table path is resolved under the identity root and normalized, so "mod/./users" and
        // "mod/users" name the same directory.
        Path directory = identity.journal().identityRoot().resolve(table).normalize();
        String name = identity.tableName(directory.toString());
        // Held across the lookup, load and register, so two threads opening the same table get one
        // operator.
        synchronized (identity) {
            // The journal is replayed before any table directory is read.
            identity.recoverOnce();
            List<SimpleJsonDataOperator<?>> open = identity.operators();
            for (SimpleJsonDataOperator<?> each : open) {
                if (each.tableName.equals(name)) {
                    // Compared by identity: a subclass of the open type is refused too.
                    if (each.type != type) {
                        throw new IllegalArgumentException("JSON table '" + name + "' is open for "
                                + each.type.getName() + ", not " + type.getName() + ".");
                    }
                    @SuppressWarnings("unchecked")
                    SimpleJsonDataOperator<T> same = (SimpleJsonDataOperator<T>) each;
                    return same;
                }
            }
            // One lock table for all the store's tables, so a deadlock across them is seen.
            JsonLockTable locks = open.isEmpty() ? new JsonLockTable() : open.get(0).lockTable;
            SimpleJsonDataOperator<T> operator =
                    new SimpleJsonDataOperator<>(manager, identity, directory, name, type, locks);
            // Loaded before it is registered; a failed load throws, nothing is registered, and a
            // later open tries again.
            operator.load();
            identity.register(operator);
            return operator;
        }
    }

    /** The identity of the JSON store under {@code root}, for its transaction manager. */
    @ApiStatus.Internal
    public static JsonIdentity storeIdentity(Path root) {
        // The key is the absolute normalized root, so "data" and "./data" give the same string.
        return JsonIdentity.atRoot(root.toAbsolutePath().normalize().toString(), root);
    }

    /**
     * Writes every committed change of the store's tables to their entity files, replaying the
     * journal first if no table has opened yet.
     */
    @ApiStatus.Internal
    public static void checkpoint(JsonIdentity identity) {
        // Replaying first means the captured changes are written over files that already hold
        // everything the journal committed.
        identity.recoverOnce();
        identity.checkpoint();
    }

    private void load() {
        // A missing directory is an empty table; the first write creates it.
        if (!Files.isDirectory(directory)) {
            return;
        }
        // Only "*.json" is read, so the entity temp left in this directory is never loaded.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*" + JsonFileNames.EXTENSION)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                // The id is the file name without its extension: "abc.json" gives "abc". Documents
                // stay as text and are parsed on every read.
                rows.put(name.substring(0, name.length() - JsonFileNames.EXTENSION.length()),
                        Files.readString(file, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new DataAccessException(ErrorCode.DATA_PERSISTENCE_FAILED,
                    "Could not read JSON table '" + tableName + "' from " + directory + ".", e);
        }
    }

    /** The entity filed under {@code id} as the calling thread's transaction sees it, or {@code null}. */
    public T getById(String id) {
        JsonTransaction tx = manager.currentTransaction();
        if (tx != null) {
            tx.beforeRead(this);
            JsonTransaction.Overlay<T> overlay = tx.overlay(this);
            // contains tells a staged delete, whose value is null, apart from an id this
            // transaction never touched.
            if (overlay != null && overlay.contains(id)) {
                return overlay.get(id).value;
            }
        }
        // Read under the visibility lock, so the read never lands in the middle of a commit
        // changing the rows.
        return entity(id, manager.readUnderVisibilityLock(() -> rows.get(id)));
    }

    /** Every entity of the table, as the calling thread's transaction sees it. */
    public List<T> getAll() {
        JsonTransaction tx = manager.currentTransaction();
        if (tx != null) {
            tx.beforeRead(this);
        }
        // Copied under the lock, so a commit's changes to this table are all seen or none are.
        Map<String, String> documents = manager.readUnderVisibilityLock(() -> new HashMap<>(rows));
        Map<String, T> visible = new HashMap<>();
        documents.forEach((id, document) -> visible.put(id, entity(id, document)));
        // The overlay is consulted only when this table has staged writes.
        if (tx != null && tx.hasStagedWrites(this)) {
            tx.overlay(this).forEach((id, value) -> {
                // A null staged value is a delete.
                if (value == null) {
                    visible.remove(id);
                } else {
                    visible.put((String) id, value);
                }
            });
        }
        // The order is unspecified.
        return new ArrayList<>(visible.values());
    }

    /** Stores {@code entity} under its id, replacing any there; an entity without an id gets a random one. */
    public void insert(T entity) {
        // The id is set on the caller's entity before the write and stays set even if the write
        // fails.
        if (entity.getId() == null) {
            entity.setId(UUID.randomUUID().toString());
        }
        write(tx -> {
            tx.overlayForWrite(this).put(entity.getId(), entity);
            return null;
        });
    }

    /** Replaces the entity filed under {@code entity}'s id; {@code false}, changing nothing, if there is none. */
    public boolean update(T entity) {
        return write(tx -> {
            // A staged change counts before the committed rows, so an entity deleted in this
            // transaction is not updated.
            boolean exists = visible(tx, entity.getId());
            if (exists) {
                tx.overlayForWrite(this).put(entity.getId(), entity);
            }
            return exists;
        });
    }

    /** Deletes the entity filed under {@code id}, if there is one. */
    public void deleteById(String id) {
        deleteByIdCounted(id);
    }

    @Override
    public int deleteByIdCounted(Object entityId) {
        // Any id type is accepted through its toString; a null id throws.
        String id = entityId.toString();
        return write(tx -> {
            // Absent, so nothing is staged and nothing for this id reaches the journal.
            if (!visible(tx, id)) {
                return 0;
            }
            tx.overlayForWrite(this).delete(id);
            return 1;
        });
    }

    /**
     * Runs {@code work} in the calling thread's transaction, joining it, or in one of its own that
     * commits before this returns. A failure rolls the write's part back, which marks a joined
     * transaction rollback-only.
     */
    private <R> R write(Function<JsonTransaction, R> work) {
        manager.begin();
        R result;
        try {
            JsonTransaction tx = manager.currentTransaction();
            // Runs before the work, since visible() expects the table's lock to be held.
            tx.beforeWrite(this);
            result = work.apply(tx);
        } catch (RuntimeException e) {
            manager.rollback();
            throw e;
        }
        manager.commit();
        return result;
    }

    /** Whether {@code id} holds an entity in {@code tx}'s view; the caller holds the table's lock. */
    private boolean visible(JsonTransaction tx, String id) {
        JsonTransaction.Overlay<T> overlay = tx.overlay(this);
        if (overlay != null && overlay.contains(id)) {
            // A staged null means deleted in this transaction.
            return overlay.get(id).value != null;
        }
        return rows.containsKey(id);
    }

    private T entity(String id, String document) {
        if (document == null) {
            return null;
        }
        T entity = GSON.fromJson(document, type);
        // The file name is the id, whatever the document says.
        entity.setId(id);
        return entity;
    }

    String tableName() {
        return tableName;
    }

    JsonLockTable lockTable() {
        return lockTable;
    }

    void captureDirty(List<JsonIdentity.Captured> into) {
        // Each change is captured with its generation, which clearDirty checks later.
        pending.forEach((id, slot) -> into.add(new JsonIdentity.Captured(this, id, slot.generation, slot.document)));
    }

    /**
     * For example, captured at generation 5 and changed again as 8 before the clear, the slot
     * stays pending.
     */
    void clearDirty(Object key, long generation) {
        // A slot changed again after the capture has a newer generation and stays pending.
        pending.computeIfPresent((String) key, (id, slot) -> slot.generation == generation ? null : slot);
    }

    JsonJournal.Entry checkpointEntry(Object key, Object value) {
        return entry((String) key, (String) value);
    }

    void journalEntries(JsonTransaction.Overlay<?> overlay, List<JsonJournal.Entry> out) {
        // Each staged value is serialized here; an id that cannot name a file throws from entry().
        overlay.forEach((id, value) -> out.add(entry((String) id, value == null ? null : GSON.toJson(value))));
    }

    /**
     * Rows and pending are updated per id in the same pass.
     */
    void applyStaged(JsonTransaction.Overlay<?> overlay) {
        overlay.forEach((key, value) -> {
            String id = (String) key;
            String document = value == null ? null : GSON.toJson(value);
            if (document == null) {
                rows.remove(id);
            } else {
                rows.put(id, document);
            }
            // One pending slot per id, so a checkpoint writes only the latest document, and its
            // new generation outranks any capture taken before.
            pending.put(id, new Pending(identity.nextGeneration(), document));
        });
    }

    /**
     * The journal entry writing {@code document} (a delete when null) under {@code id}.
     *
     * @throws IllegalArgumentException if {@code id} cannot name a file, saying why
     */
    private JsonJournal.Entry entry(String id, String document) {
        // A null refusal means the id can name a file in this directory.
        String refusal = JsonFileNames.creationRefusal(directory, id);
        if (refusal != null) {
            throw new IllegalArgumentException("id '" + JsonFileNames.shown(id) + "': " + refusal);
        }
        return new JsonJournal.Entry(tableName, id, document);
    }

    /** A committed change not yet in its file: the document, or null for a delete, and its generation. */
    private static final class Pending {
        final long generation;
        final String document;

        Pending(long generation, String document) {
            this.generation = generation;
            this.document = document;
        }
    }
}
