package com.galritro.ultitools.interfaces.impl.data.json;

import com.galritro.ultitools.exceptions.DataAccessException;
import com.galritro.ultitools.exceptions.ErrorCode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-table write locks for the JSON transactions — the analogue of row locks in a database.
 *
 * <p>A table's lock is held by a thread, re-entrantly, until it is released as often as it was taken.
 * Other threads wanting the same table wait for it, but not forever: a wait that closes a <em>cycle</em>
 * of threads waiting on one another is refused on sight (the wait-for graph is searched under the
 * monitor), and a wait that runs out of time is refused at its deadline.
 *
 * <p>Granularity is the table, not the row.
 */
final class JsonLockTable {

    /**
     * Default bound on how long a write waits for another transaction's table lock, unless overridden by
     * {@link #setDefaultWaitMillis(long)}.
     */
    static final long DEFAULT_LOCK_WAIT_MILLIS = 5_000L;

    /** A waiter has registered in the wait-for graph and is about to wait. */
    static final String STEP_WAITER_REGISTERED = "lock.waiterRegistered";

    private static final JsonTransaction.StepHook NO_STEP_HOOK = step -> { };
    /**
     * Volatile, so an installed hook is seen by waiters on any thread.
     */
    private static volatile JsonTransaction.StepHook stepHook = NO_STEP_HOOK;

    /**
     * Installs the given step hook; {@code null} reinstalls the no-op hook.
     *
     * @param hook the hook to install, or {@code null} for the default no-op
     */
    static void installStepHook(JsonTransaction.StepHook hook) {
        stepHook = hook == null ? NO_STEP_HOOK : hook;
    }

    static void resetStepHook() {
        stepHook = NO_STEP_HOOK;
    }

    /** Who holds a table's write lock, and how many times that thread has taken it. */
    private static final class Hold {
        final Thread owner;
        /**
         * Starts at 1 because a Hold is created by the first take.
         */
        int count = 1;

        Hold(Thread owner) {
            this.owner = owner;
        }
    }

    private final ReentrantLock monitor = new ReentrantLock();
    private final Condition released = monitor.newCondition();

    private final Map<SimpleJsonDataOperator<?>, Hold> holds = new HashMap<>();
    /**
     * One entry per waiting thread, present only while it is inside the acquire wait loop; the
     * cycle search follows these edges.
     */
    private final Map<Thread, SimpleJsonDataOperator<?>> waitsFor = new HashMap<>();

    /**
     * Volatile. A new value affects deadlines computed later, not waits already running.
     */
    private volatile long defaultWaitNanos = java.util.concurrent.TimeUnit.MILLISECONDS
            .toNanos(DEFAULT_LOCK_WAIT_MILLIS);

    void setDefaultWaitMillis(long millis) {
        // No bounds check. A zero or negative value makes a contended wait time out on its first
        // check, while a free table is still taken.
        defaultWaitNanos = java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(millis);
    }

    /** The default deadline: now plus the default wait. */
    long defaultDeadlineNanos() {
        return System.nanoTime() + defaultWaitNanos;
    }

    /**
     * Holds the table's write lock, re-entrantly, until {@link #release}. A wait for a lock another thread
     * holds is refused if it would close a cycle, or if {@code deadlineNanos} passes first.
     *
     * @param table the table whose write lock is wanted
     * @param deadlineNanos the absolute {@link System#nanoTime()} by which the lock must be taken
     * @throws DataAccessException by cycle detection, on timeout, or if interrupted — the write was not applied
     */
    void acquire(SimpleJsonDataOperator<?> table, long deadlineNanos) {
        Thread self = Thread.currentThread();
        // Used only to report the elapsed time in the timeout message.
        long start = System.nanoTime();
        monitor.lock();
        try {
            // A free or re-entered table is taken before any deadline or cycle check, so it never
            // waits or fails.
            if (tryTake(table, self)) {
                return;
            }
            // Checked once, before registering. The edge is then added under the same monitor, so
            // a thread that later closes the cycle finds it.
            failIfWaitingClosesACycle(table, self);
            waitsFor.put(self, table);
            try {
                stepHook.onStep(STEP_WAITER_REGISTERED);
                while (true) {
                    // Recomputed every round: awaitNanos can return early, spuriously, or on a
                    // release of a different table.
                    long remaining = deadlineNanos - System.nanoTime();
                    // The deadline is checked before each retry, so a wake after the deadline
                    // fails even if the table is free by then.
                    if (remaining <= 0) {
                        throw lockWaitTimeout(table, start);
                    }
                    if (tryTake(table, self)) {
                        break;
                    }
                    // Releases the monitor while waiting, so other threads can release or take
                    // locks.
                    released.awaitNanos(remaining);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that awaitNanos cleared.
                Thread.currentThread().interrupt();
                throw new DataAccessException(ErrorCode.TRANSACTION_FAILED,
                        "Interrupted while waiting for the write lock of JSON table '"
                                + table.tableName() + "'.", e);
            } finally {
                // Removed on every exit (taken, timed out, interrupted), so no stale edge can fake
                // a cycle.
                waitsFor.remove(self);
            }
        } finally {
            monitor.unlock();
        }
    }

    /**
     * Releases one re-entrant hold on the table's write lock; the lock is freed when the count reaches
     * zero. Releasing a table this thread does not hold is a caller error.
     *
     * @param table the table whose write lock is released
     * @throws IllegalStateException if the calling thread does not hold the table's write lock
     */
    void release(SimpleJsonDataOperator<?> table) {
        monitor.lock();
        try {
            Hold hold = holds.get(table);
            // The owner is compared by identity; only the taking thread may release.
            if (hold == null || hold.owner != Thread.currentThread()) {
                throw new IllegalStateException("The write lock of JSON table '" + table.tableName()
                        + "' is not held by thread '" + Thread.currentThread().getName() + "'.");
            }
            if (--hold.count == 0) {
                holds.remove(table);
                // One condition serves every table, so all waiters wake; those wanting other
                // tables recheck and wait again.
                released.signalAll();
            }
        } finally {
            monitor.unlock();
        }
    }

    /**
     * Takes the lock if the table is free or already held by this thread; a table held by another thread
     * is not taken.
     */
    private boolean tryTake(SimpleJsonDataOperator<?> table, Thread self) {
        Hold hold = holds.get(table);
        if (hold == null) {
            holds.put(table, new Hold(self));
            return true;
        }
        if (hold.owner == self) {
            ++hold.count;
            return true;
        }
        return false;
    }

    /**
     * Walks the wait-for chain from the requested table: if it returns to {@code self}, waiting would
     * close a deadlock cycle.
     */
    private void failIfWaitingClosesACycle(SimpleJsonDataOperator<?> table, Thread self) {
        Set<Thread> chain = new HashSet<>();
        SimpleJsonDataOperator<?> next = table;
        while (next != null) {
            Hold hold = holds.get(next);
            // No holder ends the chain without a cycle. An owner seen twice means a loop that does
            // not pass through self, so this wait is allowed.
            if (hold == null || !chain.add(hold.owner)) {
                return;
            }
            // Example: T1 holds A and waits for B; T2 holds B and asks for A. The chain goes A to
            // T1, T1 waits for B, and B is held by T2, which is self, so T2 is refused.
            if (hold.owner == self) {
                throw new DataAccessException(ErrorCode.TRANSACTION_FAILED,
                        "JSON write failed with a deadlock: waiting for table '" + table.tableName()
                                + "', locked by thread '" + holds.get(table).owner.getName()
                                + "', would close a cycle of transactions waiting for each other."
                                + " This request fails at once; roll its transaction back and retry it.");
            }
            next = waitsFor.get(hold.owner);
        }
    }

    private DataAccessException lockWaitTimeout(SimpleJsonDataOperator<?> table, long start) {
        // The table may be free by now, because the deadline is checked before the retry; hence
        // the generic holder text.
        Hold hold = holds.get(table);
        String holder = hold == null ? "another transaction" : "thread '" + hold.owner.getName() + "'";
        return new DataAccessException(ErrorCode.TRANSACTION_FAILED,
                "JSON write failed with a lock-wait timeout after "
                        + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
                        + " ms: table '" + table.tableName()
                        + "' is locked by " + holder + " until its transaction commits or rolls back."
                        + " The write was not applied.");
    }
}
