package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.config.ServerConfig;

/**
 * Implementation of {@link LoggingConfig}.
 */
public final class LoggingConfigImpl extends ConfigImpl implements LoggingConfig {

    private final ServerConfig server;

    /**
     * Constructor.
     *
     * @param server the server configuration, which holds the default log directory
     */
    LoggingConfigImpl(ServerConfig server) {
        this.server = server;
    }

    @Override
    public String getLogDirectory() {
        return server.getDefaultLogDirectory();
    }
}
