package com.galritro.ultitools.manager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.galritro.ultitools.entities.Capability;
import com.galritro.ultitools.utils.ContractPrimitives;
import com.galritro.ultitools.utils.PayloadReader;
import com.galritro.ultitools.utils.PluginInitiationUtils;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Strategy for UltiCloud's {@code server.properties} messages.
 *
 * <p>{@link #get} reads {@code server.properties} and returns a typed view of
 * the readable keys together with the writable keys and the file version.
 * {@link #update} writes a set of changes against a base version.
 */
final class RemotePropertiesHandler implements CloudRequestHandler {

    /**
     * Only fine-level lines about omitted values and warnings for a failing action log are written
     * through this logger.
     */
    private static final Logger LOGGER = Logger.getLogger(RemotePropertiesHandler.class.getName());

    private static final String PROPERTIES_GET = "properties.get";
    private static final String PROPERTIES_GET_RESULT = "properties.get.result";
    private static final String PROPERTIES_UPDATE = "properties.update";
    private static final String PROPERTIES_UPDATE_RESULT = "properties.update.result";

    /**
     * Counted in code points; any longer reason is cut to this many before it is sent or recorded.
     */
    private static final int MAX_MESSAGE_LENGTH = 500;

    /** Every record made here is attributed to the panel. */
    private static final String PANEL_ACTOR = "panel";

    /** The target an audited read names; it reads one fixed file and has no selector. */
    private static final String GET_TARGET = "server.properties";

    /** The longest text value, in code points, that is sent to or accepted from the panel. */
    private static final int MAX_TEXT_LENGTH = 256;

    /** Each readable key with the value shape the panel may render it as. */
    private static final Map<String, KeySpec> READABLE = readableSpecs();

    private final ServerPropertiesManager properties;
    private final Consumer<RemoteActionLog.Entry> actionLog;
    private final BooleanSupplier readsAudited;

    /** Reads are recorded only while panel messages are being accepted. */
    RemotePropertiesHandler(final ServerPropertiesManager properties,
                            final Consumer<RemoteActionLog.Entry> actionLog) {
        // The supplier is asked again on every read, so a change in whether panel messages are
        // accepted takes effect on the next request.
        this(properties, actionLog, PluginInitiationUtils::isAcceptingPanelMessages);
    }

    /**
     * @param properties reads and writes {@code server.properties}
     * @param actionLog records each authorized action's outcome, or {@code null} when none is kept
     * @param readsAudited reports whether a read may be recorded
     */
    RemotePropertiesHandler(final ServerPropertiesManager properties,
                            final Consumer<RemoteActionLog.Entry> actionLog,
                            final BooleanSupplier readsAudited) {
        this.properties = properties;
        this.actionLog = actionLog;
        this.readsAudited = readsAudited;
    }

    @Override
    public void handle(final CloudRequest request, final CloudChannel channel) {
        if (PROPERTIES_GET.equals(request.type())) {
            get(request, channel);
        } else if (PROPERTIES_UPDATE.equals(request.type())) {
            update(request, channel);
        } else {
            // Only the two types listed in RemoteRequestHandlers.PROPERTY_TYPES are handled here;
            // any other type is refused by throwing.
            throw new IllegalArgumentException("Unhandled properties message type");
        }
    }

    private void get(final CloudRequest request, final CloudChannel channel) {
        // The payload is checked against an empty key list before the file is read, so anything
        // the reader refuses is refused without touching the file.
        new PayloadReader(request.id(), request.payload()).keys();
        ServerPropertiesManager.PropertiesSnapshot snapshot =
                properties.readVersioned(channel.limits().fileMaxBytes());
        ServerPropertiesManager.PropertiesSnapshot.Outcome outcome = snapshot.getOutcome();
        if (outcome == ServerPropertiesManager.PropertiesSnapshot.Outcome.NOT_FOUND) {
            refuseGet(channel, request.id(), "not_found", "There is no server.properties.");
            return;
        }
        if (outcome == ServerPropertiesManager.PropertiesSnapshot.Outcome.FILE_NOT_EDITABLE) {
            refuseGet(channel, request.id(), "file_not_editable",
                    "server.properties cannot be shown or edited through the panel.");
            return;
        }
        if (outcome != ServerPropertiesManager.PropertiesSnapshot.Outcome.OK) {
            // Any other failure is answered with one fixed, path-free line.
            refuseGet(channel, request.id(), "internal_error", "server.properties could not be read.");
            return;
        }

        // A value the panel could not render is omitted rather than refused, so
        // one off-contract key does not hide the others.
        JsonObject values = new JsonObject();
        // Keys missing from READABLE are skipped, so only the listed keys ever leave the server.
        for (Map.Entry<String, String> entry : snapshot.getValues().entrySet()) {
            KeySpec spec = READABLE.get(entry.getKey());
            if (spec == null) {
                continue;
            }
            Object typed = typedValue(spec, entry.getValue());
            if (typed == null) {
                LOGGER.fine("UltiCloud: a server.properties value does not match its contract type and is omitted.");
                continue;
            }
            addTyped(values, entry.getKey(), typed);
        }
        JsonArray writable = new JsonArray();
        // The writable list comes from the snapshot as is and is not filtered against READABLE.
        for (String key : snapshot.getWritable()) {
            writable.add(key);
        }
        JsonObject data = new JsonObject();
        data.add("values", values);
        data.add("writable", writable);
        data.addProperty("version", snapshot.getVersion());
        // A successful read is recorded only where reads are audited.
        if (readsAudited.getAsBoolean()) {
            auditAllowed(PROPERTIES_GET, GET_TARGET);
        }
        channel.replyOk(request.id(), PROPERTIES_GET_RESULT, data);
    }

    private void update(final CloudRequest request, final CloudChannel channel) {
        PayloadReader reader = new PayloadReader(request.id(), request.payload())
                .keys("baseVersion", "changes");
        // Exactly 64 characters of SHA-256 hex, the same form as the version a read returns.
        String baseVersion = reader.string("baseVersion", 64, 64,
                ContractPrimitives.SHA256_HEX);
        JsonObject changes = reader.object("changes");
        // Every key this returns must also be in READABLE, or the loop below throws for it.
        List<String> writable = ServerPropertiesManager.writableKeys();
        // Only writable keys may appear in the change set.
        new PayloadReader(request.id(), changes).keys(new String[0],
                writable.toArray(new String[writable.size()]));

        // The audit target names the changed keys, never their values.
        String auditTarget = keyNames(changes);

        // Every change is validated against its key's contract type before the
        // file is touched.
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
            KeySpec spec = READABLE.get(change.getKey());
            if (spec == null) {
                // This is reached only when writableKeys() and READABLE have drifted apart.
                throw new IllegalArgumentException("A writable key has no contract type");
            }
            // The LinkedHashMap keeps the order the changes arrived in.
            values.put(change.getKey(),
                    textValue(request.id(), spec, change.getKey(), change.getValue()));
        }

        ServerPropertiesManager.PropertiesUpdateResult result =
                properties.updateWithBaseVersion(baseVersion, values);
        ServerPropertiesManager.PropertiesUpdateResult.Outcome outcome = result.getOutcome();
        if (outcome == ServerPropertiesManager.PropertiesUpdateResult.Outcome.FILE_CHANGED) {
            refuseUpdate(channel, request.id(), auditTarget, "file_changed",
                    "server.properties changed after the panel read it; reload it and try again.");
            return;
        }
        if (outcome == ServerPropertiesManager.PropertiesUpdateResult.Outcome.NOT_FOUND) {
            refuseUpdate(channel, request.id(), auditTarget, "not_found", "There is no server.properties.");
            return;
        }
        if (outcome == ServerPropertiesManager.PropertiesUpdateResult.Outcome.REFUSED) {
            // A null or empty reason is replaced by a fixed line in capped.
            refuseUpdate(channel, request.id(), auditTarget, "write_denied", result.getReason());
            return;
        }

        JsonArray keys = new JsonArray();
        for (ServerPropertiesManager.PropertyKeyResult key : result.getKeys()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("key", key.getKey());
            entry.addProperty("ok", key.isOk());
            // An explicit JSON null keeps the message field present on every key entry.
            if (key.getMessage() == null) {
                entry.add("message", JsonNull.INSTANCE);
            } else {
                entry.addProperty("message", key.getMessage());
            }
            keys.add(entry);
        }
        JsonObject data = new JsonObject();
        data.add("keys", keys);
        data.addProperty("version", result.getVersion());
        // A partial acceptance is recorded as allowed; denials are recorded only
        // for the refusals above.
        auditAllowed(PROPERTIES_UPDATE, auditTarget);
        // Any outcome other than APPLIED that reaches here is sent as a partial result.
        if (outcome == ServerPropertiesManager.PropertiesUpdateResult.Outcome.APPLIED) {
            channel.replyOk(request.id(), PROPERTIES_UPDATE_RESULT, data);
        } else {
            channel.replyPartial(request.id(), PROPERTIES_UPDATE_RESULT, data, null, null);
        }
    }

    /**
     * Validates one read value against its key's contract type and returns it,
     * or {@code null} when it does not qualify. Out-of-range values are rejected
     * rather than clamped.
     */
    private static Object typedValue(final KeySpec spec, final String text) {
        // NUMBER, FLAG and CHOICE are read trimmed, while TEXT keeps its surrounding whitespace.
        String trimmed = text.trim();
        switch (spec.kind) {
            case TEXT:
                // Counted in code points, not chars.
                return text.codePointCount(0, text.length()) > MAX_TEXT_LENGTH ? null : text;
            case NUMBER:
                try {
                    // A value beyond the long range throws and is omitted. With view-distance,
                    // "40" is omitted and " 10 " yields 10.
                    long number = Long.parseLong(trimmed);
                    return number >= spec.min && number <= spec.max ? number : null;
                } catch (NumberFormatException notANumber) {
                    return null;
                }
            case FLAG:
                if ("true".equalsIgnoreCase(trimmed)) {
                    return Boolean.TRUE;
                }
                return "false".equalsIgnoreCase(trimmed) ? Boolean.FALSE : null;
            case CHOICE:
                // Locale.ROOT keeps the lowering the same on every default locale; "HARD" becomes
                // "hard".
                String lowered = trimmed.toLowerCase(Locale.ROOT);
                for (String allowed : spec.allowed) {
                    if (allowed.equals(lowered)) {
                        return lowered;
                    }
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Reads one change's value as text in the exact shape the key's contract
     * type permits, so a malformed value is refused here rather than written.
     */
    private static String textValue(final String id, final KeySpec spec,
                                    final String key, final JsonElement value) {
        // The value is wrapped under its own key so the reader's per-key checks and error
        // reporting apply to it.
        JsonObject single = new JsonObject();
        single.add(key, value);
        PayloadReader reader = new PayloadReader(id, single).keys(key);
        switch (spec.kind) {
            case TEXT:
                return reader.string(key, 0, MAX_TEXT_LENGTH, null);
            case NUMBER:
                // The number is written back in plain decimal form whatever JSON form it arrived
                // in.
                return Long.toString(reader.integer(key, spec.min, spec.max));
            case FLAG:
                // Always written as lowercase "true" or "false".
                return Boolean.toString(reader.bool(key));
            case CHOICE:
                return reader.enumValue(key, spec.allowed);
            default:
                return null;
        }
    }

    private static void addTyped(final JsonObject values, final String key, final Object typed) {
        if (typed instanceof Boolean) {
            values.addProperty(key, (Boolean) typed);
        } else if (typed instanceof Long) {
            values.addProperty(key, (Long) typed);
        } else {
            // TEXT and CHOICE values are sent as strings.
            values.addProperty(key, String.valueOf(typed));
        }
    }

    /** Each readable key and its contract type. */
    private static Map<String, KeySpec> readableSpecs() {
        Map<String, KeySpec> specs = new LinkedHashMap<>();
        specs.put("motd", new KeySpec(Kind.TEXT));
        // This is capped at Integer.MAX_VALUE even though the checks use long.
        specs.put("max-players", new KeySpec(Kind.NUMBER, 0, Integer.MAX_VALUE));
        specs.put("difficulty", new KeySpec(Kind.CHOICE, "peaceful", "easy", "normal", "hard"));
        specs.put("gamemode", new KeySpec(Kind.CHOICE, "survival", "creative", "adventure", "spectator"));
        specs.put("spawn-protection", new KeySpec(Kind.NUMBER, 0, Integer.MAX_VALUE));
        specs.put("view-distance", new KeySpec(Kind.NUMBER, 2, 32));
        specs.put("simulation-distance", new KeySpec(Kind.NUMBER, 2, 32));
        specs.put("pvp", new KeySpec(Kind.FLAG));
        specs.put("allow-flight", new KeySpec(Kind.FLAG));
        specs.put("spawn-monsters", new KeySpec(Kind.FLAG));
        specs.put("allow-nether", new KeySpec(Kind.FLAG));
        specs.put("enable-command-block", new KeySpec(Kind.FLAG));
        specs.put("online-mode", new KeySpec(Kind.FLAG));
        specs.put("white-list", new KeySpec(Kind.FLAG));
        return Collections.unmodifiableMap(specs);
    }

    /** The value shape of a readable key. */
    private enum Kind {
        TEXT, NUMBER, FLAG, CHOICE
    }

    /** One key's type card and, for {@link Kind#NUMBER}, its accepted range. */
    private static final class KeySpec {
        private final Kind kind;
        private final long min;
        private final long max;
        private final String[] allowed;

        private KeySpec(final Kind kind) {
            // For kinds other than NUMBER, min and max stay 0 and are never read.
            this(kind, 0, 0, new String[0]);
        }

        private KeySpec(final Kind kind, final long min, final long max) {
            this(kind, min, max, new String[0]);
        }

        private KeySpec(final Kind kind, final String... allowed) {
            this(kind, 0, 0, allowed);
        }

        private KeySpec(final Kind kind, final long min, final long max, final String[] allowed) {
            this.kind = kind;
            this.min = min;
            this.max = max;
            // The array is cloned, so a later change to the caller's array cannot alter the spec.
            this.allowed = allowed.clone();
        }
    }

    private static void error(final CloudChannel channel, final String replyTo,
                              final String type, final String code, final String message) {
        channel.replyError(replyTo, type, code, capped(message), null);
    }

    /** Replies with the capped reason and records the denial. */
    private void refuseUpdate(final CloudChannel channel, final String replyTo, final String target,
                              final String code, final String message) {
        // The same capped reason goes into both the reply and the record. Capping twice leaves it
        // unchanged.
        String reason = capped(message);
        error(channel, replyTo, PROPERTIES_UPDATE_RESULT, code, reason);
        record(RemoteActionLog.Entry.denied(Capability.SERVER_PROPERTIES, PROPERTIES_UPDATE,
                target, PANEL_ACTOR, reason));
    }

    /** Refuses a read, recording the denial only where reads are audited. */
    private void refuseGet(final CloudChannel channel, final String replyTo,
                           final String code, final String message) {
        String reason = capped(message);
        // The denial is recorded before the error reply is sent.
        if (readsAudited.getAsBoolean()) {
            record(RemoteActionLog.Entry.denied(Capability.SERVER_PROPERTIES, PROPERTIES_GET,
                    GET_TARGET, PANEL_ACTOR, reason));
        }
        error(channel, replyTo, PROPERTIES_GET_RESULT, code, reason);
    }

    private void auditAllowed(final String action, final String target) {
        record(RemoteActionLog.Entry.allowed(Capability.SERVER_PROPERTIES, action, target, PANEL_ACTOR));
    }

    private void record(final RemoteActionLog.Entry entry) {
        record(actionLog, entry);
    }

    /** Records into {@code sink}; the file handler shares it. */
    static void record(final Consumer<RemoteActionLog.Entry> sink, final RemoteActionLog.Entry entry) {
        // A null log means nothing is recorded, and replies still go out.
        if (sink == null) {
            return;
        }
        try {
            sink.accept(entry);
        } catch (RuntimeException unwritable) {
            // A failing sink must not break the reply; only the exception's type is logged.
            LOGGER.log(Level.WARNING, "UltiCloud: an action-log entry could not be recorded ("
                    + unwritable.getClass().getSimpleName() + ").");
        }
    }

    /** Names the keys a change-set asks about, alphabetically, never their values. */
    private static String keyNames(final JsonObject changes) {
        List<String> names = new ArrayList<>(changes.keySet());
        // Sorting makes the same change set give the same target whatever order it arrived in;
        // {pvp, motd} gives "motd,pvp".
        Collections.sort(names);
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(name);
        }
        return joined.toString();
    }

    private static String capped(final String message) {
        // A null or empty message is replaced so that a reply never carries a blank reason.
        String safe = message == null || message.isEmpty()
                ? "The request was refused." : message;
        if (safe.codePointCount(0, safe.length()) > MAX_MESSAGE_LENGTH) {
            // The text is cut on a code-point boundary, so a surrogate pair is never split; 600
            // code points become the first 500.
            safe = safe.substring(0, safe.offsetByCodePoints(0, MAX_MESSAGE_LENGTH));
        }
        return safe;
    }
}
