/*
 * Builds an ordered list of web services from one web server configuration and hands each HTTP
 * request to the first service whose URL pattern matches it. The constructor fixes that order: the
 * client service if configured, then one HTTP service per HTTP service config, then those from the
 * REST config, then the file service. Both processRequest and getMaxInboundRequestSize stop at the
 * first match, so this order decides which service wins when patterns overlap. The list is only
 * filled during construction; later methods just read it.
 */
package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.config.RestServiceConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.api.internal.config.RestServiceConfigImpl;
import com.dortaria.diffusion.client.info.ClientInfoSource;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenImpl;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.webserver.services.HTTPService;
import com.dortaria.diffusion.webserver.services.WebServerService;
import com.dortaria.diffusion.webserver.services.clientservice.ClientService;
import com.dortaria.diffusion.webserver.services.fileservice.FileService;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.slf4j.Logger;

/**
 * Implementation of {@link WebServer} that dispatches each HTTP request to
 * the first configured service whose URL pattern matches it.
 *
 */
public class WebServerImpl implements WebServer {

    private static final Logger LOG = I18nLogger.getLogger(WebServerImpl.class);

    /**
     * The various services that respond to HTTP requests; each one of
     * a {@link ClientService}, an {@link HTTPService} or a {@link FileService}.
     */
    private final List<WebServerService> theServices = new ArrayList<>();

    /**
     * The maximum size of an inbound message
     */
    private final int maximumMessageSize;

    /**
     * The ClientService, or null if none is configured.
     */
    private final ClientService clientService;

    /**
     * Builds every service eagerly. An exception thrown while creating the client or file service
     * escapes and no server is created, whereas an HTTP service that fails with DiffusionException
     * is logged and skipped by addHttpServices.
     */
    public WebServerImpl(
        WebServerManager webServerManager,
        WebServerConfig config,
        MimesConfig mimesConfig,
        XmlConfigurationLoader configurationLoader,
        ClusterPeerSessionManager clientSessionsSource,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        int maximumMessageSize,
        ApplicationContainer applicationContainer,
        BootstrapConfig bootstrapConfig,
        PlasticClassPool plasticClassPool,
        MessageFromClientParser messageParser,
        ScheduledExecutorService backgroundThreadPool,
        TimeoutSupervisor timeoutSupervisor,
        ExecutionPool inboundThreadPool,
        ClientInfoSource accessClientInfo
        ) {

        // Must be assigned before any HTTP service is added, because addHttpServices passes this
        // field to each HTTPService.
        this.maximumMessageSize = maximumMessageSize;
        ClientServiceConfig clientServiceConfig = config.getClientService();
        if (clientServiceConfig != null) {
            this.clientService = new ClientService(
                clientServiceConfig,
                clientSessionsSource,
                reverseConnectionSessionManager,
                maximumMessageSize,
                plasticClassPool,
                messageParser,
                timeoutSupervisor,
                inboundThreadPool,
                accessClientInfo
            );
            // Added first, so the client service takes any request its pattern matches ahead of
            // HTTP and file services.
            this.theServices.add(this.clientService);
        }
        else {
            // A null client service makes closeClientSessionOnMaxRequestSize do nothing.
            this.clientService = null;
        }

        for (HTTPServiceConfig httpConfig : config.getHTTPServices()) {
            addHttpServices(config.getName(), applicationContainer, httpConfig);
        }

        RestServiceConfig restServiceConfig = config.getRestServiceConfig();
        if (null != restServiceConfig) {
            // The cast requires a RestServiceConfigImpl; its HTTP service configs are added after
            // the plain HTTP services, in their list order.
            RestServiceConfigImpl rs = (RestServiceConfigImpl) restServiceConfig;
            rs.getHttpServiceConfigs().forEach(httpConfig -> {
                addHttpServices(config.getName(), applicationContainer, httpConfig);
            });
        }

        FileServiceConfig fileServiceConfig = config.getFileService();
        if (fileServiceConfig != null) {
            // Added last, so it only receives requests that no client or HTTP service pattern
            // matched.
            this.theServices.add(
                new FileService(
                    webServerManager,
                    config.getName(),
                    fileServiceConfig,
                    mimesConfig,
                    configurationLoader,
                    maximumMessageSize,
                    bootstrapConfig,
                    backgroundThreadPool
                )
            );
        }
    }

    /**
     * Passes the request to the first service whose URL pattern matches it,
     * closing the connection if no service matches.
     *
     * @see com.dortaria.diffusion.webserver.WebServer#processRequest(com.dortaria.diffusion.comms.http.HTTPConnectionHandler, com.dortaria.diffusion.http.InternalHTTPRequest, java.nio.ByteBuffer)
     */
    @Override
    public ReadControlSource.ReadControl processRequest(HTTPConnectionHandler connectionHandler, InternalHTTPRequest request, ByteBuffer buffer) {

        // For example, if both the client service and the file service match a URI, the client
        // service handles it because it was added first.
        for (WebServerService serviceImpl : theServices) {
            if (serviceImpl.urlPatternMatches(request.getURI())) {
                return serviceImpl.processRequest(connectionHandler, request, buffer);
            }
        }
        // With no matching service, no response is built here; the returned read control asks for
        // the connection to be closed.
        return ReadControlSource.READ_CONTROL.close();
    }

    @Override
    public int getMaxInboundRequestSize(InternalURI uri) {
        for (WebServerService serviceImpl : theServices) {
            if (serviceImpl.urlPatternMatches(uri)) {
                return serviceImpl.getMaxInboundRequestSize();
            }
        }
        // Falls back to the server-wide limit given at construction, so a URI that matches nothing
        // still gets a bound before processRequest closes it.
        return maximumMessageSize;
    }

    @Override
    public boolean hasFileService() {
        // At most one file service is ever added, and only when a file service config is present.
        return theServices.stream().anyMatch(FileService.class::isInstance);
    }

    /**
     * Closes the client session of a connection that is processing an HTTP request that exceeds maximum size.
     * @param clientManager the client manager
     * @param headers of the request containing the session identifier if available.
     */
    @Override
    public void closeClientSessionOnMaxRequestSize(ClientManager clientManager, HTTPHeaders headers) {

        // The size limit quoted in the close reason is the client service's own, so there is
        // nothing to report without one.
        if (clientService != null) {
            // The session token is carried in header "c"; a request without it has no session to
            // close.
            String sessionIdentifier = headers.find("c");
            if (sessionIdentifier != null) {
                SessionToken token = SessionTokenImpl.fromExternalString(sessionIdentifier);
                // A token that maps to no current session yields null and nothing is closed.
                InternalClient client = clientManager.getClientSessions().getInternalClientByToken(token);
                if (client != null) {
                    client.close(ClientCloseReason.MESSAGE_TOO_LARGE,
                                 MaxMessageSizeException.logWithoutStackTrace(
                                     "Received HTTP request exceeded configured max inbound request size of "
                                     + clientService.getMaxInboundRequestSize()
                                     + " bytes"));
                }
            }
        }
    }

    /**
     * Catching DiffusionException lets the remaining services still be built when one HTTP service
     * cannot be created; other exception types propagate out of the constructor.
     */
    private void addHttpServices(String webserverName, ApplicationContainer applicationContainer, HTTPServiceConfig httpConfig) {
        try {
            this.theServices.add(
                new HTTPService(
                    webserverName,
                    httpConfig,
                    this.maximumMessageSize,
                    applicationContainer
                )
            );
        }
        catch(DiffusionException ex) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("WEBSERVER_UNABLE_TO_INSTANTIATE_HTTP_SERVICE", webserverName, httpConfig.getName(), ex.getMessage(), ex);
            }
        }

    }

    /**
     * Matches the given name against each HTTP service's toString value, skipping client and file
     * services.
     */
    boolean hasHttpService(String httpServiceName) {
        return theServices.stream()
            .filter(HTTPService.class::isInstance)
            .anyMatch(httpService -> httpServiceName.equals(httpService.toString()));
    }

    /**
     * Counts HTTP services built from either the HTTP service configs or the REST config; ones
     * that failed and were skipped are absent.
     */
    boolean hasHttpService() {
        return theServices.stream().anyMatch(HTTPService.class::isInstance);
    }

}
