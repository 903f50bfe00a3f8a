package com.galritro.ultitools.manager;

import com.galritro.ultitools.exceptions.DataAccessException;
import com.galritro.ultitools.exceptions.ErrorCode;
import com.galritro.ultitools.interfaces.impl.data.json.JsonIdentity;
import com.galritro.ultitools.interfaces.impl.data.json.JsonTransaction;
import com.galritro.ultitools.interfaces.impl.data.json.SimpleJsonDataOperator;

import java.nio.file.Path;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The transactions of one JSON store: at most one per thread, begun, committed and rolled back
 * here. A commit is recorded in the store's journal, published to the tables, and then checkpointed
 * into the entity files.
 */
public final class JsonTransactionManager {

    private static final Logger LOGGER = Logger.getLogger(JsonTransactionManager.class.getName());

    private final JsonIdentity identity;
    /**
     * Held for writing while a commit publishes into the tables and for reading while a table is
     * read, so a read sees a commit's writes all or none.
     */
    private final ReentrantReadWriteLock visibilityLock = new ReentrantReadWriteLock();
    /**
     * One scope per thread, so begin, commit and rollback on another thread never see this
     * thread's transaction.
     */
    private final ThreadLocal<Scope> current = new ThreadLocal<>();

    /**
     * The manager of the store whose tables live under {@code root}; its journal is kept in
     * {@code root/.ultitools-journal}.
     */
    public JsonTransactionManager(Path root) {
        this.identity = SimpleJsonDataOperator.storeIdentity(root);
    }

    public JsonIdentity journalIdentity() {
        return identity;
    }

    /**
     * The calling thread's transaction, or {@code null} outside one. Its deadline, read-only flag and
     * lock-at-first-read may be set after {@link #begin()}.
     */
    public JsonTransaction currentTransaction() {
        Scope scope = current.get();
        return scope == null ? null : scope.transaction;
    }

    /** Begins a transaction on the calling thread; inside a running one, joins it. */
    public void begin() {
        Scope scope = current.get();
        if (scope == null) {
            // The first begin creates the transaction at depth 1; a nested begin only counts up
            // and shares it.
            current.set(new Scope(new JsonTransaction(this)));
        } else {
            scope.depth++;
        }
    }

    /**
     * Ends the innermost begin. The outermost commit publishes every staged write, or rolls them back
     * and throws when the transaction was marked rollback-only, then checkpoints the store.
     */
    public void commit() {
        Scope scope = scopeFor("commit");
        // An inner commit only counts down. Nothing is published until the outermost begin is
        // ended.
        if (--scope.depth > 0) {
            return;
        }
        // The scope is cleared before commit or rollback runs, so the thread can begin again even
        // when they throw.
        current.remove();
        if (scope.rollbackOnly) {
            scope.transaction.rollback();
            throw new DataAccessException(ErrorCode.TRANSACTION_FAILED,
                    "JSON transaction rolled back: a part of it failed or was rolled back, which marked it rollback-only.");
        }
        scope.transaction.commit();
        try {
            // The checkpoint runs only after a successful commit and outside the thread's scope.
            SimpleJsonDataOperator.checkpoint(identity);
        } catch (DataAccessException e) {
            // The commit is in the journal, so it stands; the next checkpoint writes it again.
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Ends the innermost begin. The outermost rollback discards every staged write; an inner one
     * marks the transaction rollback-only.
     */
    public void rollback() {
        Scope scope = scopeFor("rollback");
        if (--scope.depth > 0) {
            // An inner rollback cannot discard writes that outer levels still share. The mark
            // makes the outermost commit roll back and throw instead.
            scope.rollbackOnly = true;
            return;
        }
        current.remove();
        scope.transaction.rollback();
    }

    /**
     * Writes every committed change not yet in its entity file; UltiTools runs it when it disables.
     */
    public void checkpoint() {
        SimpleJsonDataOperator.checkpoint(identity);
    }

    /** Runs {@code action} holding the visibility lock for writing, across every table. */
    public <R> R publishUnderVisibilityLock(Supplier<R> action) {
        visibilityLock.writeLock().lock();
        try {
            return action.get();
        } finally {
            visibilityLock.writeLock().unlock();
        }
    }

    /** Runs {@code read} holding the visibility lock for reading, so no commit is half-published in it. */
    public <R> R readUnderVisibilityLock(Supplier<R> read) {
        visibilityLock.readLock().lock();
        try {
            return read.get();
        } finally {
            visibilityLock.readLock().unlock();
        }
    }

    private Scope scopeFor(String action) {
        Scope scope = current.get();
        if (scope == null) {
            // Ending a transaction that was never begun on this thread is a usage error, not a
            // data failure.
            throw new IllegalStateException("No JSON transaction to " + action + " on thread '"
                    + Thread.currentThread().getName() + "'.");
        }
        return scope;
    }

    /** The calling thread's transaction, how many begins it has joined, and its rollback-only mark. */
    private static final class Scope {
        final JsonTransaction transaction;
        /**
         * Counts the begin that created the scope.
         */
        int depth = 1;
        boolean rollbackOnly;

        Scope(JsonTransaction transaction) {
            this.transaction = transaction;
        }
    }
}
