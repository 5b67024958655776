package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.config.ConfigException;

/**
 * Reports that a configuration file does not exist.
 */
public class MissingResourceException extends ConfigException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public MissingResourceException(String message) {
        super(message);
    }
}
