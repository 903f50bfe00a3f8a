/*
 * Answers panel module requests with a `module.response` reply. `handle` checks the frame against
 * the schema through `PayloadReader`, copies the params and adds the actor to them, and resolves
 * the request to a message type through the registry. It then takes a shutdown-gate ticket and
 * dispatches to the module's responder. `reply` runs when the responder's future completes and
 * maps the outcome to ok, `module_error`, `deadline_exceeded` or `internal_error`. Each successful
 * `enter()` is matched by one `exit()`, run either by the registry or by `handle` itself when
 * dispatch throws. After dispatch, the request is also published as a PanelMessageEvent.
 */
package com.galritro.ultitools.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.galritro.ultitools.exceptions.ErrorCode;
import com.galritro.ultitools.exceptions.UltiToolsException;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;
import com.galritro.ultitools.websocket.PanelConnectionLog;
import com.galritro.ultitools.websocket.PanelResponderRegistry;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
final class ModuleRequestHandler implements CloudRequestHandler {

    /**
     * An action is 1 to 64 characters from lowercase letters, digits, dot, underscore and hyphen.
     */
    private static final Pattern ACTION = Pattern.compile("^[a-z0-9._-]{1,64}$");

    private static final int MODULE_IDENTIFIER_MAX_LENGTH = ModuleIds.MAX_LENGTH;

    /**
     * Inclusive upper bound on `actor.userId`; the lower bound is 1.
     */
    private static final long MAX_USER_ID = 9_007_199_254_740_991L;

    /**
     * Counted in code points by `truncate`.
     */
    private static final int MESSAGE_MAX_LENGTH = 500;

    private static final String RESPONSE_TYPE = "module.response";

    private static final String NO_RESPONDER_MESSAGE =
            "No module responder is registered for this request.";

    private static final String DEADLINE_MESSAGE = "The module responder did not complete in time.";

    private static final String NON_JSON_MESSAGE =
            "The module's result is not valid JSON (NaN or Infinity).";

    private static final String INTERNAL_ERROR_MESSAGE =
            "The plugin could not build a reply for this request.";

    /**
     * Used only for its JsonElement type adapter inside `isStrictJson`.
     */
    private static final Gson RESULT_GSON = new Gson();

    private final PanelResponderRegistry registry;

    /**
     * Entered before each dispatch; a refused enter means the request is declined.
     */
    private final ShutdownGate.Signal shutdown;

    ModuleRequestHandler(PanelResponderRegistry registry) {
        // An always-open signal.
        this(registry, ShutdownGate.Signal.OPEN);
    }

    ModuleRequestHandler(PanelResponderRegistry registry, ShutdownGate.Signal shutdown) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.shutdown = Objects.requireNonNull(shutdown, "shutdown");
    }

    /**
     * Schema failures throw InvalidFrameException out of this method before any reply is sent, so
     * the caller answers malformed frames.
     */
    @Override
    public void handle(CloudRequest request, CloudChannel channel) {
        JsonObject payload = request.payload();
        // The payload must contain exactly these four keys, no more and no fewer.
        PayloadReader reader = new PayloadReader(request.id(), payload)
                .keys(new String[]{"module", "action", "params", "actor"});
        String module = reader.string("module", 1, MODULE_IDENTIFIER_MAX_LENGTH,
                ContractPrimitives.MODULE_IDENTIFIER);
        String action = reader.string("action", 1, 64, ACTION);
        JsonObject params = reader.object("params");
        JsonObject actor = reader.object("actor");
        validateActor(request.id(), actor);
        // The responder sees the params it asked for plus the resolved acting identity the frame
        // proves. The copies keep the raw frame immutable to responder code that mutates params.
        JsonObject data = params.deepCopy();
        data.add("actor", actor.deepCopy());

        // Looked up before the gate is entered, so an unknown module or action never takes a
        // shutdown ticket.
        String messageType = registry.moduleRequestType(module, action);
        if (messageType == null) {
            channel.replyError(request.id(), RESPONSE_TYPE, "module_not_found", NO_RESPONDER_MESSAGE, null);
            return;
        }
        // A refused enter is answered with a normal internal_error reply and the request is not
        // carried out at all.
        if (!shutdown.enter()) {
            channel.replyError(request.id(), RESPONSE_TYPE, "internal_error",
                    "The server is shutting down; this request was not carried out.", null);
            return;
        }
        // Exactly one exit() per successful enter(): whichever fires first wins, the other is a
        // no-op, so a defective dispatch that both replies and fails cannot unbalance the gate.
        AtomicBoolean returned = new AtomicBoolean();
        Runnable exit = () -> {
            if (returned.compareAndSet(false, true)) {
                shutdown.exit();
            }
        };
        // Once dispatch returns without throwing, the registry owns the exit. If dispatch itself
        // throws, nobody else will return the ticket, so the carrying thread does.
        boolean handedOff = false;
        try {
            // The reply is sent from the future's completion, so it may happen later on another
            // thread, or right away if the future is already done.
            registry.dispatch(messageType, data, request.id(), exit)
                    .whenComplete((result, failure) -> reply(channel, request.id(), result, failure));
            handedOff = true;
        } finally {
            if (!handedOff) {
                // The exception from dispatch then leaves `handle`, so no reply is sent and no
                // event is published.
                exit.run();
            }
        }
        // Best-effort observation for modules that listen to PanelMessageEvent.
        publishPanelMessageEvent(request, messageType, data);
    }

    /**
     * The envelope carries the original request payload, while `data` carries the params copy with
     * the actor added. A runtime failure while publishing is only logged at FINE and never reaches
     * `handle`.
     */
    private static void publishPanelMessageEvent(CloudRequest request,
                                                 String messageType,
                                                 JsonObject data) {
        try {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("v", 2);
            envelope.addProperty("id", request.id());
            envelope.addProperty("type", request.type());
            envelope.addProperty("ts", request.ts());
            envelope.add("payload", request.payload());
            PluginInitiationUtils.publishPanelMessageEvent(messageType, envelope, data);
        } catch (RuntimeException publishFailed) {
            PanelConnectionLog.log(Level.FINE,
                    "UltiCloud: could not publish a PanelMessageEvent for a module request.");
        }
    }

    /**
     * The actor must have exactly `userId` and `minecraftUuid`, where `userId` is an integer from
     * 1 to `MAX_USER_ID` and `minecraftUuid` is present and either null or a string matching the
     * contract UUID pattern. Example: {"userId":5,"minecraftUuid":null} passes, but {"userId":5}
     * fails because the key is missing.
     */
    private static void validateActor(String id, JsonObject actor) {
        PayloadReader reader = new PayloadReader(id, actor).keys(new String[]{"userId", "minecraftUuid"});
        reader.integer("userId", 1, MAX_USER_ID);
        JsonElement minecraftUuid = reader.required("minecraftUuid");
        if (minecraftUuid.isJsonNull()) {
            return;
        }
        if (!minecraftUuid.isJsonPrimitive()
                || !minecraftUuid.getAsJsonPrimitive().isString()
                || !ContractPrimitives.MC_UUID.matcher(minecraftUuid.getAsString()).matches()) {
            // Same code and message as `PayloadReader`'s rejection, so every schema failure looks
            // alike to the panel.
            throw new InvalidFrameException("invalid_message", id, "Payload does not match the message schema.");
        }
    }

    /**
     * Checked in this order: a success with strict JSON is sent as ok, with a null result sent as
     * JSON null. A success that fails the strict check becomes `module_error` with the NaN or
     * Infinity message. A timeout failure becomes `deadline_exceeded`, and any other failure
     * becomes `module_error` with the root cause message.
     */
    private static void reply(CloudChannel channel, String replyTo, JsonElement result, Throwable failure) {
        // The reply must not throw into the completion callback: a module-supplied JsonElement
        // could make the outbound encoder throw past the strict-JSON check, so the whole reply is
        // guarded and a failure is answered with internal_error.
        try {
            JsonElement data = result == null ? JsonNull.INSTANCE : result;
            if (failure == null && isStrictJson(data)) {
                channel.replyOk(replyTo, RESPONSE_TYPE, data);
            } else if (failure == null) {
                channel.replyError(replyTo, RESPONSE_TYPE, "module_error", NON_JSON_MESSAGE, null);
            } else if (isDeadline(failure)) {
                channel.replyError(replyTo, RESPONSE_TYPE, "deadline_exceeded", DEADLINE_MESSAGE, null);
            } else {
                channel.replyError(replyTo, RESPONSE_TYPE, "module_error",
                        rootCauseMessage(failure), null);
            }
        } catch (RuntimeException replyFailed) {
            sendInternalError(channel, replyTo);
        }
    }

    /**
     * Called only from `reply`'s catch block, and it also swallows a refusal from the channel, so
     * the completion callback never throws.
     */
    private static void sendInternalError(CloudChannel channel, String replyTo) {
        PanelConnectionLog.log(Level.WARNING,
                "UltiCloud: could not build a module.response for a module request; "
                        + "answering internal_error.");
        try {
            channel.replyError(replyTo, RESPONSE_TYPE, "internal_error", INTERNAL_ERROR_MESSAGE, null);
        } catch (RuntimeException channelRefused) {
            // The connection refused the reply; the panel gets no answer for this request.
            PanelConnectionLog.log(Level.FINE,
                    "UltiCloud: the connection refused the module.response for a module request.");
        }
    }

    /**
     * Any IOException or runtime exception during the write counts as not strict. With
     * serializeNulls on, null members inside objects are still passed through the writer rather
     * than skipped.
     */
    private static boolean isStrictJson(JsonElement result) {
        // Serializing inside a one-element array with a strict (non-lenient) writer rejects
        // NaN and Infinity anywhere in the result.
        try (JsonWriter writer = new JsonWriter(new StringWriter())) {
            writer.setLenient(false);
            writer.setSerializeNulls(true);
            JsonArray wrapped = new JsonArray();
            wrapped.add(result);
            RESULT_GSON.getAdapter(JsonElement.class).write(writer, wrapped);
            return true;
        } catch (IOException | RuntimeException notStrictJson) {
            return false;
        }
    }

    /**
     * Only the throwable itself is checked, not its causes, so a timeout wrapped inside another
     * exception is reported as `module_error`.
     */
    private static boolean isDeadline(Throwable failure) {
        return failure instanceof UltiToolsException
                && ((UltiToolsException) failure).getErrorCode() == ErrorCode.WEBSOCKET_RESPONDER_TIMEOUT;
    }

    /**
     * Follows the cause chain to its deepest throwable; the `!= root` check stops at a throwable
     * that is its own cause. Example: RuntimeException("wrap") caused by
     * IllegalStateException("boom") gives "boom", and a blank message falls back to the class
     * name, such as "java.lang.NullPointerException".
     */
    private static String rootCauseMessage(Throwable failure) {
        Throwable root = failure;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = root.getClass().getName();
        }
        return truncate(message);
    }

    /**
     * Cuts by code points so a surrogate pair is never split: a 501-code-point message keeps its
     * first 500 code points.
     */
    private static String truncate(String text) {
        if (text.codePointCount(0, text.length()) <= MESSAGE_MAX_LENGTH) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, MESSAGE_MAX_LENGTH));
    }
}
