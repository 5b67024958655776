package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/**
 * Clustering support for operations which operate on a given session id. If clustering is supported, then the
 * operation may be invoked locally or remotely depending on the id.
 *
 */
@FunctionalInterface
public interface SessionIdClusteringStrategy {
    /**
     * Invoke an operation on a remote peer which hosts a session matching of the requested sessionId.
     *
     * @param request the request to send to the peer
     * @return the response of {@code true} if a peer's request could be invoked without error, {@code false}
     * otherwise
     */
    <C extends AbstractSessionIdRequest> CompletableFuture<Boolean> invokeOnPeer(
        ServiceDefinition<C, Void> service,
        C request);
}
