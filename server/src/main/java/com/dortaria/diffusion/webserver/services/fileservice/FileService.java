package com.dortaria.diffusion.webserver.services.fileservice;

import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.webserver.WebServerManager;
import com.dortaria.diffusion.webserver.services.HTTPRequestAdapter;
import com.dortaria.diffusion.webserver.services.WebServerService;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The web server service that serves files, from the first virtual host whose host pattern
 * matches each request. It answers every request that no other service of the web server takes.
 */
@ThreadSafe
public final class FileService implements WebServerService {

    private static final Logger LOG = LoggerFactory.getLogger(FileService.class);

    private final List<VirtualHost> theVirtualHosts = new ArrayList<>();
    private final int theMaximumMessageSize;

    /**
     * Constructor.
     *
     * @param webServerManager registers the virtual hosts for management
     * @param webServerName the name of the web server
     * @param config the configuration of the service
     * @param mimesConfig the MIME types
     * @param configurationLoader loads alias files
     * @param maximumMessageSize the largest request accepted, in bytes
     * @param bootstrapConfig the bootstrap configuration
     * @param backgroundThreadPool the background thread pool
     */
    public FileService(
        WebServerManager webServerManager,
        String webServerName,
        FileServiceConfig config,
        MimesConfig mimesConfig,
        XmlConfigurationLoader configurationLoader,
        int maximumMessageSize,
        BootstrapConfig bootstrapConfig,
        ScheduledExecutorService backgroundThreadPool) {

        theMaximumMessageSize = maximumMessageSize;
        for (VirtualHostConfig hostConfig : config.getVirtualHosts()) {
            final VirtualHost host = new VirtualHost(
                configurationLoader,
                webServerName,
                config.getName(),
                hostConfig,
                mimesConfig,
                bootstrapConfig,
                backgroundThreadPool);
            webServerManager.registerVirtualHost(host, host.getManagementName());
            theVirtualHosts.add(host);
        }
    }

    /**
     * Answers a request with 404 Not Found.
     *
     * @param request the request
     * @throws IOException if the response cannot be written
     */
    public static void sendDefaultErrorResponse(InternalHTTPRequest request) throws IOException {
        request.writeResponse(request.getNotFoundResponse());
    }

    @Override
    public boolean urlPatternMatches(InternalURI uri) {
        return true;
    }

    @Override
    public ReadControlSource.ReadControl processRequest(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        ByteBuffer buffer) {

        connectionHandler.setContext(HTTPConnectionContext.HandlerContext.VIRTUAL_HOST_REQUEST);
        try {
            final VirtualHost host = theVirtualHosts.stream()
                .filter(h -> h.isRequestForHost(request))
                .findFirst()
                .orElse(null);
            if (host == null) {
                sendDefaultErrorResponse(request);
            }
            else {
                host.processRequest(request, new HTTPRequestAdapter(request, connectionHandler.getChannel()));
            }
        }
        catch (IOException e) {
            LOG.debug("Failed to answer file request {}", request, e);
            return ReadControlSource.READ_CONTROL.close();
        }
        return request.isKeepAlive() ? ReadControlSource.READ_CONTROL.complete() : ReadControlSource.READ_CONTROL.close();
    }

    @Override
    public int getMaxInboundRequestSize() {
        return theMaximumMessageSize;
    }
}
