package com.galritro.ultitools.websocket;

/**
 * Handles one request type. A handler may throw an InvalidFrameException, answered with its code,
 * or a RuntimeException, answered with internal_error.
 */
@FunctionalInterface
public interface CloudRequestHandler {

    /**
     * Replies go through channel with request.id() as replyTo.
     */
    void handle(CloudRequest request, CloudChannel channel);
}
