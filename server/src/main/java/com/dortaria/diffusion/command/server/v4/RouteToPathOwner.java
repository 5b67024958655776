/*
 * Routes a request by the topic path at the start of its serialised form. It peeks the path with
 * requestToPath, then rewinds the input. A path that ReplicationPaths does not report as
 * replicated is decoded and handled on this node. A replicated path sends the still-undecoded
 * input to the path owner through the dispatcher.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.server.dispatch.RoutingHandlerDispatcher;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * {@link ServiceRouter} for services that need to be handled on the path
 * owner.
 */
@Immutable
final class RouteToPathOwner implements ServiceRouter {

    private final RoutingHandlerDispatcher dispatcher;
    private final ReplicationPaths replicationPaths;
    /**
     * Reads only the topic path from the start of a serialised request. The rest of the request
     * stays for requestSerialiser.
     */
    private final ReadSerialiser<String> requestToPath;

    RouteToPathOwner(
        RoutingHandlerDispatcher dispatcher,
        ReplicationPaths replicationPaths,
        ReadSerialiser<String> requestToPath) {
        this.dispatcher = dispatcher;
        this.replicationPaths = replicationPaths;
        this.requestToPath = requestToPath;
    }

    @Override
    public <C, R> CompletionStage<?> routeRequest(
            final int serviceId,
            final ReadSerialiser<C> requestSerialiser,
            final Service<C, R, ? super SessionDescription> service,
            final SessionDescription source,
            final IBytesInputStream input) throws IOException {

        // Marks the start of the request so that reset can undo the path read below.
        input.mark(0); // no read ahead
        String path = requestToPath.read(input);

        // Optimistically do not forward non-replicated paths
        input.reset();
        if (!replicationPaths.isReplicated(path)) {
            // Not forwarded.
            final C request = requestSerialiser.read(input);
            return service.onRequest(source, request);
        }

        // For a replicated path, the path itself picks the recipient, and the input is forwarded
        // undecoded together with its serialiser.
        return dispatcher.routeToPathOwner(serviceId, service, source, input, requestSerialiser, path);
    }
}
