/*
 * Routes a request by the update stream id at the start of its serialised form. The id is peeked
 * and the input rewound. Requests for non-clustered streams are decoded and handled on this node.
 * Clustered ones are forwarded undecoded to the owner of the partition the id names.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.server.dispatch.RoutingHandlerDispatcher;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * {@link ServiceRouter} for processing a command based on its update stream id.
 */
@Immutable
final class RouteToUpdateStreamId implements ServiceRouter {

    private final RoutingHandlerDispatcher dispatcher;
    /**
     * Reads only the update stream id from the start of a serialised request.
     */
    private final ReadSerialiser<UpdateStreamId> requestToUpdateStreamId;

    RouteToUpdateStreamId(RoutingHandlerDispatcher dispatcher, final ReadSerialiser<UpdateStreamId> requestToUpdateStreamId) {
        this.dispatcher = dispatcher;
        this.requestToUpdateStreamId = requestToUpdateStreamId;
    }

    @Override
    public <C, R> CompletionStage<?> routeRequest(
        int serviceId,
        ReadSerialiser<C> requestSerialiser,
        Service<C, R, ? super SessionDescription> service,
        SessionDescription source,
        IBytesInputStream input) throws IOException {


        // Marks the start of the request so the id read can be undone by reset.
        input.mark(0); // no read ahead
        UpdateStreamId updateStreamId = requestToUpdateStreamId.read(input);

        // Do not forward requests for non-clustered update streams
        input.reset();
        // A non-clustered stream is handled on this node, so no dispatch takes place.
        if (!updateStreamId.isClustered()) {
            // Not forwarded.
            final C request = requestSerialiser.read(input);
            return service.onRequest(source, request);
        }

        // The update stream id carries its own partition id, which picks the node the request is
        // dispatched to.
        return dispatcher.routeToPartitionOwner(
            serviceId, service, source, input, requestSerialiser, updateStreamId.getPartitionId());
    }

}
