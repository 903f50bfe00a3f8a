package com.galritro.ultitools.manager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galritro.ultitools.entities.Capability;
import com.galritro.ultitools.utils.ContractPrimitives;
import com.galritro.ultitools.utils.PayloadReader;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Strategy for UltiCloud's {@code files.*} messages, confined to the server root.
 *
 * <p>A {@code path} is relative to the server root with {@code /} separators
 * ({@link ContractPrimitives#SERVER_PATH}, 1 to 512 code points), so {@code ..} and absolute
 * paths fail the schema ({@code invalid_message}); a link out of the root and UltiTools'
 * {@code credentials.json} are refused with {@code path_not_allowed}. A version is the SHA-256 hex of
 * the file's bytes; content is UTF-8 text of at most {@code limits.fileMaxBytes()} bytes.
 * <ul>
 *   <li>{@code files.list {path?}}: without a path the server root is listed. Answers
 *       {@code {path, entries:[{path, name, directory, size, modified}]}}, entries in name order,
 *       {@code size} in bytes (0 for a directory), {@code modified} in epoch milliseconds.</li>
 *   <li>{@code files.read {path}}: answers {@code {path, content, version}}.</li>
 *   <li>{@code files.write {path, content, baseVersion?}}: the file's version must equal
 *       {@code baseVersion}; without it the file must not exist yet. Answers
 *       {@code {path, version}} with the new version.</li>
 *   <li>{@code files.delete {path}}: answers {@code {path}}.</li>
 * </ul>
 * A refusal is an error result with {@code path_not_allowed}, {@code not_found},
 * {@code file_changed}, {@code write_denied}, {@code file_not_editable} or
 * {@code internal_error}.
 */
final class RemoteFileOperations implements CloudRequestHandler {

    private static final String FILES_LIST = "files.list";
    private static final String FILES_READ = "files.read";
    private static final String FILES_WRITE = "files.write";
    private static final String FILES_DELETE = "files.delete";

    /** Every record made here is attributed to the panel. */
    private static final String PANEL_ACTOR = "panel";

    private final FileOperationManager files;
    private final Path root;
    private final Consumer<RemoteActionLog.Entry> actionLog;

    /**
     * @param files the contained file access
     * @param serverRoot the folder wire paths are relative to
     * @param actionLog records each authorized action's outcome, or {@code null} when none is kept
     */
    RemoteFileOperations(final FileOperationManager files, final File serverRoot,
                         final Consumer<RemoteActionLog.Entry> actionLog) {
        this.files = files;
        // Normalized and absolute, so relativize in list yields paths in wire form.
        this.root = serverRoot.toPath().toAbsolutePath().normalize();
        this.actionLog = actionLog;
    }

    @Override
    public void handle(final CloudRequest request, final CloudChannel channel) {
        // Dispatch is by exact type string; each reply type is this type plus ".result".
        if (FILES_LIST.equals(request.type())) {
            list(request, channel);
        } else if (FILES_READ.equals(request.type())) {
            read(request, channel);
        } else if (FILES_WRITE.equals(request.type())) {
            write(request, channel);
        } else if (FILES_DELETE.equals(request.type())) {
            delete(request, channel);
        } else {
            // Only the types listed in RemoteRequestHandlers.FILE_TYPES are handled here.
            throw new IllegalArgumentException("Unhandled files message type");
        }
    }

    private void list(final CloudRequest request, final CloudChannel channel) {
        PayloadReader reader = new PayloadReader(request.id(), request.payload())
                .keys(new String[0], "path");
        // No path names the root, which the path grammar cannot.
        String path = reader.optional("path") == null ? "" : path(reader);
        // An empty path resolves to the root itself.
        FileOperationManager.Result result = files.list(root.resolve(path));
        if (refused(request, channel, Capability.FILE_READ, path, result)) {
            return;
        }
        JsonArray entries = new JsonArray();
        for (FileOperationManager.Entry entry : result.getEntries()) {
            // relativize uses the platform separator. Replacing it turns a\b.txt into a/b.txt on
            // Windows.
            String published = root.relativize(entry.getPath()).toString().replace(File.separatorChar, '/');
            // A name the path grammar rejects could not be asked for, so it is not listed.
            if (!ContractPrimitives.SERVER_PATH.matcher(published).matches()) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("path", published);
            // Only the last element, while path carries the whole relative path.
            item.addProperty("name", entry.getPath().getFileName().toString());
            item.addProperty("directory", entry.isDirectory());
            item.addProperty("size", entry.getSize());
            item.addProperty("modified", entry.getModified());
            entries.add(item);
        }
        JsonObject data = new JsonObject();
        // Echoes the request: "" when the root was listed.
        data.addProperty("path", path);
        data.add("entries", entries);
        // Recorded once, for the whole listing, not once per entry.
        succeeded(request, channel, Capability.FILE_READ, path, data);
    }

    private void read(final CloudRequest request, final CloudChannel channel) {
        String path = path(new PayloadReader(request.id(), request.payload()).keys("path"));
        FileOperationManager.Result result = files.read(root.resolve(path), channel.limits().fileMaxBytes());
        if (refused(request, channel, Capability.FILE_READ, path, result)) {
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("path", path);
        data.addProperty("content", result.getContent());
        data.addProperty("version", result.getVersion());
        succeeded(request, channel, Capability.FILE_READ, path, data);
    }

    private void write(final CloudRequest request, final CloudChannel channel) {
        PayloadReader reader = new PayloadReader(request.id(), request.payload())
                .keys(new String[]{"path", "content"}, "baseVersion");
        String path = path(reader);
        // Any length passes the schema here. The size limit is passed to files.write as
        // fileMaxBytes.
        String content = reader.string("content", 0, Integer.MAX_VALUE, null);
        // Exactly 64 characters of SHA-256 hex, the same form as the version a read returns.
        String baseVersion = reader.optional("baseVersion") == null ? null
                : reader.string("baseVersion", 64, 64, ContractPrimitives.SHA256_HEX);
        // A null baseVersion asks for creation only: the file must not exist yet.
        FileOperationManager.Result result = files.write(root.resolve(path), content, baseVersion,
                channel.limits().fileMaxBytes());
        if (refused(request, channel, Capability.FILE_WRITE, path, result)) {
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("path", path);
        data.addProperty("version", result.getVersion());
        succeeded(request, channel, Capability.FILE_WRITE, path, data);
    }

    private void delete(final CloudRequest request, final CloudChannel channel) {
        String path = path(new PayloadReader(request.id(), request.payload()).keys("path"));
        FileOperationManager.Result result = files.delete(root.resolve(path));
        if (refused(request, channel, Capability.FILE_DELETE, path, result)) {
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("path", path);
        succeeded(request, channel, Capability.FILE_DELETE, path, data);
    }

    private static String path(final PayloadReader reader) {
        // Between 1 and 512 code points, matching the server path grammar; otherwise the schema
        // refuses it.
        return reader.string("path", 1, 512, ContractPrimitives.SERVER_PATH);
    }

    private void succeeded(final CloudRequest request, final CloudChannel channel,
                           final Capability capability, final String path, final JsonObject data) {
        // The record is made before the reply is sent.
        RemotePropertiesHandler.record(actionLog,
                RemoteActionLog.Entry.allowed(capability, request.type(), path, PANEL_ACTOR));
        channel.replyOk(request.id(), request.type() + ".result", data);
    }

    /** Replies with the refusal and records it, unless the operation succeeded. */
    private boolean refused(final CloudRequest request, final CloudChannel channel,
                            final Capability capability, final String path,
                            final FileOperationManager.Result result) {
        String code;
        String message;
        switch (result.getOutcome()) {
            case OK:
                // Success records nothing here; the caller records and replies.
                return false;
            case PATH_NOT_ALLOWED:
                code = "path_not_allowed";
                message = "This path is outside the server folder or is protected.";
                break;
            case NOT_FOUND:
                code = "not_found";
                message = "The file or folder does not exist.";
                break;
            case FILE_CHANGED:
                code = "file_changed";
                message = "The file changed since it was read; read it again.";
                break;
            case WRITE_DENIED:
                code = "write_denied";
                message = "The server cannot change this file.";
                break;
            case FILE_NOT_EDITABLE:
                code = "file_not_editable";
                message = "This file cannot be shown or edited through the panel.";
                break;
            default:
                // Any other failure is answered with one fixed, path-free line.
                code = "internal_error";
                message = "The file could not be read.";
                break;
        }
        RemotePropertiesHandler.record(actionLog,
                RemoteActionLog.Entry.denied(capability, request.type(), path, PANEL_ACTOR, message));
        // A refusal goes out under the same reply type as a success, e.g. files.read.result.
        channel.replyError(request.id(), request.type() + ".result", code, message, null);
        return true;
    }
}
