package com.galritro.ultitools.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * File access confined to the server root, for the panel's file management.
 *
 * <p>A path is refused with {@link Outcome#PATH_NOT_ALLOWED} when, once normalised, it lies
 * outside the root, when a link in it leads out of the root, or when it names the protected file
 * (UltiTools' {@code credentials.json}, whose secret is never exported). Files are read and
 * written as UTF-8 text of at most the given byte limit; a version is the SHA-256 hex of a
 * file's bytes.
 */
public final class FileOperationManager {

    /** How an operation ended. */
    public enum Outcome {
        OK,
        /** Outside the root, through a link out of it, or the protected file. */
        PATH_NOT_ALLOWED,
        NOT_FOUND,
        /** The file's version is not the base version the write was made against. */
        FILE_CHANGED,
        /** The file system refused the write or the delete. */
        WRITE_DENIED,
        /** Not a regular file, larger than the byte limit, or not UTF-8 text. */
        FILE_NOT_EDITABLE,
        /** The file system refused the read. */
        READ_FAILED
    }

    private final Path root;
    private final Path protectedFile;

    /**
     * @param serverRoot the folder no operation leaves
     * @param protectedFile a file inside it that is never listed, read, written or deleted
     */
    public FileOperationManager(final File serverRoot, final File protectedFile) {
        // Both paths are normalised once here, so contained can compare them with startsWith and
        // equals.
        this.root = serverRoot.toPath().toAbsolutePath().normalize();
        this.protectedFile = protectedFile.toPath().toAbsolutePath().normalize();
    }

    /** The entries of a directory in name order, leaving out those an operation would refuse. */
    public synchronized Result list(final Path directory) {
        if (!contained(directory)) {
            return new Result(Outcome.PATH_NOT_ALLOWED);
        }
        if (!Files.isDirectory(directory)) {
            return new Result(Outcome.NOT_FOUND);
        }
        List<Entry> entries = new ArrayList<>();
        try (Stream<Path> children = Files.list(directory)) {
            for (Iterator<Path> sorted = children.sorted().iterator(); sorted.hasNext(); ) {
                Path child = sorted.next();
                // Children the other operations would refuse, such as the protected file or a link
                // out of the root, are left out rather than failing the listing.
                if (!contained(child)) {
                    continue;
                }
                // These attributes follow links, so a link inside the root is listed as what it
                // points to.
                BasicFileAttributes attributes = Files.readAttributes(child, BasicFileAttributes.class);
                entries.add(new Entry(child, attributes.isDirectory(),
                        attributes.isDirectory() ? 0 : attributes.size(),
                        attributes.lastModifiedTime().toMillis()));
            }
        } catch (IOException unreadable) {
            return new Result(Outcome.READ_FAILED);
        }
        return new Result(Outcome.OK, null, null, entries);
    }

    /** A file's text and version. */
    public synchronized Result read(final Path file, final int maxBytes) {
        Outcome refusal = checkFile(file);
        if (refusal != null) {
            return new Result(refusal);
        }
        byte[] bytes;
        try {
            // For a file over the limit, readCapped returns null rather than throwing.
            bytes = readCapped(file, maxBytes);
        } catch (IOException unreadable) {
            return new Result(Outcome.READ_FAILED);
        }
        if (bytes == null) {
            return new Result(Outcome.FILE_NOT_EDITABLE);
        }
        try {
            // Strict decoding: a file that is not UTF-8 text could not be written back unchanged.
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            return new Result(Outcome.OK, text, version(bytes), null);
        } catch (CharacterCodingException notText) {
            return new Result(Outcome.FILE_NOT_EDITABLE);
        }
    }

    /**
     * Replaces or creates a file atomically. The file's current version must equal
     * {@code baseVersion}, and a {@code null} base version means the file must not exist yet.
     */
    public synchronized Result write(final Path file, final String content, final String baseVersion,
                                     final int maxBytes) {
        // Every operation holds this object's lock, so no other operation of this manager changes
        // the file between the version check and the write.
        if (!contained(file)) {
            return new Result(Outcome.PATH_NOT_ALLOWED);
        }
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters: "é" takes two. An existing directory or
        // other non-regular file is never replaced.
        if (bytes.length > maxBytes || Files.exists(file) && !Files.isRegularFile(file)) {
            return new Result(Outcome.FILE_NOT_EDITABLE);
        }
        // Missing parent directories are not created.
        if (!Files.isDirectory(file.getParent())) {
            return new Result(Outcome.NOT_FOUND);
        }
        String current = null;
        if (Files.exists(file)) {
            try {
                // An existing file over the limit is refused rather than overwritten, since it
                // could not have been read to obtain a base version.
                byte[] existing = readCapped(file, maxBytes);
                if (existing == null) {
                    return new Result(Outcome.FILE_NOT_EDITABLE);
                }
                current = version(existing);
            } catch (IOException unreadable) {
                return new Result(Outcome.READ_FAILED);
            }
        }
        // Two nulls let a new file through. A non-null base against a missing file, or a null base
        // against an existing one, gives FILE_CHANGED.
        if (!Objects.equals(current, baseVersion)) {
            return new Result(Outcome.FILE_CHANGED);
        }
        try {
            writeAtomically(file, bytes);
        } catch (IOException refused) {
            return new Result(Outcome.WRITE_DENIED);
        }
        return new Result(Outcome.OK, null, version(bytes), null);
    }

    /** Deletes a regular file. */
    public synchronized Result delete(final Path file) {
        // A directory yields FILE_NOT_EDITABLE, so only single regular files are ever deleted.
        Outcome refusal = checkFile(file);
        if (refusal != null) {
            return new Result(refusal);
        }
        try {
            Files.delete(file);
        } catch (IOException refused) {
            return new Result(Outcome.WRITE_DENIED);
        }
        return new Result(Outcome.OK);
    }

    /** The refusal for a path that is not a contained, existing regular file, else null. */
    private Outcome checkFile(final Path file) {
        if (!contained(file)) {
            return Outcome.PATH_NOT_ALLOWED;
        }
        if (!Files.exists(file)) {
            return Outcome.NOT_FOUND;
        }
        return Files.isRegularFile(file) ? null : Outcome.FILE_NOT_EDITABLE;
    }

    private boolean contained(final Path target) {
        Path normal = target.toAbsolutePath().normalize();
        // startsWith compares whole name elements, so a sibling "/srv/server2" does not lie inside
        // "/srv/server".
        if (!normal.startsWith(root) || normal.equals(protectedFile)) {
            return false;
        }
        // A link may lead out of the root or to the protected file, so the deepest part of the
        // path that exists is resolved as well. "/" always exists, so the walk ends.
        Path existing = normal;
        // NOFOLLOW_LINKS counts a dangling link as existing. toRealPath then fails on it, and the
        // path is refused.
        while (!Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.getParent();
        }
        try {
            Path real = existing.toRealPath();
            // A protected file that does not exist yet is compared by its normalised path.
            Path realProtected = Files.exists(protectedFile) ? protectedFile.toRealPath() : protectedFile;
            return real.startsWith(root.toRealPath()) && !real.equals(realProtected);
        } catch (IOException unresolved) {
            // A dangling link, or a root that is gone.
            return false;
        }
    }

    /** At most {@code maxBytes} of a file, or {@code null} when it holds more. */
    static byte[] readCapped(final Path file, final int maxBytes) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] bytes = in.readNBytes(maxBytes);
            // The extra read tells a file of exactly maxBytes from a larger one: with a limit of
            // 1024, a 1024-byte file is returned and a 1025-byte file gives null.
            return in.read() == -1 ? bytes : null;
        }
    }

    /** Writes a temp file beside the target, then moves it over the target in one step. */
    public static void writeAtomically(final Path file, final byte[] bytes) throws IOException {
        // Example: "server.properties" uses ".server.properties.ultitools-tmp". Keeping the temp
        // in the same directory keeps the move on one file system, which ATOMIC_MOVE needs.
        Path temp = file.resolveSibling("." + file.getFileName() + ".ultitools-tmp");
        try {
            // A leftover temp (or a link squatting its name) is removed, and CREATE_NEW makes
            // sure the bytes go into a new file.
            Files.deleteIfExists(temp);
            Files.write(temp, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // This removes the temp when the write or the move failed. After a successful move it
            // is already gone.
            Files.deleteIfExists(temp);
        }
    }

    /** The SHA-256 of the bytes as 64 lower-case hex characters. */
    public static String version(final byte[] bytes) {
        try {
            // The 32 digest bytes give the 64 hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is required by the Java runtime", impossible);
        }
    }

    /** The outcome of one operation and, when it is {@link Outcome#OK}, what it produced. */
    public static final class Result {
        private final Outcome outcome;
        private final String content;
        private final String version;
        private final List<Entry> entries;

        private Result(final Outcome outcome) {
            this(outcome, null, null, null);
        }

        private Result(final Outcome outcome, final String content, final String version,
                       final List<Entry> entries) {
            this.outcome = outcome;
            this.content = content;
            this.version = version;
            // Entries are never null. They are empty for every result but a listing.
            this.entries = entries == null ? Collections.emptyList() : Collections.unmodifiableList(entries);
        }

        public Outcome getOutcome() {
            return outcome;
        }

        /** The text a read returned. */
        public String getContent() {
            return content;
        }

        /** The version a read found or a write left. */
        public String getVersion() {
            return version;
        }

        /** The entries a listing found. */
        public List<Entry> getEntries() {
            return entries;
        }
    }

    /** One directory entry. */
    public static final class Entry {
        private final Path path;
        private final boolean directory;
        private final long size;
        private final long modified;

        private Entry(final Path path, final boolean directory, final long size, final long modified) {
            this.path = path;
            this.directory = directory;
            this.size = size;
            this.modified = modified;
        }

        public Path getPath() {
            return path;
        }

        public boolean isDirectory() {
            return directory;
        }

        /** The size in bytes; 0 for a directory. */
        public long getSize() {
            return size;
        }

        /** The last modification in epoch milliseconds. */
        public long getModified() {
            return modified;
        }
    }
}
