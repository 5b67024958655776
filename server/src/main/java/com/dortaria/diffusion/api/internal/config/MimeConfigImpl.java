package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MimeConfig;

/**
 * Implementation of {@link MimeConfig}.
 */
public final class MimeConfigImpl extends ConfigImpl implements MimeConfig {

    private final String type;

    /**
     * Constructor.
     *
     * @param type the content type
     * @throws ConfigException if the type is blank
     */
    MimeConfigImpl(String type) throws ConfigException {
        this.type = checkAndTrim("MIME type", type);
    }

    @Override
    public String getType() {
        return type;
    }
}
