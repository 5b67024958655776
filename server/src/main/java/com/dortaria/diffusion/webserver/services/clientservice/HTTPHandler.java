package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.ReadControlSource;

import java.io.IOException;

/**
 * Interface for a function, in a chain, that provides handling a client
 * request.
 *
 */
public interface HTTPHandler {

    /**
     * Process a request, or <code>null</code> if it cannot be handled.
     *
     * @param connectionHandler for the connection
     * @param httpRequest being handled
     * @return desired control for reading
     * @throws IOException if there is a condition that should cause the connection to close
     */
    ReadControlSource.ReadControl processRequest(
        final HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest httpRequest) throws IOException;
}
