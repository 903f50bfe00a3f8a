/*
 * Serves three agent requests: listing the configuration files that loaded modules register,
 * describing the entries of one such file, and applying a batch of key changes to one file. Each
 * handler checks its payload on the calling thread and then queues the work on the configuration
 * executor, where replies for accepted work are sent. The tree and the path lookup both derive
 * client paths from the same modules and registrations through publishedPath, so a path can be
 * read or written only if it resolves the way the tree publishes it. Updates are optimistic: the
 * client returns the version it read, and the file is loaded, compared, written and reloaded by
 * its module while a per-file monitor is held.
 */
package com.galritro.ultitools.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.galritro.ultitools.abstracts.AbstractConfigEntity;
import com.galritro.ultitools.abstracts.UltiToolsPlugin;
import com.galritro.ultitools.config.document.ConfigDocument;
import com.galritro.ultitools.config.document.ConfigLoadResult;
import com.galritro.ultitools.config.document.OperatorFileWriter;
import com.galritro.ultitools.config.document.OwnedPaths;
import com.galritro.ultitools.entities.Capability;
import com.galritro.ultitools.exceptions.ConfigurationException;
import com.galritro.ultitools.exceptions.ErrorCode;
import com.galritro.ultitools.manager.ConfigManager;
import com.galritro.ultitools.manager.RemoteActionLog;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

/** Configuration operations for the agent. */
final class RemoteConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(RemoteConfigHandler.class.getName());

    /** Serializes reads and writes per physical file, shared across handler instances. */
    private static final Map<String, Object> FILE_LOCKS = new ConcurrentHashMap<>();

    /**
     * Reply size caps: when the tree or the entry list reaches its cap, the loop stops and the
     * extra items are left out without any notice in the reply.
     */
    private static final int ENTRIES_MAX = 2000;
    private static final int TREE_PLUGINS_MAX = 1000;
    private static final int TREE_FILES_MAX = 200;
    /**
     * Decoding limits: the changes array may hold up to CHANGES_MAX items, and keys, string values
     * and list items are measured in code points. MESSAGE_MAX is the cap that bounded applies to
     * every message sent back.
     */
    private static final int CHANGES_MAX = 500;
    private static final int KEY_MAX = 256;
    private static final int TEXT_MAX = 8192;
    private static final int LIST_MAX = 500;
    private static final int LIST_ITEM_MAX = 1024;
    private static final int MESSAGE_MAX = 500;

    /**
     * These fixed texts serve both as reply messages and as audit reasons. UNREADABLE is sent
     * under the code config_invalid, the same code as CONFIG_INVALID.
     */
    private static final String PATH_NOT_ALLOWED = "Only configuration files registered by a loaded module can be read or edited.";
    private static final String NOT_FOUND = "The configuration file does not exist.";
    private static final String CONFIG_INVALID = "The configuration file is not valid YAML.";
    private static final String UNREADABLE = "The configuration file cannot be read.";
    private static final String FILE_CHANGED = "The file changed since it was read; read its entries again.";
    private static final String WRITE_DENIED = "The server cannot write this configuration file.";
    /**
     * This text opens a parenthesis that reload closes after the file name and exception type.
     */
    private static final String NOT_RELOADED = "Saved to the file, but the module did not reload it (";
    private static final String INTERNAL = "The request could not be processed.";

    /**
     * Every audit line written by UpdateAudit names this actor.
     */
    private static final String PANEL_ACTOR = "panel";

    /**
     * The supplier is called again on each tree and lookup, so every request sees the module set
     * as it is at that moment. When actionLog is null, no audit lines are written.
     */
    private final Supplier<List<UltiToolsPlugin>> modules;
    private final ConfigManager configs;
    private final Executor configThread;
    private final File serverRoot;
    private final Consumer<RemoteActionLog.Entry> actionLog;

    RemoteConfigHandler(Supplier<List<UltiToolsPlugin>> modules, ConfigManager configs,
                        Executor configThread) {
        // The server root defaults to the working directory of the JVM. All published paths are
        // relative to this root.
        this(modules, configs, configThread, new File(System.getProperty("user.dir")));
    }

    RemoteConfigHandler(Supplier<List<UltiToolsPlugin>> modules, ConfigManager configs,
                        Executor configThread, File serverRoot) {
        // A null action log turns auditing off, because UpdateAudit.record returns early when the
        // sink is null.
        this(modules, configs, configThread, serverRoot, null);
    }

    RemoteConfigHandler(Supplier<List<UltiToolsPlugin>> modules, ConfigManager configs,
                        Executor configThread, File serverRoot, Consumer<RemoteActionLog.Entry> actionLog) {
        this.modules = modules;
        this.configs = configs;
        this.configThread = configThread;
        this.serverRoot = serverRoot;
        this.actionLog = actionLog;
    }

    /** Registers the configuration operations. */
    void register(AgentMessageRouter router) {
        // Each reply type is the operation name followed by ".result".
        router.register("config.tree", this::handleTree);
        router.register("config.entries", this::handleEntries);
        router.register("config.update", this::handleUpdate);
    }

    // ---- config.tree ------------------------------------------------------

    private void handleTree(CloudRequest request, CloudChannel channel) {
        // The tree takes no payload fields. The payload is checked against an empty key list here,
        // on the calling thread, before any work is queued.
        new PayloadReader(request.id(), request.payload()).keys();
        String id = request.id();
        onConfigThread(channel, id, "config.tree.result", () -> {
            try {
                // The tree is built on the configuration executor. Any runtime failure while
                // building it is answered as internal_error instead of escaping the task.
                channel.replyOk(id, "config.tree.result", tree());
            } catch (RuntimeException failure) {
                failed(channel, id, "config.tree.result", failure);
            }
        });
    }

    /**
     * Modules appear in name order. Within a module, files are sorted by their registered config
     * path key, not by their published path. Each file's name is the last segment of its published
     * path.
     */
    private JsonElement tree() {
        JsonArray plugins = new JsonArray();
        for (Map.Entry<String, UltiToolsPlugin> module : modulesByName().entrySet()) {
            UltiToolsPlugin plugin = module.getValue();
            Map<String, AbstractConfigEntity> registered = configs.getAllConfigEntities(plugin);
            if (registered == null || registered.isEmpty()) {
                continue;
            }
            JsonArray files = new JsonArray();
            // Sorting a copy keeps the file order stable whatever map type the manager returns.
            for (String configPath : new TreeMap<>(registered).keySet()) {
                String published = publishedPath(plugin, configPath);
                if (published == null) {
                    continue;
                }
                JsonObject file = new JsonObject();
                file.addProperty("path", published);
                // When the path has no slash, lastIndexOf returns -1 and +1 gives 0, so the whole
                // path is kept. For example, "plugins/X/config.yml" becomes "config.yml", and
                // "config.yml" stays "config.yml".
                file.addProperty("name", published.substring(published.lastIndexOf('/') + 1));
                files.add(file);
                // The check comes after the add, so a module lists at most TREE_FILES_MAX files.
                if (files.size() >= TREE_FILES_MAX) {
                    break;
                }
            }
            // A module with registrations appears even when none of its files can be published.
            JsonObject entry = new JsonObject();
            entry.addProperty("name", module.getKey());
            entry.add("files", files);
            plugins.add(entry);
            // As with files, the cap is checked after the add, so at most TREE_PLUGINS_MAX modules
            // are returned.
            if (plugins.size() >= TREE_PLUGINS_MAX) {
                break;
            }
        }
        JsonObject data = new JsonObject();
        data.add("plugins", plugins);
        return data;
    }

    /** Plugins in name order. A null plugin, or one without a name, is skipped. */
    private Map<String, UltiToolsPlugin> modulesByName() {
        // A TreeMap orders modules by name. If two loaded plugins share a name, the later one in
        // the list replaces the earlier, and only it is published.
        Map<String, UltiToolsPlugin> byName = new TreeMap<>();
        List<UltiToolsPlugin> loaded = modules.get();
        // A null list from the supplier is treated as no modules loaded.
        if (loaded == null) {
            return byName;
        }
        for (UltiToolsPlugin plugin : loaded) {
            if (plugin != null && plugin.getPluginName() != null) {
                byName.put(plugin.getPluginName(), plugin);
            }
        }
        return byName;
    }

    // ---- config.entries ---------------------------------------------------

    private void handleEntries(CloudRequest request, CloudChannel channel) {
        PayloadReader reader = new PayloadReader(request.id(), request.payload());
        reader.keys("path");
        // The path must be 1 to 512 characters long and match SERVER_PATH. A bad path fails here,
        // before anything is queued.
        String path = reader.string("path", 1, 512, ContractPrimitives.SERVER_PATH);
        String id = request.id();
        onConfigThread(channel, id, "config.entries.result", () -> {
            try {
                entries(channel, id, path);
            } catch (RuntimeException failure) {
                failed(channel, id, "config.entries.result", failure);
            }
        });
    }

    private void entries(CloudChannel channel, String replyTo, String path) {
        // An unknown path and a path outside the server root get the same path_not_allowed answer.
        Registered registered = lookup(path);
        if (registered == null) {
            channel.replyError(replyTo, "config.entries.result", "path_not_allowed", PATH_NOT_ALLOWED, null);
            return;
        }
        ConfigLoadResult loaded = ConfigDocument.load(registered.file.toPath());
        // Failed load states map to error codes: ABSENT gives not_found, while UNREADABLE and
        // UNPARSEABLE both give config_invalid with different messages.
        switch (loaded.state()) {
            case ABSENT -> {
                channel.replyError(replyTo, "config.entries.result", "not_found", NOT_FOUND, null);
                return;
            }
            case UNREADABLE -> {
                channel.replyError(replyTo, "config.entries.result", "config_invalid", UNREADABLE, null);
                return;
            }
            case UNPARSEABLE -> {
                channel.replyError(replyTo, "config.entries.result", "config_invalid", CONFIG_INVALID, null);
                return;
            }
            default -> { /* any other state has a document to describe */ }
        }
        // describe pairs the module's registered entity with the parsed document to produce the
        // entries sent to the client.
        List<RemoteConfigEntries.Entry> entries = RemoteConfigEntries.describe(registered.entity, loaded.document());
        JsonArray wire = new JsonArray();
        for (RemoteConfigEntries.Entry entry : entries) {
            wire.add(entry.toWire());
            if (wire.size() >= ENTRIES_MAX) {
                break;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("path", path);
        data.add("entries", wire);
        // The fingerprint is returned as version. An update must send it back unchanged as
        // baseVersion, or it is refused with file_changed.
        data.addProperty("version", loaded.fingerprint());
        channel.replyOk(replyTo, "config.entries.result", data);
    }

    // ---- config.update ----------------------------------------------------

    private void handleUpdate(CloudRequest request, CloudChannel channel) {
        PayloadReader reader = new PayloadReader(request.id(), request.payload());
        // Only these three fields are allowed. All decoding happens on the calling thread, so a
        // malformed change rejects the whole frame before any work is queued.
        reader.keys("path", "baseVersion", "changes");
        String path = reader.string("path", 1, 512, ContractPrimitives.SERVER_PATH);
        // baseVersion must be exactly 64 characters matching SHA256_HEX, the same form compared
        // against the loaded fingerprint.
        String baseVersion = reader.string("baseVersion", 64, 64, ContractPrimitives.SHA256_HEX);
        List<Change> changes = changes(reader.array("changes", 1, CHANGES_MAX), request.id());
        String id = request.id();
        onConfigThread(channel, id, "config.update.result", () -> {
            // A fresh audit per request keeps it to one line. If the failure came after the line
            // was already written, for example from a reply call, this denial is dropped because
            // the audit is already marked as recorded.
            UpdateAudit audit = new UpdateAudit(path);
            try {
                update(channel, id, path, baseVersion, changes, audit);
            } catch (RuntimeException failure) {
                audit.denied(INTERNAL);
                failed(channel, id, "config.update.result", failure);
            }
        });
    }

    private void update(CloudChannel channel, String replyTo, String path, String baseVersion,
                        List<Change> changes, UpdateAudit audit) {
        // The lookup runs before the lock is taken, because the lock is keyed by the file the
        // lookup resolves.
        Registered registered = lookup(path);
        if (registered == null) {
            refuseUpdate(channel, replyTo, audit, "path_not_allowed", PATH_NOT_ALLOWED);
            return;
        }
        Path file = registered.file.toPath();
        // The monitor is held across the load, the fingerprint comparison, the writability check,
        // the write and the module reload. Two updates to the same file therefore run one after
        // the other, and the second fails with file_changed if it was based on the version the
        // first replaced.
        synchronized (lockFor(file)) {
            ConfigLoadResult loaded = ConfigDocument.load(file);
            switch (loaded.state()) {
                case ABSENT -> {
                    refuseUpdate(channel, replyTo, audit, "not_found", NOT_FOUND);
                    return;
                }
                case UNREADABLE -> {
                    refuseUpdate(channel, replyTo, audit, "config_invalid", UNREADABLE);
                    return;
                }
                case UNPARSEABLE -> {
                    refuseUpdate(channel, replyTo, audit, "config_invalid", CONFIG_INVALID);
                    return;
                }
                default -> { /* any other state may be written */ }
            }
            // A stale baseVersion refuses the whole batch, so no key is written.
            if (!baseVersion.equals(loaded.fingerprint())) {
                // The panel must read the file again before retrying.
                refuseUpdate(channel, replyTo, audit, "file_changed", FILE_CHANGED);
                return;
            }
            if (!Files.isWritable(file)) {
                // Refused before touching the file.
                refuseUpdate(channel, replyTo, audit, "write_denied", WRITE_DENIED);
                return;
            }
            write(channel, replyTo, registered, loaded, changes, audit);
        }
    }

    /**
     * Each change is checked first by RemoteConfigEntries.check and then by the module's entity.
     * All accepted values are written in one writer call, and refused keys are reported with their
     * reason. Some keys can be written while others are refused, which gives a partial reply.
     */
    private void write(CloudChannel channel, String replyTo, Registered registered, ConfigLoadResult loaded,
                       List<Change> changes, UpdateAudit audit) {
        List<RemoteConfigEntries.Entry> entries = RemoteConfigEntries.describe(registered.entity, loaded.document());
        List<KeyResult> results = new ArrayList<>();
        List<Accepted> accepted = new ArrayList<>();
        for (Change change : changes) {
            RemoteConfigEntries.Entry entry = RemoteConfigEntries.find(entries, change.key);
            String problem = RemoteConfigEntries.check(change.value, entry);
            if (problem == null) {
                // The entity is asked only after the structural check passes, so the module never
                // sees a value of the wrong shape for its entry.
                problem = entityRefusal(registered.entity, change, entry);
            }
            if (problem == null) {
                accepted.add(new Accepted(entry, change.value));
                results.add(new KeyResult(change.key, true, null));
            } else {
                results.add(new KeyResult(change.key, false, bounded(problem)));
            }
        }
        // When nothing is accepted, the file is not touched and the reply carries the version that
        // was read, which stays valid for a retry.
        String version = loaded.fingerprint();
        String notReloaded = null;
        if (!accepted.isEmpty()) {
            OperatorFileWriter.Result result;
            try {
                // The fingerprint is passed again so that the writer can report FILE_CHANGED
                // itself, which covers edits that do not go through FILE_LOCKS. The callback sets
                // each accepted value after converting it with plain for the entry's kind.
                result = OperatorFileWriter.write(registered.file.toPath(), owned(accepted), loaded.fingerprint(),
                        document -> {
                            for (Accepted write : accepted) {
                                document.set(write.entry.path(),
                                        RemoteConfigEntries.plain(write.value, write.entry.kind()));
                            }
                        });
            } catch (IOException failure) {
                // Only the exception's class name is logged and the client gets the generic
                // WRITE_DENIED text, so exception messages stay out of both.
                LOGGER.warning("UltiCloud: could not write configuration file " + registered.file.getName()
                        + ": " + failure.getClass().getSimpleName());
                refuseUpdate(channel, replyTo, audit, "write_denied", WRITE_DENIED);
                return;
            }
            if (result.outcome() == OperatorFileWriter.Outcome.FILE_CHANGED) {
                refuseUpdate(channel, replyTo, audit, "file_changed", FILE_CHANGED);
                return;
            }
            if (!result.applied()) {
                refuseUpdate(channel, replyTo, audit, "write_denied", writeDenied(result.reason()));
                return;
            }
            version = result.fingerprint();
            // The module reloads only after a successful write. A reload failure does not undo the
            // write and comes back as the note on the reply.
            notReloaded = reload(registered);
        }
        JsonObject data = keysData(results, version);
        // The audit line says allowed whenever at least one key was written, even if other keys in
        // the batch were refused.
        if (accepted.isEmpty()) {
            audit.denied(nothingWritten(results));
        } else {
            audit.allowed();
        }
        // Partial covers both some keys refused and every key refused. With at least one change,
        // an empty accepted list always gives a partial reply.
        boolean allOk = accepted.size() == results.size();
        if (allOk) {
            channel.replyOk(replyTo, "config.update.result", data, notReloaded);
        } else {
            channel.replyPartial(replyTo, "config.update.result", data, null, notReloaded);
        }
    }

    /** Message for a write the file writer refused, bounded in length. */
    private static String writeDenied(String reason) {
        // Without a reason from the writer, the generic text is used. Otherwise the reason is
        // wrapped, for example "Nothing was written: <reason>.", and bounded.
        if (reason == null || reason.isEmpty()) {
            return WRITE_DENIED;
        }
        return bounded("Nothing was written: " + reason + ".");
    }

    /** Records the refusal in the audit log and answers with an error. */
    private static void refuseUpdate(CloudChannel channel, String replyTo, UpdateAudit audit,
                                     String code, String message) {
        audit.denied(message);
        channel.replyError(replyTo, "config.update.result", code, message, null);
    }

    /** Never-empty reason for an audit line when nothing was written. */
    private static String nothingWritten(List<KeyResult> results) {
        // For example, results ("a", "too long") and ("b", "bad") give "No key was written: a (too
        // long); b (bad)." The whole text is then cut to MESSAGE_MAX.
        StringBuilder reason = new StringBuilder("No key was written:");
        String separator = " ";
        for (KeyResult result : results) {
            reason.append(separator).append(result.key).append(" (").append(result.message).append(')');
            separator = "; ";
        }
        return bounded(reason.append('.').toString());
    }

    private String entityRefusal(AbstractConfigEntity entity, Change change, RemoteConfigEntries.Entry entry) {
        // The proposal holds only this one key with the raw value sent by the client, so the
        // module judges each change separately. A null return means the module accepted it.
        JsonObject proposal = new JsonObject();
        proposal.add(change.key, change.value);
        try {
            entity.validateProposedProperties(proposal);
            return null;
        } catch (ConfigurationException refusal) {
            LOGGER.fine("UltiCloud: configuration value refused for " + entry.key()
                    + ": " + refusal.getErrorCode());
            return refusalText(refusal);
        } catch (RuntimeException failure) {
            LOGGER.fine("UltiCloud: configuration value check failed for " + entry.key()
                    + ": " + failure.getClass().getName());
            // Failures other than ConfigurationException return a fixed phrase, so exception
            // details never reach the client.
            return "the value could not be used";
        }
    }

    /** Describes the refusal by the module's {@link ErrorCode} rather than by its message. */
    private static String refusalText(ConfigurationException refusal) {
        ErrorCode code = refusal.getErrorCode();
        if (code == null) {
            return "the module refused this value";
        }
        // Locale.ROOT keeps the lowercasing the same on every server locale. The module's own
        // exception message is never sent.
        return "the module refused this value (" + code.getDefaultMessage().toLowerCase(Locale.ROOT) + ")";
    }

    private static OwnedPaths owned(List<Accepted> accepted) {
        // Only the document paths of accepted entries are passed to the writer as owned.
        OwnedPaths.Builder owned = OwnedPaths.builder();
        for (Accepted write : accepted) {
            owned.value(write.entry.path());
        }
        return owned.build();
    }

    /** The file is already written when this runs; a failure is reported as a note, not thrown. */
    private String reload(Registered registered) {
        try {
            registered.entity.reload();
            return null;
        } catch (IOException | RuntimeException failure) {
            LOGGER.warning("UltiCloud: configuration saved but module " + registered.module.getPluginName()
                    + " did not reload it: " + registered.file.getName()
                    + ": " + failure.getClass().getSimpleName());
            return bounded(NOT_RELOADED + registered.file.getName() + ": " + failure.getClass().getSimpleName()
                    + "); it keeps running its previous values until the file is fixed and reloaded.");
        }
    }

    /**
     * A missing message is written as an explicit JSON null, so every key object carries key, ok
     * and message.
     */
    private static JsonObject keysData(List<KeyResult> results, String version) {
        JsonArray keys = new JsonArray();
        for (KeyResult result : results) {
            JsonObject key = new JsonObject();
            key.addProperty("key", result.key);
            key.addProperty("ok", result.ok);
            if (result.message == null) {
                key.add("message", JsonNull.INSTANCE);
            } else {
                key.addProperty("message", result.message);
            }
            keys.add(key);
        }
        JsonObject data = new JsonObject();
        data.add("keys", keys);
        data.addProperty("version", version);
        return data;
    }

    // ---- Path resolution --------------------------------------------------

    /**
     * Resolves a client path to a registration published the same way as in {@code tree}; a path that
     * names no such registration resolves to null.
     */
    private Registered lookup(String path) {
        // The map is rebuilt on each call. Modules are taken in name order and registrations in
        // key order, and the first registration to publish a given path wins. Unlike tree, nothing
        // is capped here, so a file cut from the tree by TREE_FILES_MAX still resolves.
        Map<String, Registered> published = new LinkedHashMap<>();
        for (Map.Entry<String, UltiToolsPlugin> module : modulesByName().entrySet()) {
            UltiToolsPlugin plugin = module.getValue();
            Map<String, AbstractConfigEntity> registered = configs.getAllConfigEntities(plugin);
            if (registered == null) {
                continue;
            }
            for (Map.Entry<String, AbstractConfigEntity> entity : new TreeMap<>(registered).entrySet()) {
                String publishedPath = publishedPath(plugin, entity.getKey());
                if (publishedPath == null || published.containsKey(publishedPath)) {
                    continue;
                }
                published.put(publishedPath,
                        new Registered(plugin, entity.getValue(), new File(plugin.getResourceFolderPath(), entity.getKey())));
            }
        }
        return published.get(path);
    }

    /**
     * The path of a registration relative to the server root. Null when the file lies outside the root
     * or the server path grammar rejects it: a path that cannot be published cannot be read.
     */
    private String publishedPath(UltiToolsPlugin module, String configFilePath) {
        String folder = module.getResourceFolderPath();
        if (folder == null || configFilePath == null) {
            return null;
        }
        // Both paths are made absolute and normalized, so "..", "." and relative segments are
        // resolved before the root check. Symbolic links are not resolved by normalize.
        Path root = serverRoot.toPath().toAbsolutePath().normalize();
        Path file = new File(folder, configFilePath).toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements. With root /srv, a file under /srv2 is
        // rejected, and folder /srv/plugins/X with "../../../etc/x" normalizes outside the root
        // and returns null.
        if (!file.startsWith(root)) {
            return null;
        }
        // Separators are turned into "/" so published paths look the same on every platform. For
        // example, root /srv and file /srv/plugins/X/config.yml give "plugins/X/config.yml". The
        // result is empty when the file is the root itself.
        String published = root.relativize(file).toString().replace(File.separatorChar, '/');
        if (published.isEmpty() || !ContractPrimitives.SERVER_PATH.matcher(published).matches()) {
            return null;
        }
        return published;
    }

    private static Object lockFor(Path file) {
        String key;
        try {
            // toRealPath resolves symbolic links, so two names for one existing file share a
            // monitor. For a missing file it throws, and the normalized absolute path is used
            // instead.
            key = file.toRealPath().toString();
        } catch (IOException absent) {
            key = file.toAbsolutePath().normalize().toString();
        }
        Object monitor = FILE_LOCKS.get(key);
        if (monitor == null) {
            Object created = new Object();
            // If two threads create monitors at the same time, putIfAbsent keeps the first one
            // stored. The other thread gets that stored monitor back and drops its own, so both
            // lock the same object.
            monitor = FILE_LOCKS.putIfAbsent(key, created);
            if (monitor == null) {
                monitor = created;
            }
        }
        return monitor;
    }

    // ---- Confinement ------------------------------------------------------

    /** Runs the work on the configuration executor; a rejected task is answered with an internal error. */
    private void onConfigThread(CloudChannel channel, String replyTo, String type, Runnable work) {
        // When the executor rejects the task, the error reply is sent on the calling thread. For
        // updates, no audit line is written in that case, because the audit is created inside the
        // work.
        try {
            configThread.execute(work);
        } catch (RejectedExecutionException rejected) {
            LOGGER.warning("UltiCloud: configuration request rejected: the server thread is not available.");
            channel.replyError(replyTo, type, "internal_error", INTERNAL, null);
        }
    }

    private void failed(CloudChannel channel, String replyTo, String type, RuntimeException failure) {
        // Only the exception class is logged, and the client gets the fixed INTERNAL message.
        LOGGER.warning("UltiCloud: configuration request failed (" + type + "), exception=" + failure.getClass().getName());
        channel.replyError(replyTo, type, "internal_error", INTERNAL, null);
    }

    // ---- Decoding ---------------------------------------------------------

    private static List<Change> changes(JsonArray items, String id) {
        // Each item must be an object with exactly the fields "key" and "value". Any deviation
        // rejects the whole frame, not just that change. Duplicate keys are kept as separate
        // changes, each checked and reported on its own.
        List<Change> changes = new ArrayList<>();
        for (JsonElement item : items) {
            if (item == null || !item.isJsonObject()) {
                throw invalid(id);
            }
            JsonObject change = item.getAsJsonObject();
            if (!change.keySet().equals(new HashSet<>(Arrays.asList("key", "value")))) {
                throw invalid(id);
            }
            JsonElement key = change.get("key");
            if (key == null || !key.isJsonPrimitive() || !key.getAsJsonPrimitive().isString()) {
                throw invalid(id);
            }
            String text = key.getAsString();
            // Length is counted in code points. For example, 256 characters outside the BMP take
            // 512 chars but count as 256 and pass.
            if (!RemoteConfigEntries.usableKey(text) || text.codePointCount(0, text.length()) > KEY_MAX) {
                throw invalid(id);
            }
            changes.add(new Change(text, value(change.get("value"), id)));
        }
        return changes;
    }

    /**
     * Accepted values are null, strings up to TEXT_MAX code points, numbers that BigDecimal can
     * parse, booleans, and arrays of up to LIST_MAX strings. Objects, nested arrays and non-string
     * list items throw. A missing value and an explicit JSON null are treated differently: only
     * the missing value is rejected.
     */
    private static JsonElement value(JsonElement value, String id) {
        if (value == null) {
            throw invalid(id);
        }
        if (value.isJsonNull()) {
            return value.deepCopy();
        }
        if (value.isJsonPrimitive()) {
            if (value.getAsJsonPrimitive().isString()) {
                String text = value.getAsString();
                if (text.codePointCount(0, text.length()) > TEXT_MAX) {
                    throw invalid(id);
                }
                return value.deepCopy();
            }
            if (value.getAsJsonPrimitive().isNumber()) {
                try {
                    // The parsed BigDecimal is discarded. The call only decides whether the
                    // literal is accepted.
                    new BigDecimal(value.getAsString());
                } catch (NumberFormatException notANumber) {
                    // A number literal that BigDecimal cannot parse is rejected.
                    throw invalid(id);
                }
                return value.deepCopy();
            }
            if (value.getAsJsonPrimitive().isBoolean()) {
                return value.deepCopy();
            }
            throw invalid(id);
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            if (array.size() > LIST_MAX) {
                throw invalid(id);
            }
            // The list is rebuilt from its strings, so the stored change holds only checked string
            // items.
            JsonArray copy = new JsonArray();
            for (JsonElement item : array) {
                if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()
                        || item.getAsString().codePointCount(0, item.getAsString().length()) > LIST_ITEM_MAX) {
                    throw invalid(id);
                }
                copy.add(item.getAsString());
            }
            return copy;
        }
        throw invalid(id);
    }

    private static InvalidFrameException invalid(String id) {
        // Every schema failure gets the same code and message, tied to the request id.
        return new InvalidFrameException("invalid_message", id, "Payload does not match the message schema.");
    }

    // ---- Support ----------------------------------------------------------

    private static String bounded(String message) {
        if (message == null) {
            return null;
        }
        // Cutting at a code-point offset never splits a surrogate pair. For example, a message of
        // 600 code points keeps its first 500.
        return message.codePointCount(0, message.length()) > MESSAGE_MAX
                ? message.substring(0, message.offsetByCodePoints(0, MESSAGE_MAX)) : message;
    }

    /**
     * Ties a published path to the module, its registered entity, and the file built from the
     * module's resource folder and registration key.
     */
    private static final class Registered {
        private final UltiToolsPlugin module;
        private final AbstractConfigEntity entity;
        private final File file;

        private Registered(UltiToolsPlugin module, AbstractConfigEntity entity, File file) {
            this.module = module;
            this.entity = entity;
            this.file = file;
        }
    }

    /** Writes the {@code config.update} audit line, at most once per request. */
    private final class UpdateAudit {

        private final String path;
        /**
         * The flag is not synchronized. Each UpdateAudit is created and used inside a single
         * queued task.
         */
        private boolean recorded;

        private UpdateAudit(String path) {
            this.path = path;
        }

        private void allowed() {
            record(RemoteActionLog.Entry.allowed(Capability.FILE_WRITE, "config.update", path, PANEL_ACTOR));
        }

        private void denied(String reason) {
            record(RemoteActionLog.Entry.denied(Capability.FILE_WRITE, "config.update", path, PANEL_ACTOR, reason));
        }

        private void record(RemoteActionLog.Entry entry) {
            // The sink is read once. recorded is set before the call, so a sink that throws still
            // counts as recorded and is never retried for this request.
            Consumer<RemoteActionLog.Entry> sink = actionLog;
            if (recorded || sink == null) {
                return;
            }
            recorded = true;
            try {
                sink.accept(entry);
            } catch (RuntimeException unwritable) {
                // An unavailable log must not stop the change it was recording.
                LOGGER.warning("UltiCloud: an action-log entry could not be recorded ("
                        + unwritable.getClass().getSimpleName() + ").");
            }
        }
    }

    /**
     * One decoded change: a key that passed usableKey and the length limit, and a value that
     * passed value().
     */
    private static final class Change {
        private final String key;
        private final JsonElement value;

        private Change(String key, JsonElement value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * The entry supplies the document path and kind used to write the value.
     */
    private static final class Accepted {
        private final RemoteConfigEntries.Entry entry;
        private final JsonElement value;

        private Accepted(RemoteConfigEntries.Entry entry, JsonElement value) {
            this.entry = entry;
            this.value = value;
        }
    }

    /**
     * message is null when ok is true, and a bounded reason otherwise.
     */
    private static final class KeyResult {
        private final String key;
        private final boolean ok;
        private final String message;

        private KeyResult(String key, boolean ok, String message) {
            this.key = key;
            this.ok = ok;
            this.message = message;
        }
    }
}
