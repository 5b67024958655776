package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.config.ServerConfig;

/**
 * Implementation of {@link LoggingConfig}.
 */
public final class LoggingConfigImpl extends ConfigImpl implements LoggingConfig {

    /**
     * Constructor.
     *
     * @param server the server configuration that this belongs to
     */
    LoggingConfigImpl(ServerConfig server) {
    }
}
