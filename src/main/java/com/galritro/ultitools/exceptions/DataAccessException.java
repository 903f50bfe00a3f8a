/*
 * Carries a storage failure as the framework's unchecked exception, with or without an ErrorCode
 * and an underlying cause.
 */
package com.galritro.ultitools.exceptions;

/**
 * Stored data could not be read, written or committed.
 */
public class DataAccessException extends UltiToolsException {

    public DataAccessException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public DataAccessException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    /**
     * No ErrorCode fits here, so getErrorCode returns null for this failure.
     */
    public DataAccessException(String message, Throwable cause) {
        super(null, message, cause);
    }
}
