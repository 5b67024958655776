package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

/**
 * Routes command service requests.
 */
public interface ServiceRouter {

    /**
     * Handler for service request.
     *
     * @param service the target
     * @param requestSerialiser the request deserialiser for the client proxy
     * @param serviceId unique identifier for service being requested
     * @param input the service request
     * @param session the session that the request came from
     * @param <C> the command type
     * @param <R> the return type for the request
     *
     * @throws IOException
     *             If there was an error decoding/parsing the request
     * @return Response data
     */
    <C, R> CompletionStage<?> routeRequest(
            int serviceId,
            ReadSerialiser<C> requestSerialiser,
            Service<C, R, ? super SessionDescription> service,
            SessionDescription session,
            IBytesInputStream input) throws IOException;

}
