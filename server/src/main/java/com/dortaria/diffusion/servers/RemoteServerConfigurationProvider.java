package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator;

import java.util.concurrent.CompletableFuture;

/**
 * Provides the configuration with which a secondary server connects.
 */
@FunctionalInterface
public interface RemoteServerConfigurationProvider {

    /**
     * @param server the secondary server
     * @return completes with its connection configuration
     */
    CompletableFuture<RemoteServerConfigurator.RemoteServerConfiguration> provide(RemoteServers.SecondaryServer server);
}
