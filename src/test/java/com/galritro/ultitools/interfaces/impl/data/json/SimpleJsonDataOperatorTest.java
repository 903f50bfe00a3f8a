/*
 * Exercises SimpleJsonDataOperator against a temporary root, where each entity is one JSON file
 * named by its id under its table's directory, and where opening a table again with a new
 * JsonTransactionManager acts as a restart. The cases cover reading back after reopening, a
 * transaction over two tables committed and rolled back as one, recovery of a commit broken off
 * through JsonIdentity's step hook, a lock wait refused at the transaction's deadline, and ids
 * refused because they cannot be file names.
 */
package com.galritro.ultitools.interfaces.impl.data.json;

import com.galritro.ultitools.abstracts.data.BaseDataEntity;
import com.galritro.ultitools.exceptions.DataAccessException;
import com.galritro.ultitools.manager.JsonTransactionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimpleJsonDataOperatorTest {

    @TempDir
    Path root;

    /**
     * Entity with a String id and one int field, which the cases read back through value().
     */
    static final class Count extends BaseDataEntity<String> {
        int value;

        Count(String id, int value) {
            setId(id);
            this.value = value;
        }
    }

    /**
     * Thrown from the step hook to break a commit off part-way; its own type lets assertThrows
     * tell it apart from a DataAccessException.
     */
    private static final class Crash extends RuntimeException {
    }

    /** The table {@code name} of a newly opened store on the same root, as after a restart. */
    private SimpleJsonDataOperator<Count> reopen(String name) {
        return SimpleJsonDataOperator.open(new JsonTransactionManager(root), name, Count.class);
    }

    /**
     * Returns -1 for an absent entity, which no case stores, so a deleted or never-written id is
     * told apart from a stored count.
     */
    private static int value(SimpleJsonDataOperator<Count> table, String id) {
        Count count = table.getById(id);
        return count == null ? -1 : count.value;
    }

    @Test
    void insertedEntityIsReadBackAfterReopening() {
        SimpleJsonDataOperator<Count> table = reopen("example/counts");
        table.insert(new Count("Alex", 3));
        // The table name maps to nested directories: example/counts, then the id with .json.
        assertTrue(Files.exists(root.resolve("example/counts/Alex.json")));
        SimpleJsonDataOperator<Count> reopened = reopen("example/counts");
        assertEquals(3, value(reopened, "Alex"));
        assertEquals(1, reopened.getAll().size());
    }

    @Test
    void transactionOfTwoTablesCommitsTogetherAndRollsBackTogether() {
        JsonTransactionManager manager = new JsonTransactionManager(root);
        SimpleJsonDataOperator<Count> a = SimpleJsonDataOperator.open(manager, "m/a", Count.class);
        SimpleJsonDataOperator<Count> b = SimpleJsonDataOperator.open(manager, "m/b", Count.class);
        // The first transaction commits x=1 and y=2, so the second one has committed state to roll
        // back to.
        manager.begin();
        a.insert(new Count("x", 1));
        b.insert(new Count("y", 2));
        manager.commit();

        manager.begin();
        assertTrue(a.update(new Count("x", 9)));
        assertEquals(1, b.deleteByIdCounted("y"));
        // Reads inside the open transaction already see its own update to 9 and its delete of y.
        assertEquals(9, value(a, "x"));
        assertEquals(-1, value(b, "y"));
        manager.rollback();

        // Tables reopened on fresh managers read only what reached disk, so x=1 and y=2 show the
        // rollback undid both tables.
        assertEquals(1, value(reopen("m/a"), "x"));
        assertEquals(2, value(reopen("m/b"), "y"));
    }

    @Test
    void commitCrashedBeforeItsCheckpointIsRecoveredOnReopen() {
        SimpleJsonDataOperator<Count> table = reopen("m/t");
        // The hook throws when the commit reaches STEP_CHECKPOINT_CAPTURED; the file is still
        // absent afterwards, and only the next reopen makes Alex read as 5 and creates the file.
        JsonIdentity.installStepHook(step -> {
            if (JsonIdentity.STEP_CHECKPOINT_CAPTURED.equals(step)) {
                throw new Crash();
            }
        });
        try {
            assertThrows(Crash.class, () -> table.insert(new Count("Alex", 5)));
        } finally {
            // The hook is installed on the class, not the table, so it is reset in finally to keep
            // it from firing in other tests.
            JsonIdentity.resetStepHook();
        }
        assertFalse(Files.exists(root.resolve("m/t/Alex.json")));
        assertEquals(5, value(reopen("m/t"), "Alex"));
        assertTrue(Files.exists(root.resolve("m/t/Alex.json")));
    }

    @Test
    void writeWaitingForAHeldTableLockIsRefusedAtItsDeadline() throws Exception {
        JsonTransactionManager manager = new JsonTransactionManager(root);
        SimpleJsonDataOperator<Count> table = SimpleJsonDataOperator.open(manager, "m/t", Count.class);
        manager.begin();
        table.insert(new Count("Alex", 1));
        // The competing write runs on another thread while this thread's transaction, begun above
        // and not yet committed, still holds its write of Alex.
        long waited = CompletableFuture.supplyAsync(() -> {
            manager.begin();
            long start = System.nanoTime();
            // A 300 ms deadline bounds the lock wait; the check below accepts any wait of 250 ms
            // or more.
            manager.currentTransaction().setDeadlineNanos(start + TimeUnit.MILLISECONDS.toNanos(300));
            try {
                DataAccessException refused = assertThrows(DataAccessException.class,
                        () -> table.insert(new Count("Alex", 2)));
                assertTrue(refused.getMessage().contains("lock-wait timeout"), refused.getMessage());
                return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            } finally {
                // Rolling back in finally ends the second transaction whether or not the refusal
                // came.
                manager.rollback();
            }
        }).get(60, TimeUnit.SECONDS);
        assertTrue(waited >= 250, "waited " + waited + " ms");
        // Committing after the refused write leaves the first insert, value 1, as the stored one.
        manager.commit();
        assertEquals(1, value(reopen("m/t"), "Alex"));
    }

    @Test
    void idThatCannotNameAFileIsRefused() {
        SimpleJsonDataOperator<Count> table = reopen("m/t");
        // "../x" would resolve to m/x.json outside the table directory, which is why the last
        // check looks for that file.
        DataAccessException escape = assertThrows(DataAccessException.class, () -> table.insert(new Count("../x", 1)));
        assertTrue(escape.getMessage().contains("path separator"), escape.getMessage());
        // CON is refused by name, with a message naming it a Windows device name.
        DataAccessException device = assertThrows(DataAccessException.class, () -> table.insert(new Count("CON", 1)));
        assertTrue(device.getMessage().contains("Windows device name"), device.getMessage());
        assertTrue(table.getAll().isEmpty());
        assertFalse(Files.exists(root.resolve("m/x.json")));
    }
}
