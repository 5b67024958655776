package com.dortaria.diffusion.clustering.routing;

import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.Collections;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The {@link ClusterHandlerRoutingRegistry} of a server that is not in a
 * cluster: there are no peers, so no registration needs recording and no
 * peer has a handler.
 */
@Immutable
public final class NullClusterHandlerRoutingRegistry implements ClusterHandlerRoutingRegistry {

    @Override
    public void registerGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition) {
        // No peer needs to know of local handlers.
    }

    @Override
    public void deregisterGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition) {
        // No peer needs to know of local handlers.
    }

    @Override
    public Set<String> getPeersWithRegisteredGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition) {
        return Collections.emptySet();
    }

    @Override
    public void registerPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path) {
        // No peer needs to know of local handlers.
    }

    @Override
    public void deregisterPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path) {
        // No peer needs to know of local handlers.
    }

    @Override
    public Set<String> getPeersWithRegisteredPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path) {
        return Collections.emptySet();
    }

    @Override
    public void removeServer(String uuid) {
        // There are no peers whose handlers could be recorded.
    }
}
