package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/**
 * Runs requests whose data partition 0 holds: here if this server owns partition 0, otherwise
 * on the server that does.
 */
public interface Partition0ServiceRouter {

    /**
     * Runs a request here, or routes it to the owner of partition 0 if this server does not own
     * it.
     *
     * @param session the session that made the request
     * @param service the service that handles the request on the owner
     * @param command the request
     * @param localCall runs the request here; throws {@link NotPartitionOwnerException} if this
     *        server does not own partition 0
     * @param <C> the request type
     * @param <R> the response type
     * @return a future that completes with the response
     */
    <C, R> CompletableFuture<R> callOrRoute(
        SessionDescription session,
        ServiceDefinition<C, R> service,
        C command,
        LocalCall<R> localCall);

    /**
     * Runs a request on this server.
     *
     * @param <R> the response type
     */
    @FunctionalInterface
    interface LocalCall<R> {

        /**
         * @return a future that completes with the response
         * @throws NotPartitionOwnerException if this server does not own partition 0
         */
        CompletableFuture<R> call() throws NotPartitionOwnerException;
    }
}
