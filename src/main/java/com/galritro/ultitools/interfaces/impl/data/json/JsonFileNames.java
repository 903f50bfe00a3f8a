package com.galritro.ultitools.interfaces.impl.data.json;

import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Deriving a JSON entity's file name from its id, and saying why an id cannot name one.
 *
 * <p>The file is a flat name in its table directory. The file name is formed once, here, and the
 * derived path is checked to be directly in the directory, so an id such as {@code "../escape"}
 * cannot name a file outside the table.
 */
final class JsonFileNames {

    /** Entity files are flat JSON documents keyed by id; one place owns the extension. */
    static final String EXTENSION = ".json";

    /** The longest file name, in UTF-8 bytes, that is accepted. */
    static final int MAX_FILE_NAME_BYTES = 255;

    /**
     * Windows device names. Windows reserves them with or without an extension:
     * {@code CON.txt} is the same device as {@code CON}.
     */
    private static final Pattern WINDOWS_DEVICE_NAME = Pattern.compile(
            "(?:CON|PRN|AUX|NUL|COM[1-9\u00b9\u00b2\u00b3]|LPT[1-9\u00b9\u00b2\u00b3])");

    /** The resolver used unless one is installed — see {@link #installResolver}. */
    private static final Resolver DEFAULT_RESOLVER = Path::resolve;
    /**
     * Volatile, so a resolver installed on one thread is used by the next entityFile call on any
     * thread.
     */
    private static volatile Resolver resolver = DEFAULT_RESOLVER;

    private JsonFileNames() {
    }

    /**
     * The file of the entity keyed {@code id}, verified to be a file of that name directly in
     * {@code tableDirectory}.
     *
     * @throws InvalidPathException if the resolved path is anything else
     */
    static Path entityFile(Path tableDirectory, String id) {
        // The id is not checked here; creationRefusal runs the portable checks before calling
        // this.
        String name = id + EXTENSION;
        Path candidate = resolver.resolve(tableDirectory, name);
        Path parent = candidate.getParent();
        Path fileName = candidate.getFileName();
        // Example: id "../escape" gives the name "../escape.json", whose normalized parent is the
        // table's parent, so it is refused. The name must also come back unchanged, so a resolver
        // that alters it is refused too.
        if (parent == null || fileName == null
                || parent.getFileSystem() != tableDirectory.getFileSystem()
                || !parent.normalize().equals(tableDirectory.normalize())
                || !name.equals(fileName.toString())) {
            throw new InvalidPathException(name, "it resolves to " + candidate
                    + ", not to a file of that name directly in the table directory");
        }
        return candidate;
    }

    /**
     * Why {@code id} cannot name a JSON entity file in this table, or {@code null} when it can.
     * The phrase is specific to the failure.
     */
    static String creationRefusal(Path tableDirectory, String id) {
        if (id.isEmpty()) {
            return "it is empty";
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (isControl(c)) {
                return "it contains the control character " + unicodeEscape(c);
            }
            if (c == '/' || c == '\\') {
                return "it contains a path separator ('/' or '\\')";
            }
        }
        // Neither contains a separator, so the loop above lets them through.
        if (".".equals(id) || "..".equals(id)) {
            return "'.' and '..' name directories";
        }
        // The id is non-empty here, so this index is at least 0.
        char last = id.charAt(id.length() - 1);
        if (last == '.' || last == ' ') {
            // Windows drops both when it creates the file, so the file would not carry the id's name.
            return "it ends in a dot or a space, which Windows drops from file names";
        }
        // Only the part before the first dot is compared: "con.backup" is tested as "con" and
        // refused.
        int dot = id.indexOf('.');
        String deviceName = dot < 0 ? id : id.substring(0, dot);
        // Locale.ROOT keeps upper-casing independent of the server's default locale.
        if (WINDOWS_DEVICE_NAME.matcher(deviceName.toUpperCase(Locale.ROOT)).matches()) {
            return "'" + deviceName + "' is a Windows device name (CON, PRN, AUX, NUL, COM1-COM9, "
                    + "LPT1-LPT9, or COM or LPT followed by a superscript digit), which Windows "
                    + "reserves with or without an extension";
        }
        // The extension counts. A 250-byte id plus the 5 bytes of ".json" is exactly 255 and is
        // accepted; 251 bytes is refused. A character outside ASCII counts two to four bytes.
        int length = (id + EXTENSION).getBytes(StandardCharsets.UTF_8).length;
        if (length > MAX_FILE_NAME_BYTES) {
            return "its file name is " + length + " bytes long in UTF-8, more than the "
                    + MAX_FILE_NAME_BYTES + " bytes file systems allow";
        }
        // This runs last: after the portable rules pass, the resolver itself is tried, so a
        // refusal by this platform's paths is also reported as a reason.
        try {
            entityFile(tableDirectory, id);
        } catch (InvalidPathException e) {
            return "this server's file system cannot name its file (" + e.getMessage() + ")";
        }
        return null;
    }

    /**
     * An id for a person to read. Control characters are written as escapes rather than printed:
     * a newline in it would split the message.
     */
    static String shown(String id) {
        StringBuilder shown = new StringBuilder(id.length());
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (isControl(c)) {
                shown.append(unicodeEscape(c));
            } else {
                shown.append(c);
            }
        }
        return shown.toString();
    }

    /** C0 control characters and DEL. */
    private static boolean isControl(char c) {
        // Only 0x00-0x1F and 0x7F; the C1 range 0x80-0x9F is not treated as control.
        return c < 0x20 || c == 0x7F;
    }

    private static String unicodeEscape(char c) {
        return String.format(Locale.ROOT, "\\u%04x", (int) c);
    }

    /**
     * Replaces the way a directory and a file name are resolved to a path; {@code null} restores
     * the default {@link Path#resolve(String)}.
     */
    static void installResolver(Resolver replacement) {
        resolver = replacement == null ? DEFAULT_RESOLVER : replacement;
    }

    static void resetResolver() {
        resolver = DEFAULT_RESOLVER;
    }

    interface Resolver {
        /** Resolves a flat file name against a directory. */
        Path resolve(Path directory, String name);
    }
}
