package com.galritro.ultitools.interfaces.impl.data.json;

import com.galritro.ultitools.exceptions.DataAccessException;
import com.galritro.ultitools.exceptions.ErrorCode;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.ApiStatus;

/**
 * The file-backed identity of one JSON data backend: the store root its tables live
 * under, the directory its journal is kept in, and the locks that coordinate the
 * tables sharing them.
 *
 * <p>A checkpoint captures the changes pending in every table registered with this
 * identity, and one journal recovers them together.
 */
@ApiStatus.Internal
public final class JsonIdentity {

    /** The checkpoint's changes are captured but not yet written. */
    static final String STEP_CHECKPOINT_CAPTURED = "checkpoint.captured";
    /** The checkpoint is written; the pending set is not yet cleared. */
    static final String STEP_CHECKPOINT_TRUNCATED = "checkpoint.truncated";

    /** Production default: every step hook is a no-op. */
    private static final StepHook NO_STEP_HOOK = step -> { };
    /**
     * Volatile, so an installed hook is seen by checkpoints running on any thread.
     */
    private static volatile StepHook stepHook = NO_STEP_HOOK;

    private final String name;
    private final JsonJournal journal;
    /**
     * The across-table commit gate: a checkpoint's capture holds it for writing and a
     * transaction's record-then-apply holds it for reading. While a capture runs, no
     * transaction is between its journal record and its apply.
     */
    private final ReentrantReadWriteLock commitGate = new ReentrantReadWriteLock();
    private final ReentrantLock checkpointMutex = new ReentrantLock();
    private final List<SimpleJsonDataOperator<?>> operators = new CopyOnWriteArrayList<>();
    /**
     * Shared by every table of this identity, so one counter orders generations across tables.
     */
    private final AtomicLong generations = new AtomicLong();
    /**
     * Read and written only inside the synchronized recoverOnce.
     */
    private boolean recovered;

    private JsonIdentity(String name, Path root, Path journalDirectory) {
        this.name = Objects.requireNonNull(name, "name");
        this.journal = new JsonJournal(root, journalDirectory);
    }

    /**
     * The identity of the store that opened {@code root}; its journal lives in
     * {@code .ultitools-journal} under the normalized absolute root.
     */
    static JsonIdentity atRoot(String name, Path root) {
        // Normalized so different spellings of one root give the same journal path, and tableName
        // can relativize against it.
        Path canonical = root.toAbsolutePath().normalize();
        return new JsonIdentity(name, canonical, canonical.resolve(".ultitools-journal"));
    }

    /**
     * The identity of a standalone operator opened on {@code tableDirectory}: the
     * root is its parent directory, and the journal sits beside the table directory,
     * never inside it.
     */
    static JsonIdentity forStandaloneTable(String tableDirectory) {
        Path table = Paths.get(tableDirectory).toAbsolutePath().normalize();
        // A path with no parent uses the table path itself as the root.
        Path parent = table.getParent() != null ? table.getParent() : table;
        // The name is the string as given, not the normalized path. Example: "data/users" puts the
        // journal at <absolute>/data/users.ultitools-journal.
        return new JsonIdentity(tableDirectory, parent,
                parent.resolve(table.getFileName() + ".ultitools-journal"));
    }

    public String name() {
        return name;
    }

    JsonJournal journal() {
        return journal;
    }

    ReentrantReadWriteLock commitGate() {
        return commitGate;
    }

    ReentrantLock checkpointMutex() {
        return checkpointMutex;
    }

    /**
     * The root-relative name of the table under {@code tableDirectory}, so two tables
     * sharing a directory base name never shadow each other.
     */
    String tableName(String tableDirectory) {
        Path table = Paths.get(tableDirectory).toAbsolutePath().normalize();
        // Example: root /srv/store and table /srv/store/a/users give "a/users".
        return journal.identityRoot().relativize(table).toString();
    }

    void register(SimpleJsonDataOperator<?> operator) {
        // Each operator is kept once, so a checkpoint captures each table once.
        if (!operators.contains(operator)) {
            operators.add(operator);
        }
    }

    List<SimpleJsonDataOperator<?>> operators() {
        return operators;
    }

    /** A generation for one staged slot. */
    long nextGeneration() {
        // incrementAndGet makes generations unique and increasing across threads; the first one is
        // 1.
        return generations.incrementAndGet();
    }

    /**
     * Recovers the identity's journal once. A failure is thrown and leaves the
     * identity un-recovered, so a later call tries the recovery again.
     */
    synchronized void recoverOnce() {
        if (recovered) {
            return;
        }
        try {
            journal.recover();
        } catch (IOException e) {
            throw new DataAccessException(ErrorCode.DATA_PERSISTENCE_FAILED,
                    "Could not recover the JSON journal of " + name + " in " + journal.directory()
                            + "; this identity's JSON data stays closed until recovery succeeds.", e);
        }
        // Set only after recover returns, so an exception leaves the next call to try again.
        recovered = true;
    }

    /**
     * Publishes every change pending in the identity's tables. The pending set is
     * captured under the commit gate, so no transaction is half-applied in it.
     */
    void checkpoint() {
        // Held across capture, write and clear, so two checkpoints never interleave their writes
        // or clear each other's slots.
        checkpointMutex.lock();
        try {
            List<Captured> captured = new ArrayList<>();
            ReentrantReadWriteLock.WriteLock gate = commitGate.writeLock();
            // The write lock waits until every commit holding the read lock has finished applying.
            gate.lock();
            long sequence;
            try {
                for (SimpleJsonDataOperator<?> operator : operators) {
                    operator.captureDirty(captured);
                }
                if (captured.isEmpty()) {
                    // Nothing pending: no sequence is taken, and the finally blocks still release
                    // the gate and the mutex.
                    return;
                }
                // Taken while no commit is between its record and its apply.
                sequence = journal.nextSequence();
            } finally {
                // The gate is released before the file write, so commits can run during the write.
                gate.unlock();
            }
            fire(STEP_CHECKPOINT_CAPTURED);
            // Serialization failures arrive here as DataAccessException and pass through the catch
            // below; the slots stay pending either way.
            journal.checkpoint(sequence, entriesOf(captured));
            fire(STEP_CHECKPOINT_TRUNCATED);
            // Clearing happens only after the write succeeded. Each slot is cleared with the
            // generation it was captured at.
            for (Captured each : captured) {
                each.operator.clearDirty(each.key, each.generation);
            }
        } catch (IOException e) {
            throw new DataAccessException(ErrorCode.DATA_PERSISTENCE_FAILED,
                    "Failed to flush the JSON data of " + name
                            + " to disk; the changed entries stay pending and the next flush writes them again.", e);
        } finally {
            checkpointMutex.unlock();
        }
    }

    /** Serializes the captured slots into checkpoint entries, naming the table on failure. */
    private List<JsonJournal.Entry> entriesOf(List<Captured> captured) {
        List<JsonJournal.Entry> entries = new ArrayList<>(captured.size());
        for (Captured each : captured) {
            try {
                // The value frozen at capture is written, not whatever the table holds now.
                entries.add(each.operator.checkpointEntry(each.key, each.value));
            } catch (IllegalArgumentException invalid) {
                throw new DataAccessException(ErrorCode.DATA_PERSISTENCE_FAILED,
                        "Failed to flush the JSON data of " + name + ": an entry of table '"
                                + each.operator.tableName() + "' cannot be stored as a file ("
                                + invalid.getMessage() + ").", invalid);
            }
        }
        return entries;
    }

    /**
     * Installs a hook called at each named protocol step. Production runs without one.
     *
     * @param hook the hook to install, or {@code null} for the production no-op
     */
    static void installStepHook(StepHook hook) {
        // Volatile static, so the hook applies to every identity and thread.
        stepHook = hook == null ? NO_STEP_HOOK : hook;
    }

    static void resetStepHook() {
        stepHook = NO_STEP_HOOK;
    }

    /** Fires one named protocol step. */
    static void fire(String step) {
        stepHook.onStep(step);
    }

    /** Observer of the named steps of the checkpoint protocol. */
    interface StepHook {
        void onStep(String step);
    }

    /** One dirty slot captured for a checkpoint, with the staged value it froze. */
    static final class Captured {
        final SimpleJsonDataOperator<?> operator;
        final Object key;
        final long generation;
        final Object value;

        Captured(SimpleJsonDataOperator<?> operator, Object key, long generation, Object value) {
            this.operator = operator;
            this.key = key;
            this.generation = generation;
            this.value = value;
        }
    }
}
