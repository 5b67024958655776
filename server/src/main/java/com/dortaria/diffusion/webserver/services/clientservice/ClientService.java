/*
 * Routes client HTTP requests on paths ending in /diffusion through a chain of HTTPHandler
 * instances built once in the constructor. Each handler either returns a read control or returns
 * null to decline; when the whole chain declines, processRequest writes a bare 400 and closes. A
 * reschedule result moves the caller's input buffer back over the request so the same bytes are
 * read again later. An IOException from any handler closes the connection. The size limit reported
 * to the web server comes from the configuration, or from the message size when the configuration
 * gives none.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.client.info.ClientInfoSource;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.bytebuffer.ConstantByteBufferSupplier;
import com.dortaria.diffusion.utils.chain.ChainBuilder;
import com.dortaria.diffusion.webserver.services.WebServerService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.slf4j.Logger;

/**
 * Manages Diffusion web services on a web server.
 *
 */
public final class ClientService implements WebServerService {

    private static final Logger LOG = I18nLogger.getLogger(ClientService.class);

    /**
     * The suffix for a context path that is served by this service.
     */
    private static final Pattern DIFFUSION_CONTEXT = Pattern.compile(".*/diffusion$|.*/diffusion/$");

    /**
     * Supplies a HTTP 400 response constant.
     */
    private static final ConstantByteBufferSupplier HTTP_400_RESPONSE = new ConstantByteBufferSupplier() {
        @Override
        protected ByteBuffer initialiseBuffer() {
            // 100 bytes is ample: the status line is 24 ASCII bytes plus the CRLFCRLF terminator,
            // and flip sets the limit to what was written.
            final ByteBuffer buffer = ByteBuffer.allocate(100);
            buffer.put(CharsetUtils.stringToASCII("HTTP/1.1 400 Bad Request"));
            buffer.put(ServerHTTPConstants.CRLFCRLF);
            buffer.flip();
            return buffer;
        }
    };

    private final ClientServiceConfig configuration;
    private final int maximumInboundRequestSize;
    private final HTTPHandler handlerChain;

    /**
     * Constructor.
     *
     * @param configuration The service configuration.
     * @param clusterPeerSessionManager cluster client session manager
     * @param reverseConnectionSessionManager reverse connection session manager
     * @param maximumMessageSize message size limit
     * @param plasticClassPool pool
     * @param parser for inbound messages from clients
     * @param timeoutSupervisor used to timeout messages
     * @param inboundThreadPool thread pool to execute commands on
     * @param accessClientInfo to access client information
     */
    public ClientService(
        ClientServiceConfig configuration,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        int maximumMessageSize,
        PlasticClassPool plasticClassPool,
        MessageFromClientParser parser,
        TimeoutSupervisor timeoutSupervisor,
        ExecutionPool inboundThreadPool,
        ClientInfoSource accessClientInfo) {

        this.configuration = configuration;
        final int configMaximum = configuration.getMaximumInboundRequestSize();
        // A configured limit below 1 means unset: 0 falls back to maximumMessageSize, while 4096
        // is used as is.
        this.maximumInboundRequestSize = configMaximum >= 1 ? configMaximum : maximumMessageSize;
        // Handler order matters. CORS preflights and WebSocket upgrades are tried before
        // requireLongPolling, so only the poll, register and sequenced handlers after it depend on
        // the long-poll protocol being enabled on the connector.
        this.handlerChain =
            ChainBuilder
                .create(HTTPHandler.class, plasticClassPool)
                .chain(
                    CORSHandler.create(configuration),
                    WebSocketUpgradeConnectHandler.create(
                        configuration,
                        clusterPeerSessionManager,
                        reverseConnectionSessionManager,
                        parser),

                    this::requireLongPolling,

                    new HTTPPollHandler(configuration, accessClientInfo),
                    new HTTPRegisterConnectHandler(configuration, parser),
                    new HTTPSequencedRequestHandler(timeoutSupervisor, inboundThreadPool));
    }

    @Override
    public boolean urlPatternMatches(InternalURI uri) {
        // The regex spans scheme, authority and path and must match all of it, so
        // ".../app/diffusion" and ".../app/diffusion/" match but ".../diffusion/x" does not.
        return DIFFUSION_CONTEXT.matcher(uri.getSchemeAuthorityPath()).matches();
    }

    @Override
    public ReadControlSource.ReadControl processRequest(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        ByteBuffer buffer) {

        // Debugging is switched on for the request whenever the service is configured for debug,
        // even when the debug log level is off.
        if (configuration.isDebug()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "{}: HTTP request from {}: {}",
                    configuration,
                    request.getRemoteAddress(),
                    request);
            }
            request.setDebugging(true);
        }

        try {
            final ReadControlSource.ReadControl result = handlerChain.processRequest(connectionHandler, request);
            if (result == null) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                        "WEBSERVER_HTTP_PROCESSING_REQUEST_NOT_HANDLED",
                        configuration.getName(),
                        connectionHandler.getConnector().getName(),
                        request.getRemoteAddress(),
                        request);
                }

                final ByteBuffer formatted400 = HTTP_400_RESPONSE.get();
                // Rewinding puts the shared constant buffer back at position zero so the complete
                // status line is sent each time.
                formatted400.rewind();
                request.writeResponse(formatted400);

                return ReadControlSource.READ_CONTROL.close();
            }

            // Identity comparison against the shared reschedule value; the poll handler returns it
            // when setClientForPollingConnection reports true.
            if (result == ReadControlSource.READ_CONTROL.reschedule()) {
                // Stepping back by the request's size leaves its bytes unread so they are
                // processed again: position 512 with a 200-byte request becomes 312.
                buffer.position(buffer.position() - request.size());
            }

            return result;
        } catch (IOException ex) {
            // Closes counted as acceptable are logged only at trace; other failures are logged at
            // info, and both paths close the connection.
            if (Exceptions.isAcceptableClose(ex)) {
                LOG.trace("{}: acceptable close", configuration, ex);
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("WEBSERVER_HTTP_PROCESSING_ERROR", configuration.getName(),
                        connectionHandler.getConnector().getName(), ex);
                }
            }
            return ReadControlSource.READ_CONTROL.close();
        }
    }

    @Override
    public int getMaxInboundRequestSize() {
        // Either the configured limit or the message-size fallback chosen in the constructor.
        return maximumInboundRequestSize;
    }

    /**
     * Enforce that the long polling protocol has been enabled.
     *
     * @param connectionHandler for the connection
     * @param request being sent
     * @return null if the protocol is enabled, otherwise close
     * @throws IOException if there is a problem closing the connection on error
     */
    private ReadControlSource.ReadControl requireLongPolling(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request) throws IOException {

        final Connector connector = connectionHandler.getConnector();
        // Checked per request against the connector's own protocol list, so the same service can
        // allow long polling on one connector and refuse it on another.
        if (!connector.getConfig().getProtocols().contains(ConnectorConfig.Protocol.DIFFUSION_HTTP_LONG_POLL)) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    "CONNECTOR_PROTOCOL_DISABLED",
                    ConnectorConfig.Protocol.DIFFUSION_HTTP_LONG_POLL,
                    connector,
                    request.getRemoteAddress());
            }

            // The client gets the request's not-found response before the close.
            request.writeResponse(request.getNotFoundResponse());
            return ReadControlSource.READ_CONTROL.close();
        }

        // Null lets the request continue to the poll, register and sequenced handlers.
        return null;
    }
}
