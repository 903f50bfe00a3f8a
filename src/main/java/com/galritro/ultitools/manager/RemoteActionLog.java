/*
 * Turns each remote panel action into one JSON object and appends it as a line to a log file.
 * Entries are built only through the allowed and denied factories, and the presence of a reason is
 * what marks a denial. Because record is synchronized on the log, concurrent callers of one
 * instance never interleave their lines.
 */
package com.galritro.ultitools.manager;

import com.google.gson.JsonObject;
import com.galritro.ultitools.entities.Capability;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * The audit trail of what the UltiCloud panel did or was refused on this server: one JSON line an
 * action in {@code remote-actions.log}.
 */
public final class RemoteActionLog {

    private final File file;

    public RemoteActionLog(File file) {
        this.file = file;
    }

    /** Appends one entry; an UncheckedIOException when the disk refuses it. */
    public synchronized void record(Entry entry) {
        JsonObject line = new JsonObject();
        line.addProperty("time", Instant.ofEpochMilli(entry.time).toString());
        // A null reason reads as allowed; denied never passes null, so a denial always reads as
        // denied.
        line.addProperty("outcome", entry.reason == null ? "allowed" : "denied");
        // Gson writes a null capability, and any other null field here, as JSON null.
        line.addProperty("capability", entry.capability == null ? null : entry.capability.name());
        line.addProperty("action", entry.action);
        line.addProperty("target", entry.target);
        line.addProperty("actor", entry.actor);
        line.addProperty("reason", entry.reason);
        try {
            // Resolving to an absolute file gives a bare file name a parent, so the folder can be
            // created before the first write.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            // CREATE with APPEND starts the file on first use and otherwise adds to the end.
            Files.writeString(file.toPath(), line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One remote action: allowed, or denied with the reason. */
    public static final class Entry {

        private final long time;
        private final Capability capability;
        private final String action;
        private final String target;
        private final String actor;
        private final String reason;

        private Entry(Capability capability, String action, String target, String actor, String reason) {
            // The time is stamped when the entry is built, not when it is recorded.
            this.time = System.currentTimeMillis();
            this.capability = capability;
            this.action = action;
            this.target = target;
            this.actor = actor;
            this.reason = reason;
        }

        public static Entry allowed(Capability capability, String action, String target, String actor) {
            return new Entry(capability, action, target, actor, null);
        }

        public static Entry denied(Capability capability, String action, String target, String actor,
                                   String reason) {
            // A null reason becomes empty so the entry still counts as a denial.
            return new Entry(capability, action, target, actor, reason == null ? "" : reason);
        }
    }
}
