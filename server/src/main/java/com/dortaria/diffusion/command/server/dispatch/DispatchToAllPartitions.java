package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.command.commands.routing.AbstractBroadcastToAllPartitionsResult;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A function for dispatching a service request to the owners of all partitions.
 */
public interface DispatchToAllPartitions {

    /**
     * Sends a request to every cluster member, until the members' answers cover every
     * partition.
     *
     * @param service the service
     * @param command the request
     * @param <C> the request type
     * @param <R> the response type
     * @return a future that completes with the answers once they cover every partition
     */
    <C, R extends AbstractBroadcastToAllPartitionsResult> CompletableFuture<List<R>> broadcastToAllPartitions(
        ServiceDefinition<C, R> service,
        C command);
}
