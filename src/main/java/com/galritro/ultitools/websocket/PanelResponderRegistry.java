package com.galritro.ultitools.websocket;

import com.galritro.ultitools.abstracts.UltiToolsPlugin;
import com.galritro.ultitools.exceptions.ErrorCode;
import com.galritro.ultitools.exceptions.UltiToolsException;
import com.galritro.ultitools.utils.ModuleIds;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.ApiStatus;

/**
 * The modules' panel responders: each answers the panel's {@code module.request} for one action of
 * its module, named by the module's identifier. A module's responders go away when it is disabled.
 */
public class PanelResponderRegistry {

    /** How long a responder runs before the panel is answered deadline_exceeded. */
    public static final long DEFAULT_DEADLINE_MS = 10_000L;

    /** Answers one panel request for a module. */
    @FunctionalInterface
    public interface Responder {

        /**
         * Runs off the server's main thread. {@code data} is the request's params plus
         * {@code "actor"} ({@code userId}, {@code minecraftUuid}); the result must be strict JSON
         * (null is sent as JSON null), and a throw is answered as module_error with its message.
         */
        JsonElement respond(JsonObject data) throws Exception;
    }

    private final long deadlineMillis;

    /**
     * Keyed by module instance, then by action. Both levels are concurrent maps, so register,
     * unregister and lookups need no shared lock.
     */
    private final Map<UltiToolsPlugin, Map<String, Responder>> responders = new ConcurrentHashMap<>();

    /**
     * Daemon threads keep a responder that never returns from holding the JVM open. The cached
     * pool adds a thread for each concurrent request and reuses idle ones.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "UltiTools-PanelResponder");
        thread.setDaemon(true);
        return thread;
    });

    public PanelResponderRegistry(long deadlineMillis) {
        this.deadlineMillis = deadlineMillis;
    }

    /** Registers the module's responder for {@code action}; a later one for the same action replaces it. */
    public void register(UltiToolsPlugin owner, String action, Responder responder) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(responder, "responder");
        // A second register for the same owner and action overwrites the first; the owner's other
        // actions stay.
        responders.computeIfAbsent(owner, module -> new ConcurrentHashMap<>()).put(action, responder);
    }

    /** Drops the module's responders; PluginManager calls this when it disables the module. */
    public void unregisterAll(UltiToolsPlugin owner) {
        // A dispatch that already found its responder still runs it to the end.
        responders.remove(owner);
    }

    /** The message type of the responder for the module identifier and action, or null when none is registered. */
    @ApiStatus.Internal
    public String moduleRequestType(String module, String action) {
        // For module "m" and action "a" this gives "m:a", the form dispatch splits again.
        return find(module, action) == null ? null : module + ':' + action;
    }

    /**
     * Runs the responder of {@code messageType} on a worker thread and calls {@code exit} once it
     * has finished. Past the deadline the future fails with a WEBSOCKET_RESPONDER_TIMEOUT
     * {@link UltiToolsException}; the responder itself runs on until it returns.
     */
    @ApiStatus.Internal
    public CompletableFuture<JsonElement> dispatch(String messageType, JsonObject data, String requestId, Runnable exit) {
        // Splits at the first colon, so the module part holds no colon but the action may. A type
        // without a colon throws StringIndexOutOfBoundsException here.
        int colon = messageType.indexOf(':');
        // The responder is looked up again because the module may have been disabled since
        // moduleRequestType. A null result fails the future on the worker instead of here.
        Responder responder = find(messageType.substring(0, colon), messageType.substring(colon + 1));
        CompletableFuture<JsonElement> result = new CompletableFuture<>();
        workers.execute(() -> {
            try {
                if (responder == null) {
                    throw new IllegalStateException("The module responder was unregistered.");
                }
                result.complete(responder.respond(data));
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            } finally {
                // In finally, so exit runs once for every dispatch: on success, on a throw and on
                // a missing responder. This includes dispatches that already timed out.
                exit.run();
            }
        });
        // The timer is never cancelled. Once the worker has completed the future, this
        // completeExceptionally does nothing. If the deadline wins, the worker's later complete is
        // the one ignored.
        CompletableFuture.delayedExecutor(deadlineMillis, TimeUnit.MILLISECONDS).execute(() ->
                result.completeExceptionally(new UltiToolsException(ErrorCode.WEBSOCKET_RESPONDER_TIMEOUT,
                        "The panel responder " + messageType + " did not answer request " + requestId
                                + " within " + deadlineMillis + " ms.")));
        return result;
    }

    /** The plugin names of the modules that registered a responder. */
    @ApiStatus.Internal
    public List<String> ownerModules() {
        List<String> names = new ArrayList<>();
        // ConcurrentHashMap key order is not registration order, so callers get the names in no
        // set order.
        for (UltiToolsPlugin owner : responders.keySet()) {
            names.add(owner.getPluginName());
        }
        return names;
    }

    /** The protocol identifier of the owner module of this plugin name, or null when it cannot form one. */
    @ApiStatus.Internal
    public String moduleIdentifierOf(String owner) {
        for (UltiToolsPlugin module : responders.keySet()) {
            if (owner.equals(module.getPluginName())) {
                // The first module with this plugin name wins.
                return ModuleIds.of(module);
            }
        }
        return null;
    }

    private Responder find(String module, String action) {
        for (Map.Entry<UltiToolsPlugin, Map<String, Responder>> entry : responders.entrySet()) {
            // ModuleIds.of is computed for every module on each lookup. If two modules form the
            // same identifier, the first in map order that has the action wins.
            if (module.equals(ModuleIds.of(entry.getKey()))) {
                Responder responder = entry.getValue().get(action);
                if (responder != null) {
                    return responder;
                }
            }
        }
        return null;
    }
}
