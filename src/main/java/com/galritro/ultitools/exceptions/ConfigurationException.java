package com.galritro.ultitools.exceptions;

/**
 * A configuration value was refused.
 */
public class ConfigurationException extends UltiToolsException {

    /**
     * Unchecked, as every UltiToolsException is.
     */
    public ConfigurationException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
