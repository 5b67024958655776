package com.dortaria.diffusion.webserver.services;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.webserver.HTTPServiceHandler;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.io.nio.ReadControlSource;

import java.nio.ByteBuffer;
import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A web server service that gives requests to an {@link HTTPServiceHandler} made from the
 * configured class.
 */
@ThreadSafe
public final class HTTPService implements WebServerService {

    private static final Logger LOG = LoggerFactory.getLogger(HTTPService.class);

    private final String theName;
    private final Pattern theUrlPattern;
    private final int theMaxInboundRequestSize;
    private final boolean thisIsDebug;
    private final HTTPServiceHandler theHandler;

    /**
     * Constructor.
     *
     * @param webServerName the name of the web server
     * @param config the configuration of the service
     * @param maximumMessageSize the maximum message size of the server, which bounds requests
     *        when the service sets no bound
     * @param applicationContainer makes the handler from its class name
     * @throws DiffusionException if the handler cannot be made
     */
    public HTTPService(
        String webServerName,
        HTTPServiceConfig config,
        int maximumMessageSize,
        ApplicationContainer applicationContainer) throws DiffusionException {

        theName = config.getName();
        theUrlPattern = Pattern.compile(config.getUrlPattern());
        final int configured = config.getMaximumInboundRequestSize();
        theMaxInboundRequestSize = configured > 0 ? configured : maximumMessageSize;
        thisIsDebug = config.isDebug();
        theHandler = applicationContainer.instantiate(HTTPServiceHandler.class, config.getClassName());
        theHandler.setServiceDetails(config);
        LOG.debug("Web server {} HTTP service {} handles {}", webServerName, theName, theUrlPattern);
    }

    @Override
    public boolean urlPatternMatches(InternalURI uri) {
        return theUrlPattern.matcher(uri.getSchemeAuthorityPath()).matches();
    }

    @Override
    public ReadControlSource.ReadControl processRequest(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        ByteBuffer buffer) {

        connectionHandler.setContext(HTTPConnectionContext.HandlerContext.HTTP_SERVICE_REQUEST);
        if (thisIsDebug) {
            request.setDebugging(true);
            LOG.debug("{}: HTTP request from {}: {}", theName, request.getRemoteAddress(), request);
        }
        theHandler.handleHTTPRequest(new HTTPRequestAdapter(request, connectionHandler.getChannel()));
        return ReadControlSource.READ_CONTROL.complete();
    }

    @Override
    public int getMaxInboundRequestSize() {
        return theMaxInboundRequestSize;
    }

    @Override
    public String toString() {
        return theName;
    }
}
