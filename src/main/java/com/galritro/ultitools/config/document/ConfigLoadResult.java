package com.galritro.ultitools.config.document;

/**
 * What reading a config file gave: its state, the document when it was parsed, and the SHA-256 hex
 * fingerprint of the bytes read (null when nothing could be read).
 */
public record ConfigLoadResult(State state, ConfigDocument document, String fingerprint) {

    /**
     * Only LOADED has a document. ABSENT and UNREADABLE have no fingerprint, while UNPARSEABLE
     * keeps one.
     */
    public enum State {
        /** Read and parsed; document and fingerprint are set. */
        LOADED,
        /** There is no such file. */
        ABSENT,
        /** The file exists but could not be read. */
        UNREADABLE,
        /** The file was read but is not a YAML mapping; only the fingerprint is set. */
        UNPARSEABLE
    }
}
