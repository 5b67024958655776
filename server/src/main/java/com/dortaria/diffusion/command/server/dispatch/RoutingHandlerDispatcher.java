package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.util.concurrent.CompletionStage;

/**
 * Exposes the ability to route requests to other cluster nodes.
 */
public interface RoutingHandlerDispatcher {

    /**
     * Routes the request to a node in the cluster responsible for the
     * {@code partitionId}.
     *
     * @param serviceId             The identifier for the service
     * @param handler               The handler to receive the response to the request
     * @param source                The publisher of the source
     * @param input                 The serialised request
     * @param requestSerialiser     The deserialiser for the request
     * @param partitionId           The identifier of the partition which determines the message recipient
     * @param <C>                   The type of the request
     * @param <R>                   The type of the response
     *
     * @return An asynchronous value that completes once ACK/NACK is sent.
     */
    <C, R> CompletionStage<?> routeToPartitionOwner(
            int serviceId,
            Service<C, R, ? super SessionDescription> handler,
            SessionDescription source,
            IBytesInputStream input,
            ReadSerialiser<C> requestSerialiser,
            int partitionId);

    /**
     * Routes the request to a node in the cluster responsible for the
     * {@code replicatedTopicPath}.
     *
     * @param serviceId             The identifier for the service
     * @param handler               The handler to receive the response to the request
     * @param source                The publisher of the source
     * @param input                 The serialised request
     * @param requestSerialiser     The deserialiser for the request
     * @param replicatedTopicPath   The message topic path used to determine the message recipient
     * @param <C>                   The type of the request
     * @param <R>                   The type of the response
     *
     * @return An asynchronous value that completes once ACK/NACK is sent.
     */
    <C, R> CompletionStage<?> routeToPathOwner(
            int serviceId,
            Service<C, R, ? super SessionDescription> handler,
            SessionDescription source,
            IBytesInputStream input,
            ReadSerialiser<C> requestSerialiser,
            String replicatedTopicPath);

}
