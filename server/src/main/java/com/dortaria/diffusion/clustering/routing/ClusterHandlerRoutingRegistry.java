package com.dortaria.diffusion.clustering.routing;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import java.util.Set;

/**
 * Records which cluster members have registered handlers for which services, globally or by path.
 */
public interface ClusterHandlerRoutingRegistry {

    /**
     * Record that this server has a handler for a service.
     *
     * @param serviceDefinition the service definition
     */
    void registerGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition);

    /**
     * Record that this server no longer has a handler for a service.
     *
     * @param serviceDefinition the service definition
     */
    void deregisterGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition);

    /**
     * @return the identifiers of the peers with a handler for the service
     * @param serviceDefinition the service definition
     */
    Set<String> getPeersWithRegisteredGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition);

    /**
     * Record that this server has a handler for a service at a path.
     *
     * @param serviceDefinition the service definition
     * @param path the path
     */
    void registerPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path);

    /**
     * Record that this server no longer has a handler for a service at a path.
     *
     * @param serviceDefinition the service definition
     * @param path the path
     */
    void deregisterPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path);

    /**
     * @return the identifiers of the peers with a handler for the service at the path
     * @param serviceDefinition the service definition
     * @param path the path
     */
    Set<String> getPeersWithRegisteredPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path);

    /**
     * Forget the handlers of a server that has left the cluster.
     *
     * @param uuid the identifier of the server
     */
    void removeServer(String uuid);
}

