package com.galritro.ultitools.utils;

/**
 * Thrown by {@link Envelope#parse(String, int)} when a frame violates the protocol.
 *
 * <p>Carries the error code to answer with and the replyTo to answer with,
 * {@code null} when the frame carried no valid ULID {@code id}.
 */
final class InvalidFrameException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String replyTo;

    /**
     * @param code          the error code to answer with
     * @param replyToOrNull the frame's ULID id when there was one, else {@code null}
     * @param issue         human-readable cause
     */
    InvalidFrameException(String code, String replyToOrNull, String issue) {
        super(issue);
        // The code and replyTo let the receiver answer a bad frame with an error reply addressed
        // to its id where possible.
        this.code = code;
        this.replyTo = replyToOrNull;
    }

    String code() {
        return code;
    }

    /** @return the ULID id to answer, or {@code null} when the frame carried no valid id */
    String replyTo() {
        return replyTo;
    }
}
