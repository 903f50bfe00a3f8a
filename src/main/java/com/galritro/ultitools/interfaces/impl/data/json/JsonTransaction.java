package com.galritro.ultitools.interfaces.impl.data.json;

import com.galritro.ultitools.abstracts.data.BaseDataEntity;
import com.galritro.ultitools.exceptions.DataAccessException;
import com.galritro.ultitools.exceptions.ErrorCode;
import com.galritro.ultitools.manager.JsonTransactionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Per-transaction staging for the file-backed store.
 * <p>
 * Writes are staged privately per table. Nothing touches a table's live map until
 * {@link #commit()} publishes the whole staged set in one recorded step.
 */
@ApiStatus.Internal
public final class JsonTransaction {

    /**
     * Commit is about to apply the next table's staged writes; fires between tables, not before the first.
     */
    static final String STEP_APPLY_BETWEEN_OPERATORS = "commit.applyBetweenOperators";

    /**
     * Every table's map now holds its staged value, while the commit gate and the transaction's
     * write locks are still held.
     */
    static final String STEP_APPLIED = "commit.applied";

    /** Production default: every step hook is a no-op. */
    private static final StepHook NO_STEP_HOOK = step -> { };
    /**
     * Volatile, so an installed hook is seen by commits on any thread.
     */
    private static volatile StepHook stepHook = NO_STEP_HOOK;

    private final JsonTransactionManager manager;
    /**
     * Keeps first-write order, so the record and the apply visit tables in that order.
     */
    private final Map<SimpleJsonDataOperator<?>, Overlay<?>> overlays = new LinkedHashMap<>();
    /** The table locks this transaction holds, in acquisition order; released together at commit/rollback. */
    private final Map<SimpleJsonDataOperator<?>, JsonLockTable> heldLocks = new LinkedHashMap<>();

    private boolean lockAtFirstRead;
    private boolean readOnly;
    /**
     * null means no transaction deadline.
     */
    private Long deadlineNanos;

    public JsonTransaction(JsonTransactionManager manager) {
        this.manager = manager;
    }

    /**
     * The transaction's staged writes for {@code operator}, or {@code null} when it has none.
     *
     * @param <T> entity type
     * @param operator the table operator
     * @return the staged overlay, or {@code null} if nothing is staged for this table
     */
    @SuppressWarnings("unchecked")
    <T extends BaseDataEntity<String>> Overlay<T> overlay(SimpleJsonDataOperator<T> operator) {
        // The unchecked cast holds because overlayForWrite stores each operator's overlay under
        // that operator.
        return (Overlay<T>) overlays.get(operator);
    }

    /**
     * The staging overlay for {@code operator}, created on first write.
     *
     * @param <T> entity type
     * @param operator the table operator
     * @return the overlay, created if absent
     */
    @SuppressWarnings("unchecked")
    <T extends BaseDataEntity<String>> Overlay<T> overlayForWrite(SimpleJsonDataOperator<T> operator) {
        return (Overlay<T>) overlays.computeIfAbsent(operator, o -> new Overlay<T>());
    }

    public void setLockAtFirstRead(boolean lockAtFirstRead) {
        this.lockAtFirstRead = lockAtFirstRead;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** Sets the absolute {@link System#nanoTime()} after which the transaction times out; {@code null} clears it. */
    public void setDeadlineNanos(Long deadlineNanos) {
        this.deadlineNanos = deadlineNanos;
    }

    /** {@code null} when no transaction timeout is set. */
    public Long getDeadlineNanos() {
        return deadlineNanos;
    }

    /**
     * Called before a read: enforces the timeout and, when lock-at-first-read is on, takes the table's lock.
     * A timed-out transaction is marked rollback-only before the timeout is raised.
     *
     * @param operator the table being read
     * @throws DataAccessException if the transaction's deadline has already passed
     */
    void beforeRead(SimpleJsonDataOperator<?> operator) {
        // The deadline is checked first, so a timed-out transaction takes no new lock.
        checkDeadline(operator);
        if (lockAtFirstRead) {
            lock(operator);
        }
    }

    /**
     * Called before a write: rejects a read-only transaction, enforces the timeout, and takes the table's lock.
     *
     * @param operator the table being written
     * @throws DataAccessException if the transaction is read-only or its deadline has passed
     */
    void beforeWrite(SimpleJsonDataOperator<?> operator) {
        // Read-only is checked before the deadline. A read-only transaction that has also timed
        // out gets the read-only error and is not marked rollback-only.
        if (readOnly) {
            throw new DataAccessException(ErrorCode.TRANSACTION_FAILED,
                    "Write to JSON table '" + operator.tableName() + "' rejected: the transaction is read-only.");
        }
        checkDeadline(operator);
        lock(operator);
    }

    private void checkDeadline(SimpleJsonDataOperator<?> operator) {
        // (t - d) >= 0 stays ordered when the clock wraps, unlike t >= d.
        if (deadlineNanos != null && System.nanoTime() - deadlineNanos >= 0) {
            // Marked before the throw, so the mark stands even if the caller catches the
            // exception.
            markRollbackOnly();
            throw new DataAccessException(ErrorCode.TRANSACTION_FAILED,
                    "JSON transaction timeout: the transaction's deadline passed before "
                            + "this operation on table '" + operator.tableName() + "' started.");
        }
    }

    private void lock(SimpleJsonDataOperator<?> operator) {
        // Each table is acquired at most once per transaction, so its hold count stays 1 and the
        // single release in releaseLocks frees it.
        if (heldLocks.containsKey(operator)) {
            return;
        }
        // the table's own bound applies; this transaction's deadline can only shorten it.
        JsonLockTable table = operator.lockTable();
        long deadline = table.defaultDeadlineNanos();
        // A wrap-safe comparison: the transaction deadline replaces the table's only when it is
        // earlier.
        if (deadlineNanos != null && deadlineNanos - deadline < 0) {
            deadline = deadlineNanos;
        }
        try {
            table.acquire(operator, deadline);
        } catch (DataAccessException failedWait) {
            // A failed wait took no lock, so nothing is added to heldLocks.
            markRollbackOnly();
            throw failedWait;
        }
        // Recorded only after acquire returns, so releaseLocks never releases a lock it did not
        // take.
        heldLocks.put(operator, table);
    }

    /** Marks the managed transaction for rollback by beginning and rolling back through the manager. */
    private void markRollbackOnly() {
        manager.begin();
        manager.rollback();
    }

    /** Whether {@code operator} has staged writes in this transaction. */
    boolean hasStagedWrites(SimpleJsonDataOperator<?> operator) {
        Overlay<?> overlay = overlays.get(operator);
        return overlay != null && !overlay.isEmpty();
    }

    /**
     * Publishes every staged write as one changeset: a single record in the journal, then the
     * staged values applied to the live tables. Terminal, like {@code rollback}: whatever this call
     * does, the staging is discarded and the table locks are released. A failure to build or write
     * the record happens before anything has touched the live tables.
     */
    public void commit() {
        try {
            if (!hasAnyStagedWrite()) {
                // a transaction that staged nothing has nothing to publish.
                return;
            }
            JsonIdentity identity = manager.journalIdentity();
            // every staged value is serialized into an entry here, so a value no file
            // could hold aborts the set before its record is written.
            List<JsonJournal.Entry> record = buildRecord();
            // recording and applying happen under the commit gate, so a checkpoint
            // cannot run while the set is between the two.
            ReentrantReadWriteLock.ReadLock gate = identity.commitGate().readLock();
            gate.lock();
            try {
                // The record is written before any live map changes. If writing fails, the apply
                // below never runs.
                writeRecord(identity, record);
                applyOverlays();
                stepHook.onStep(STEP_APPLIED);
            } finally {
                gate.unlock();
            }
        } finally {
            // Runs on success and failure alike, so a failed commit cannot be retried with the
            // same staging.
            overlays.clear();
            releaseLocks();
        }
    }

    private boolean hasAnyStagedWrite() {
        for (Overlay<?> overlay : overlays.values()) {
            if (!overlay.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private List<JsonJournal.Entry> buildRecord() {
        List<JsonJournal.Entry> record = new ArrayList<>();
        for (Map.Entry<SimpleJsonDataOperator<?>, Overlay<?>> staged : overlays.entrySet()) {
            try {
                addEntries(staged.getKey(), staged.getValue(), record);
            } catch (IllegalArgumentException invalid) {
                // Thrown before the gate is taken and before anything is recorded or applied.
                throw new DataAccessException(ErrorCode.TRANSACTION_FAILED,
                        "JSON transaction not committed: a write to table '"
                                + staged.getKey().tableName()
                                + "' cannot be stored as a file (" + invalid.getMessage() + ").", invalid);
            }
        }
        return record;
    }

    /** Adds the journal entries of one table's staged writes to {@code record}. */
    private static <T extends BaseDataEntity<String>> void addEntries(
            SimpleJsonDataOperator<?> operator, Overlay<?> overlay,
            List<JsonJournal.Entry> record) {
        operator.journalEntries(overlay, record);
    }

    // a failure to write the record leaves the store untouched.
    private static void writeRecord(JsonIdentity identity, List<JsonJournal.Entry> record) {
        JsonJournal journal = identity.journal();
        try {
            // The sequence is taken while holding the commit gate's read lock, so no checkpoint
            // capture runs between it and the apply.
            journal.writeRecord(journal.nextSequence(), JsonJournal.Kind.COMMIT, record);
        } catch (IOException e) {
            throw new DataAccessException(ErrorCode.TRANSACTION_FAILED,
                    "JSON transaction of " + identity.name()
                            + " not committed: its journal record could not be written to "
                            + journal.directory() + ". Nothing was changed.", e);
        }
    }

    /** Discards every staged write, applying nothing, then releases the table locks. */
    public void rollback() {
        // Touches neither the journal nor any live map.
        overlays.clear();
        releaseLocks();
    }

    /**
     * Publishes every staged value into its table's live map, holding the manager's visibility
     * lock across every table.
     */
    private void applyOverlays() {
        manager.publishUnderVisibilityLock(() -> {
            // An explicit iterator lets the hook tell whether another table follows.
            Iterator<Map.Entry<SimpleJsonDataOperator<?>, Overlay<?>>> iterator = overlays.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<SimpleJsonDataOperator<?>, Overlay<?>> staged = iterator.next();
                apply(staged.getKey(), staged.getValue());
                // Fires n-1 times for n tables, never after the last.
                if (iterator.hasNext()) {
                    stepHook.onStep(STEP_APPLY_BETWEEN_OPERATORS);
                }
            }
            return null;
        });
    }

    /**
     * Releases every held table lock in reverse acquisition order. A release that fails still lets the
     * rest release; the first failure is rethrown with later ones suppressed.
     */
    private void releaseLocks() {
        if (heldLocks.isEmpty()) {
            return;
        }
        // Copied and cleared first, so a throwing release never leaves entries behind to be
        // released a second time.
        List<Map.Entry<SimpleJsonDataOperator<?>, JsonLockTable>> held = new ArrayList<>(heldLocks.entrySet());
        heldLocks.clear();
        // Reverse order of acquisition.
        Collections.reverse(held);
        RuntimeException failure = null;
        for (Map.Entry<SimpleJsonDataOperator<?>, JsonLockTable> each : held) {
            try {
                each.getValue().release(each.getKey());
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** Applies one table's staged writes to its live map. */
    private static <T extends BaseDataEntity<String>> void apply(
            SimpleJsonDataOperator<?> operator, Overlay<?> overlay) {
        operator.applyStaged(overlay);
    }

    /**
     * Installs the commit-protocol step hook; {@code null} reinstalls the default no-op.
     *
     * @param hook the hook, or {@code null} for the default
     */
    static void installStepHook(StepHook hook) {
        stepHook = hook == null ? NO_STEP_HOOK : hook;
    }

    static void resetStepHook() {
        stepHook = NO_STEP_HOOK;
    }

    /** Observer of the named steps of the commit protocol. */
    interface StepHook {
        void onStep(String step);
    }

    /**
     * The staged writes for one table, in insertion order.
     */
    static final class Overlay<T> {
        /**
         * Re-staging an id replaces its value but keeps its first position, because LinkedHashMap
         * keeps insertion order on re-insert.
         */
        private final Map<Object, Staged<T>> entries = new LinkedHashMap<>();

        boolean isEmpty() { return entries.isEmpty(); }
        boolean contains(Object id) { return entries.containsKey(id); }

        /** The staged entry for {@code id}, or {@code null} if this id isn't staged. */
        Staged<T> get(Object id) { return entries.get(id); }

        /**
         * A put after a delete replaces the staged deletion. A null value is the same as a delete.
         */
        void put(Object id, T value) { entries.put(id, new Staged<>(value)); }
        /** Stages a deletion of {@code id}. */
        void delete(Object id) { entries.put(id, new Staged<>(null)); }

        void forEach(BiConsumer<Object, T> action) {
            for (Map.Entry<Object, Staged<T>> entry : entries.entrySet()) {
                // Staged deletions reach the action as a null value.
                action.accept(entry.getKey(), entry.getValue().value);
            }
        }
    }

    /** One staged value — non-null = live row, null = staged deletion; presence in the map means "staged". */
    static final class Staged<T> {
        final T value;

        Staged(T value) {
            this.value = value;
        }
    }
}
