/*
 * Forwards every request it receives to the owner of partition 0 through the routing dispatcher.
 * The request is never decoded here: the raw input and the request serialiser are handed on
 * together, so decoding happens on the receiving side of the dispatch.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.server.dispatch.RoutingHandlerDispatcher;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * {@link ServiceRouter} for services that are handled on partition 0.
 *
 */
@Immutable
final class RouteToPartition0 implements ServiceRouter {

    /**
     * The dispatcher that carries requests to the node that owns a partition.
     */
    private final RoutingHandlerDispatcher dispatcher;

    RouteToPartition0(RoutingHandlerDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * The input is passed on unread and the dispatcher's stage is returned as is. The service ID
     * and serialiser travel with it so the request can be decoded and handled where it ends up.
     */
    @Override
    public <C, R> CompletionStage<?> routeRequest(
                                                  int serviceId,
                                                  ReadSerialiser<C> requestSerialiser,
                                                  Service<C, R, ? super SessionDescription> service,
                                                  SessionDescription source,
                                                  IBytesInputStream input) throws IOException {

        // Route to partition 0
        return dispatcher.routeToPartitionOwner(serviceId, service, source, input, requestSerialiser, 0);
    }
}
