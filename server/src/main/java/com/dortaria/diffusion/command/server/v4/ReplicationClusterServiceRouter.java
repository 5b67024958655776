package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.server.dispatch.RoutingHandlerDispatcher;

/**
 * Service routing for a replication cluster, using only the common handlers.
 */
public final class ReplicationClusterServiceRouter extends AbstractClusterServiceRouter {

    /**
     * Constructor.
     *
     * @param routingHandlerDispatcher -
     */
    public ReplicationClusterServiceRouter(RoutingHandlerDispatcher routingHandlerDispatcher) {
        // Only the common handlers are routed, all to partition 0; every other service runs
        // locally.
        super(routingHandlerDispatcher);
    }
}
