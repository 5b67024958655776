package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.io.nio.ReadControlSource;

import java.nio.ByteBuffer;

/**
 * A web server: the services that answer the HTTP requests of a connector.
 */
public interface WebServer {

    /**
     * Gives a request to the first service whose URL pattern matches it.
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
     * @param uri the target of a request
     * @return the largest request the service of the target accepts, in bytes
     */
    int getMaxInboundRequestSize(InternalURI uri);

    /**
     * @return true if the web server serves files
     */
    boolean hasFileService();

    /**
     * Closes the session of a request that was too large.
     *
     * @param clientManager the client manager
     * @param headers the head of the request
     */
    void closeClientSessionOnMaxRequestSize(ClientManager clientManager, HTTPHeaders headers);
}
