package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MimeConfig;

/**
 * Implementation of {@link MimeConfig}.
 */
public final class MimeConfigImpl extends ConfigImpl implements MimeConfig {

    private final String extension;

    private final String type;

    /**
     * Constructor.
     *
     * @param extension the file extension, without the dot
     * @param type the content type
     * @throws ConfigException if either is blank
     */
    MimeConfigImpl(String extension, String type) throws ConfigException {
        this.extension = checkAndTrim("MIME extension", extension);
        this.type = checkAndTrim("MIME type", type);
    }

    @Override
    public String getExtension() {
        return extension;
    }

    @Override
    public String getType() {
        return type;
    }
}
