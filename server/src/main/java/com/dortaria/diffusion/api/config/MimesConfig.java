package com.dortaria.diffusion.api.config;

/**
 * The content types served for file extensions.
 */
public interface MimesConfig extends Config {

    /**
     * Returns the content type for a file extension.
     *
     * @param extension the extension, without the dot, in any case
     * @return the content type, or null if the extension is not known
     */
    MimeConfig getMime(String extension);
}
