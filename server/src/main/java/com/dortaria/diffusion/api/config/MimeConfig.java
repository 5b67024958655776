package com.dortaria.diffusion.api.config;

/**
 * The content type served for files with one extension.
 */
public interface MimeConfig extends Config {

    /**
     * Returns the type.
     *
     * @return the type
     */
    String getType();
}
