package com.galritro.ultitools.manager;

import com.galritro.ultitools.websocket.CloudRequestHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Public strategies for UltiCloud's remote file and server-properties messages.
 *
 * <p>The remote-access implementation stays package-private; this facade
 * exposes its request handlers.
 */
@ApiStatus.Internal
public final class RemoteRequestHandlers {

    /** The exact message types routed to {@link #files}. */
    public static final List<String> FILE_TYPES = Collections.unmodifiableList(
            Arrays.asList("files.list", "files.read", "files.write", "files.delete"));

    /** The exact message types routed to {@link #properties}. */
    public static final List<String> PROPERTY_TYPES = Collections.unmodifiableList(
            Arrays.asList("properties.get", "properties.update"));

    /**
     * This class only holds static factories and is never instantiated.
     */
    private RemoteRequestHandlers() {
    }

    /**
     * Creates the server-root-contained file handler.
     *
     * @param files contained manager
     * @param serverRoot server root directory
     * @param actionLog records each authorized action's outcome, or {@code null} to keep none
     */
    public static CloudRequestHandler files(final FileOperationManager files,
                                            final File serverRoot,
                                            final Consumer<RemoteActionLog.Entry> actionLog) {
        // Each call builds a new handler; nothing is shared between handlers.
        return new RemoteFileOperations(files, serverRoot, actionLog);
    }

    /**
     * Creates the server-properties handler. Its reads are recorded only while
     * panel messages are being accepted.
     *
     * @param properties properties file owner
     * @param actionLog records each authorized action's outcome, or {@code null} to keep none
     */
    public static CloudRequestHandler properties(final ServerPropertiesManager properties,
                                                 final Consumer<RemoteActionLog.Entry> actionLog) {
        // This uses the constructor that asks PluginInitiationUtils on every read whether reads
        // are recorded.
        return new RemotePropertiesHandler(properties, actionLog);
    }
}
