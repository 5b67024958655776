package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/**
 * A function for dispatching a {@link Service} request to the owner of
 * a partition.
 */
public interface DispatchToPartitionOwner {

    /**
     * Dispatch a {@link Service} request to the node that owns the partition
     * identified.
     *
     * @param session      The originating session
     * @param service      The service the request is being forwarded to
     * @param request      The request
     * @param partitionId  The partition the request will be forwarded to
     *
     * @param <C>          The request(command)type
     * @param <R>          The response type
     *
     * @return A future that is complete when a response from the partition
     * owner has been received, with the response.
     */
    <C, R> CompletableFuture<R> routeToPartitionOwner(
            SessionDescription session, ServiceDefinition<C, R> service, C request, int partitionId);

}
