package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.api.config.ServerConfig;

import java.util.UUID;

/**
 * The server configuration with the settings that are not part of the public API.
 */
public interface InternalServerConfig extends ServerConfig {

    /**
     * Returns the action journal configuration.
     *
     * @return the journal configuration
     */
    JournalConfig getJournal();

    /**
     * Returns the identity of this server, new at each start.
     *
     * @return the server identity
     */
    UUID getServerUUID();
}
