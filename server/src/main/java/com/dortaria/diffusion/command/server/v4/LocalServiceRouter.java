/*
 * Deserialises a command from the input and invokes the supplied service with it on this node,
 * returning the service's completion stage unchanged. Cluster routers fall back to this behaviour
 * for any service they do not forward.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The default {@link ServiceRouter} that simply invokes the supplied command
 * handler {@link Service} locally.
 */
@Immutable
public class LocalServiceRouter implements ServiceRouter {

    /**
     * An IOException from deserialising the request propagates to the caller, and in that case the
     * service is never invoked.
     */
    @Override
    public <C, R> CompletionStage<?> routeRequest(int serviceId,
                                                                                             ReadSerialiser<C> requestSerialiser,
                                                                                             Service<C, R, ? super SessionDescription> service,
                                                                                             SessionDescription session,
                                                                                             IBytesInputStream input)
        throws IOException {

        // Reading consumes the request bytes from the input, so the command must be fully decoded
        // before the service is called.
        final C command = requestSerialiser.read(input);
        return service.onRequest(session, command);
    }
}
