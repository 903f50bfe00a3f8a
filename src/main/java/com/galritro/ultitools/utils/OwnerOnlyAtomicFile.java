package com.galritro.ultitools.utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replaces a file atomically with content readable and writable only by its owner, when the file
 * system supports POSIX attributes.
 */
final class OwnerOnlyAtomicFile {

    static final Set<PosixFilePermission> OWNER_ONLY = Collections.unmodifiableSet(
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));

    private static final Logger LOGGER = Logger.getLogger(OwnerOnlyAtomicFile.class.getName());

    private OwnerOnlyAtomicFile() {
    }

    /**
     * Same as the overload below, with no step between the fsync and the rename.
     */
    static void write(Path target, String tempFileName, WriterBody body) throws IOException {
        write(target, tempFileName, body, null);
    }

    /**
     * Order matters: create the temp owner-only, write, flush, fsync, run beforeMove, rename
     * atomically, then fsync the directory. If any step fails, including beforeMove, the target is
     * untouched and the temp is deleted.
     */
    static void write(Path target, String tempFileName, WriterBody body,
                      Runnable beforeMove) throws IOException {
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The temp lives in the target's directory, since ATOMIC_MOVE needs both paths on the same
        // file store.
        Path tempFile = target.resolveSibling(tempFileName);
        boolean moved = false;
        try {
            // Create owner-only BEFORE any write: there is no umask-derived window in which the
            // temp file exists with broader permissions. The channel stays open through the fsync.
            boolean posix = tempFile.getFileSystem().supportedFileAttributeViews().contains("posix");
            FileAttribute<?>[] ownerOnly = posix
                    ? new FileAttribute<?>[] { PosixFilePermissions.asFileAttribute(OWNER_ONLY) }
                    : new FileAttribute<?>[0];
            try (FileChannel channel = FileChannel.open(tempFile,
                    EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE), ownerOnly);
                 Writer writer = new BufferedWriter(new OutputStreamWriter(
                         Channels.newOutputStream(channel), StandardCharsets.UTF_8.newEncoder()))) {
                if (posix) {
                    // CREATE opens keep an extant file's old bits and the attribute above only
                    // applies on creation: re-assert owner-only every time (covers crash-left
                    // temps and any preexisting file squatting the temp name).
                    Files.setPosixFilePermissions(tempFile, OWNER_ONLY);
                }
                body.writeTo(writer);
                // Flush before force: buffered characters are not yet in the channel, so fsync
                // alone would miss them.
                writer.flush();
                channel.force(true);
            }
            if (beforeMove != null) {
                beforeMove.run();
            }
            Files.move(tempFile, target,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            moved = true;
            // Make the rename itself durable: fsync the containing directory.
            forceDirectory(parent);
        } finally {
            if (!moved) {
                // Remove the stale temp on any failure.
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException ignored) {
                    // Best effort.
                }
            }
        }
    }

    /**
     * A null directory means the target has no parent, and nothing is forced.
     */
    private static void forceDirectory(Path directory) {
        if (directory == null) {
            return;
        }
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException | UnsupportedOperationException e) {
            // Not supported on this filesystem; best-effort durability is acceptable here.
            LOGGER.log(Level.FINE, "Could not force the directory " + directory + " to disk: " + e);
        }
    }

    @FunctionalInterface
    interface WriterBody {
        void writeTo(Writer writer) throws IOException;
    }
}
