package com.dortaria.diffusion.webserver.services;

import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.io.nio.ReadControlSource;

import java.nio.ByteBuffer;

/**
 * A service of a web server, which answers the requests whose targets match its URL pattern.
 */
public interface WebServerService {

    /**
     * @param uri the target of a request
     * @return true if this service answers the request
     */
    boolean urlPatternMatches(InternalURI uri);

    /**
     * Answers a request.
     *
     * @param connectionHandler the connection of the request
     * @param request the request
     * @param buffer the input after the request
     * @return what happens next on the connection
     */
    ReadControlSource.ReadControl processRequest(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        ByteBuffer buffer);

    /**
     * @return the largest request this service accepts, in bytes
     */
    int getMaxInboundRequestSize();
}
