package com.dortaria.diffusion.clustering.routing;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import java.util.Set;

/**
 * Records which cluster members have registered handlers for which services, globally or by path.
 */
public interface ClusterHandlerRoutingRegistry {

    /**
     * Register global scope handler.
     *
     * @param serviceDefinition the service definition
     */
    void registerGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition);

    /**
     * Deregister global scope handler.
     *
     * @param serviceDefinition the service definition
     */
    void deregisterGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition);

    /**
     * @return the peers with registered global scope handler
     * @param serviceDefinition the service definition
     */
    Set<String> getPeersWithRegisteredGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition);

    /**
     * Register path scope handler.
     *
     * @param serviceDefinition the service definition
     * @param path the path
     */
    void registerPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path);

    /**
     * Deregister path scope handler.
     *
     * @param serviceDefinition the service definition
     * @param path the path
     */
    void deregisterPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path);

    /**
     * @return the peers with registered path scope handler
     * @param serviceDefinition the service definition
     * @param path the path
     */
    Set<String> getPeersWithRegisteredPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path);

    /**
     * Remove server.
     *
     * @param uuid the uuid
     */
    void removeServer(String uuid);
}

