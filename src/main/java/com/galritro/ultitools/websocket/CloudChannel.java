package com.galritro.ultitools.websocket;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

/**
 * The outgoing channel to the UltiCloud panel gateway: unsolicited frames and replies to
 * requests, framed and capped by the negotiated limits.
 */
public interface CloudChannel {

    /** True only while the session is established: welcome accepted and not closed. */
    boolean isOpen();

    /** The currently negotiated limits; the defaults until a welcome applies its own. */
    CloudLimits limits();

    /**
     * Sends an unsolicited frame. False when the channel is closed, the type's capability was not
     * accepted, the frame is over the frame cap, or the socket refused it.
     *
     * @throws IllegalArgumentException for an unregistered type or one that requires a replyTo
     */
    boolean send(String type, JsonObject payload);

    /** As {@link #send}, returning the new frame's id, or null when the frame was dropped. */
    String sendTracked(String type, JsonObject payload);

    /**
     * As {@link #sendTracked(String, JsonObject)}; the hook receives the id before the frame is
     * handed to the socket, and runs even when the send then fails.
     */
    String sendTracked(String type, JsonObject payload, Consumer<String> beforeHandOff);

    /** Replies to the frame {@code replyTo}; replies skip the capability gate. */
    boolean reply(String replyTo, String type, JsonObject payload);

    /** Replies {@code {"status":"ok","data":data}}. */
    boolean replyOk(String replyTo, String type, JsonElement data);

    /** As {@link #replyOk(String, String, JsonElement)}, plus a message when it is not null. */
    boolean replyOk(String replyTo, String type, JsonElement data, String messageOrNull);

    /** Replies {@code {"status":"partial","data":data}} with an optional code and message. */
    boolean replyPartial(String replyTo, String type, JsonElement data,
                         String codeOrNull, String messageOrNull);

    /** Replies {@code {"status":"error",code,message,details?}}; the "error" type leaves out status. */
    boolean replyError(String replyTo, String type, String code, String message,
                       JsonObject detailsOrNull);
}
