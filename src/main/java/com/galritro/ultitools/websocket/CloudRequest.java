package com.galritro.ultitools.websocket;

import com.google.gson.JsonObject;

/**
 * One request frame from the panel gateway, as handed to a {@link CloudRequestHandler}. Every
 * listener gets the same object, so it is never changed; callers copy the payload before they
 * change it.
 */
public final class CloudRequest {

    private final String id;
    private final String type;
    private final long ts;
    private final String replyTo;
    private final JsonObject payload;

    /** {@code replyTo} is null when the frame has none. */
    public CloudRequest(String id, String type, long ts, String replyTo, JsonObject payload) {
        this.id = id;
        this.type = type;
        this.ts = ts;
        this.replyTo = replyTo;
        // The payload is kept without a copy. The constructor's caller must not change it
        // afterwards, since every listener shares it.
        this.payload = payload;
    }

    /** The frame's ULID, the replyTo of every reply. */
    public String id() {
        return id;
    }

    public String type() {
        return type;
    }

    public long ts() {
        return ts;
    }

    /**
     * Null when the frame has none.
     */
    public String replyTo() {
        return replyTo;
    }

    public JsonObject payload() {
        return payload;
    }
}
