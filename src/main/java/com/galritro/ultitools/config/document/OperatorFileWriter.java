package com.galritro.ultitools.config.document;

import com.galritro.ultitools.manager.FileOperationManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * Writes changes into a config file the server operator also edits: only the owned keys change,
 * every other key of the file stays as it is.
 */
public final class OperatorFileWriter {

    /** One lock for every write, so a write never reads a file another write is replacing. */
    private static final Object LOCK = new Object();

    /**
     * Static entry point only; never instantiated.
     */
    private OperatorFileWriter() {
    }

    public enum Outcome {
        /** The edit is in the file. */
        APPLIED,
        /** The file no longer has the expected fingerprint; nothing was written. */
        FILE_CHANGED,
        /** The edit cannot be placed in the file as it is; nothing was written. */
        REFUSED
    }

    /** What a write did; the fingerprint is the file's new one when applied, else null. */
    public record Result(Outcome outcome, String reason, String fingerprint) {

        public boolean applied() {
            return outcome == Outcome.APPLIED;
        }
    }

    /**
     * Applies the edit to the file's owned paths, if the file still has the expected fingerprint,
     * and replaces the file in one move.
     *
     * @throws IOException when the file cannot be read or written
     */
    public static Result write(Path file, OwnedPaths owned, String expectedFingerprint,
                               Consumer<ConfigDocument> edit) throws IOException {
        // The lock is shared by all files, so writes to different files also wait for each other.
        synchronized (LOCK) {
            ConfigLoadResult loaded = ConfigDocument.load(file);
            // An absent or unparseable file falls to FILE_CHANGED below; the state check comes
            // first, so a null fingerprint is never compared.
            if (loaded.state() == ConfigLoadResult.State.UNREADABLE) {
                throw new IOException("The file cannot be read");
            }
            if (loaded.state() != ConfigLoadResult.State.LOADED || !loaded.fingerprint().equals(expectedFingerprint)) {
                return new Result(Outcome.FILE_CHANGED, "the file changed since it was read", null);
            }
            // The edit runs on a copy; only the owned paths are carried over into the operator's
            // document, so a change anywhere else is dropped.
            ConfigDocument document = loaded.document();
            // The dump-and-parse round trip makes a separate copy, so the edit cannot touch the
            // document directly.
            ConfigDocument edited = ConfigDocument.parse(document.dump());
            edit.accept(edited);
            try {
                // An owned path the edit left empty gets null, which removes that key from the
                // file.
                for (List<String> path : owned.values()) {
                    // A refusal partway leaves this loaded copy half changed, but it is discarded
                    // before anything is written.
                    document.set(path, edited.get(path));
                }
            } catch (IllegalArgumentException notASection) {
                return new Result(Outcome.REFUSED, notASection.getMessage(), null);
            }
            // The returned fingerprint is taken from the written bytes, so it matches what the
            // next load of the file computes.
            byte[] bytes = document.dump().getBytes(StandardCharsets.UTF_8);
            FileOperationManager.writeAtomically(file, bytes);
            return new Result(Outcome.APPLIED, null, FileOperationManager.version(bytes));
        }
    }
}
