package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.APIException;

/**
 * Reports an invalid configuration value, or a change to locked configuration.
 */
public class ConfigException extends APIException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public ConfigException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public ConfigException(Throwable cause) {
        super(cause);
    }
}
