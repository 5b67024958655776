package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.clients.token.impl.SessionTokenImpl;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionSessionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.websocket.WebSocketInboundHandshake;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.URIDecoder;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.utils.chain.ChainBuilder;

import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.slf4j.Logger;

/**
 * A HTTP handler that receives HTTP connect messages and passes them to a
 * {@code ClientManager}
 *
 * This class will try reconnect if the {@code c} header is set, falling back to new
 * connection if not.
 */
@Immutable
abstract class AbstractHTTPConnectHandler extends AbstractHTTPHandler {

    /**
     * Handles new connections, reconnections and cluster peer connections, trying the handlers in
     * a fixed order until one takes the request.
     */
    private static final Logger LOG = I18nLogger.getLogger(AbstractHTTPConnectHandler.class);

    /**
     * Handle incoming requests to connect
     */
    public interface Handler {

        /**
         * @param request
         *            the HTTP request that is received
         * @param protocolVersion
         *            the protocol version
         * @param capabilities
         *            the connection capabilities
         * @param messageChannelFactory
         *            a {@link MessageChannelFactory} to establish a new
         *            connection
         * @param handshake
         *            the inbound interface that allows a {@link ConnectionResponse} to
         *            be sent
         * @param connectionType
         *            the type of connection
         * @param connector
         *            the {@link Connector} that processed the incoming request
         * @return {@code true} if the handler took responsibility for responding to the connection request
         *
         * @throws ParseHTTPException
         *             if there is an error trying to parse the resource
         */
        boolean acceptConnection(
            InternalHTTPRequest request,
            ProtocolVersion protocolVersion,
            ConnectionCapabilities capabilities,
            MessageChannelFactory<MessageChannelListener> messageChannelFactory,
            InboundHandshake handshake,
            InternalConnectionType connectionType,
            Connector connector) throws ParseHTTPException;
    }

    /**
     * The handler that can deal with a reconnection
     */
    @Immutable
    private class ReconnectionHandler implements Handler {
        /**
         * Takes the request only when it carries a session token in "c". Otherwise it returns
         * false so a later handler can treat it as a new connection.
         */
        @Override
        public boolean acceptConnection(
            InternalHTTPRequest request,
            ProtocolVersion protocolVersion,
            ConnectionCapabilities capabilities,
            MessageChannelFactory<MessageChannelListener> messageChannelFactory,
            InboundHandshake handshake,
            InternalConnectionType connectionType,
            Connector connector) throws ParseHTTPException {

            // Read through the subclass's getValue, so the token may come from wherever that
            // subclass looks.
            final String sessionToken = getValue(request, "c");

            if (sessionToken == null) {
                return false;
            }

            // Both sequence values are required once a token is present. A missing value reaches
            // Integer.parseInt as null, which throws NumberFormatException and so becomes
            // ParseHTTPException, as a non-numeric one does.
            final int availableClientSequence = parseIntHeader(request, "cs");
            final int lastServerSequence = parseIntHeader(request, "ss");

            final String remoteIPAddress = request.getRemoteAddress();

            final ReconnectionRequest reconnectionRequest =
                new ReconnectionRequest(
                    protocolVersion,
                    connectionType,
                    capabilities,
                    SessionTokenImpl.fromExternalString(sessionToken),
                    availableClientSequence,
                    lastServerSequence);

            // The reconnect outcome is left to the client manager through the handshake. True is
            // returned whatever the manager decides, so no later handler runs.
            connector.getClientManager().reconnect(
                reconnectionRequest,
                connector.getConfig(),
                remoteIPAddress,
                messageChannelFactory,
                handshake);

            return true;
        }
    }

    /**
     * The handler that can deal with a cluster peer connection
     */
    @Immutable
    private class ClusterPeerConnectionHandler implements Handler {
        /**
         * Cluster peer connections go to the cluster peer session manager even while the connector
         * awaits cluster configuration, because the type check comes before the awaiting check.
         */
        @Override
        public boolean acceptConnection(
            InternalHTTPRequest request,
            ProtocolVersion protocolVersion,
            ConnectionCapabilities capabilities,
            MessageChannelFactory<MessageChannelListener> messageChannelFactory,
            InboundHandshake handshake,
            InternalConnectionType connectionType,
            Connector connector) throws ParseHTTPException {

            if (InternalConnectionType.CLUSTER_PEER_CLIENT.equals(connectionType)) {
                clusterPeerSessionManager.acceptConnection(
                    connector.getConfig(),
                    createConnectionRequest(request, protocolVersion, capabilities, connectionType),
                    messageChannelFactory,
                    handshake);
                return true;
            }

            // Every other connection type is refused while the connector awaits cluster
            // configuration. Returning true after responding stops the reconnection and
            // new-connection handlers from also answering.
            if (connector.isAwaitingClusterConfiguration()) {
                // The guard skips evaluating getDisplayName when warnings are disabled.
                if (LOG.isWarnEnabled()) {
                    LOG.warn("CONNECTOR_REJECTED_SESSION_AWAITING_CLUSTER_CONFIGURATION",
                        connector,
                        connectionType.getDisplayName());
                }

                handshake.respond(
                    ConnectionResponse.createResponse(
                        protocolVersion,
                        ResponseCode.REJECTED_SERVER_INITIALISING));

                return true;
            }

            // Declining leaves the request to the reconnection and new-connection handlers.
            return false;
        }
    }

    /**
     * The handler that can deal with a new connection
     */
    @Immutable
    private class ConnectionHandler implements Handler {
        /**
         * Last in the chain, it always returns true, so every request that reaches it becomes a
         * new connection. Any handler added after it would never run.
         */
        @Override
        public boolean acceptConnection(
            InternalHTTPRequest request,
            ProtocolVersion protocolVersion,
            ConnectionCapabilities capabilities,
            MessageChannelFactory<MessageChannelListener> messageChannelFactory,
            InboundHandshake handshake,
            InternalConnectionType connectionType,
            Connector connector) throws ParseHTTPException {

            connector.getClientManager().connect(
                connector.getConfig(),
                createConnectionRequest(request, protocolVersion, capabilities, connectionType),
                request.getRemoteAddress(),
                messageChannelFactory,
                handshake);
            return true;
        }
    }

    /**
     * A single Handler that fronts the chained handlers built in the constructor.
     */
    private final Handler connectionHandlers;

    private final ClusterPeerSessionManager clusterPeerSessionManager;

    private final ReverseConnectionSessionManager reverseConnectionSessionManager;

    /**
     * Creates a new instance.
     *
     * @param pcp The class pool from which plastic proxies will be created
     * @param reverseConnectionSessionManager manager of sessions initiated by server on remote server
     * @param clusterPeerSessionManager manager of cluster peer sessions
     *
     */
    AbstractHTTPConnectHandler(
        PlasticClassPool pcp,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager) {

        // Order matters. Cluster peer handling and the initialising rejection come first, then
        // reconnection, which declines without a "c" token, then the new-connection handler, which
        // takes everything else.
        this.connectionHandlers =
            ChainBuilder
                .create(Handler.class, pcp)
                .chain(
                    new ClusterPeerConnectionHandler(),
                    new ReconnectionHandler(),
                    new ConnectionHandler());
        this.clusterPeerSessionManager = clusterPeerSessionManager;
        this.reverseConnectionSessionManager = reverseConnectionSessionManager;
    }

    /**
     * Accepts a HTTP connect request. This method will call the handshake with
     * the appropriate connection response after parsing the HTTP request.
     *
     * @param connectionHandler
     *            A handler for responding to the request
     * @param request
     *            the request that contains the HTTP connection header
     * @param protocolVersion
     *            the protocol version
     * @param messageChannelFactory
     *            a {@link MessageChannelFactory} that has a channel listener to
     *            listen to connected client events
     * @param handshake
     *            the inbound interface that allows a {@link ConnectionResponse} to
     *            be sent
     * @param connectionType
     *            the type of connection
     * @throws ParseHTTPException
     *             if there is an error trying to parse the resource
     */
    protected final void acceptConnection(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        ProtocolVersion protocolVersion,
        MessageChannelFactory<MessageChannelListener> messageChannelFactory,
        InboundHandshake handshake,
        InternalConnectionType connectionType) throws ParseHTTPException {

        // The connector supplies both the configuration used here and the managers the handlers
        // call.
        final Connector connector = connectionHandler.getConnector();
        final ConnectorConfig connectorConfig = connector.getConfig();

        // Capabilities are parsed once here and shared by whichever handler takes the request. The
        // chain's boolean result is not used.
        connectionHandlers.acceptConnection(
            request,
            protocolVersion,
            parseConnectionCapabilities(request, connectorConfig.getCompressionSchemes()),
            messageChannelFactory,
            handshake,
            connectionType,
            connector);
    }

    /**
     * Builds a request from the percent-decoded "remote" and "revid" headers and the request's
     * network channel, then hands it to the reverse connection session manager.
     */
    protected final void acceptReverseConnection(
        InternalHTTPRequest request,
        WebSocketInboundHandshake handshake,
        ProtocolVersion protocolVersion) throws ParseHTTPException {

        String remoteServerName = URIDecoder.percentDecode(request.getHeader("remote"));
        String requestId = URIDecoder.percentDecode(request.getHeader("revid"));

        reverseConnectionSessionManager.acceptReverseConnection(
            new ReverseConnectionSessionRequest(
                remoteServerName,
                requestId,
                (NetworkChannel) request.getNetworkChannel(),
                protocolVersion),
            handshake);
    }

    protected abstract String getValue(InternalHTTPRequest request, String key) throws ParseHTTPException;

    protected abstract String parsePrincipal(InternalHTTPRequest request) throws ParseHTTPException;

    protected abstract Credentials parseCredentials(InternalHTTPRequest request) throws ParseHTTPException;

    /**
     * @return the server UUID specified in the request
     */
    protected abstract String parseServerUUID(InternalHTTPRequest request) throws ParseHTTPException;

    protected abstract Map<String, String> parseSessionProperties(InternalHTTPRequest request) throws ParseHTTPException;

    /**
     * Reads the connection type from "ty". An unrecognised value fails here; a recognised one must
     * still pass the subclass's acceptability check.
     */
    protected final InternalConnectionType parseConnectionType(InternalHTTPRequest request) throws ParseHTTPException {
        String result = getValue(request, "ty");
        InternalConnectionType type = InternalConnectionType.byHeader(result);

        if (type == null) {
            throw new ParseHTTPException("Unknown connection type " + result);
        }

        checkConnectionTypeAcceptable(type);

        return type;
    }

    protected abstract void checkConnectionTypeAcceptable(InternalConnectionType type) throws ParseHTTPException;

    /**
     * A missing header reaches Integer.parseInt as null and throws NumberFormatException, so it is
     * reported the same way as a malformed value.
     */
    private int parseIntHeader(InternalHTTPRequest request, String headerKey) throws ParseHTTPException {
        int result;
        try {
            result = Integer.parseInt(getValue(request, headerKey));
        } catch (NumberFormatException e) {
            throw new ParseHTTPException("Invalid header " + headerKey, e);
        }
        return result;
    }

    /**
     * Unlike the other values, capabilities are optional. A missing or unparsable "ca" falls back
     * to NO_CAPABILITIES instead of failing the request.
     */
    private ConnectionCapabilities parseConnectionCapabilities(
        InternalHTTPRequest request,
        final Set<SessionConfig.CompressionScheme> supportedCommpressionSchemes) throws ParseHTTPException {

        String capabilitiesHeader = getValue(request, "ca");
        if (capabilitiesHeader == null) {
            LOG.trace("No connection capabilties header");
            return ConnectionCapabilities.NO_CAPABILITIES;
        }
        final byte b;
        try {
            // Byte.parseByte accepts only -128 to 127, so a value such as "200" also falls back to
            // NO_CAPABILITIES.
            b = Byte.parseByte(capabilitiesHeader);
        } catch (NumberFormatException ex) {
            LOG.debug("HTTP Request has invalid capabilitiesHeader {}", capabilitiesHeader, ex);
            return ConnectionCapabilities.NO_CAPABILITIES;
        }

        final ConnectionCapabilities declaredCapabilities = ConnectionCapabilities.fromByte(b);
        // A client may declare zlib support, but it is removed unless this connector's
        // configuration lists ZLIB.
        if (!supportedCommpressionSchemes.contains(SessionConfig.CompressionScheme.ZLIB)) {
            return declaredCapabilities.withoutZlibCompression();
        }

        return declaredCapabilities;
    }

    private ConnectionRequest createConnectionRequest(
            final InternalHTTPRequest request,
            final ProtocolVersion protocolVersion,
            final ConnectionCapabilities connectionCapabilities,
            final InternalConnectionType connectionType) throws ParseHTTPException {

        // The reconnection timeout in "r" is mandatory for a new connection. If it is missing or
        // non-numeric, the request fails with ParseHTTPException.
        final int reconnectionTimeout;
        try {
            reconnectionTimeout = Integer.parseInt(getValue(request, "r"));
        } catch (NumberFormatException e) {
            throw new ParseHTTPException("Invalid reconnect timeout", e);
        }

        return new ConnectionRequest(
            protocolVersion,
            connectionType,
            connectionCapabilities,
            parsePrincipal(request),
            parseCredentials(request),
            parseSessionProperties(request),
            reconnectionTimeout,
            parseServerUUID(request));
    }
}
