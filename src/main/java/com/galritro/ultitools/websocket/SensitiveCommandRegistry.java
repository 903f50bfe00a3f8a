package com.galritro.ultitools.websocket;

import java.util.Locale;

/**
 * Reduces an observed command line to the command's name, so an event carries only the name and
 * never the arguments, which may hold secrets.
 */
public final class SensitiveCommandRegistry {

    private SensitiveCommandRegistry() {
    }

    /**
     * The lower-cased name of one command line, without its slash, its arguments or a
     * {@code namespace:} prefix; null when the line names no command.
     */
    public static String commandName(String commandLine) {
        if (commandLine == null) {
            return null;
        }
        String line = commandLine.strip();
        // Only one leading slash is removed, so "//x" yields "/x".
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        // Splits at the first whitespace character. For example "/Minecraft:TP Alex" becomes
        // "Minecraft:TP", then "TP" below, then "tp".
        String name = line.split("\\s", 2)[0];
        // lastIndexOf returns -1 when there is no colon, which keeps the whole name. A blank line,
        // "/" or "ns:" leaves "" and returns null.
        name = name.substring(name.lastIndexOf(':') + 1);
        return name.isEmpty() ? null : name.toLowerCase(Locale.ROOT);
    }
}
