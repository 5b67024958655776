package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/**
 * Clustering support for operations which operate on local sessions based on a session filter. If clustering is
 * supported then the operation can be invoked locally and remotely
 *
 */
@FunctionalInterface
public interface SessionFilterClusteringStrategy {
    /**
     * Invoke an operation on all peers except local, and return the sum of integers returned from each peer.
     *
     * @param request the request to send to peers.
     * @return the aggregate response from all peers except local.
     */
    <C> CompletableFuture<Integer> invokeSessionFilterService(
        ServiceDefinition<C, CountOrParserErrors> service,
        C request);
}
