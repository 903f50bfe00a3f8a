package com.galritro.ultitools.exceptions;

/**
 * The kinds of failure the framework reports; each carries the text shown when no more specific
 * message fits.
 */
public enum ErrorCode {
    TRANSACTION_FAILED("Transaction failed"),
    DATA_PERSISTENCE_FAILED("Data persistence failed"),
    WEBSOCKET_RESPONDER_TIMEOUT("Panel responder timed out");

    private final String defaultMessage;

    ErrorCode(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    /**
     * Only for when no more specific message fits; each constant has its own.
     */
    public String getDefaultMessage() {
        return defaultMessage;
    }
}
