package com.galritro.ultitools.exceptions;

/**
 * The base of the framework's own failures: unchecked, with the {@link ErrorCode} that names the
 * kind of failure (null when none applies).
 */
public class UltiToolsException extends RuntimeException {

    /**
     * Null when no kind applies, so getErrorCode() callers must allow for null.
     */
    private final ErrorCode errorCode;

    public UltiToolsException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * The cause is kept, so its stack trace appears under this one.
     */
    public UltiToolsException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
