/*
 * Shared connection handling for HTTP-based connectors. It turns a handshake, given either as HTTP
 * headers or as a binary encoded stream, into a ConnectionRequest, ReconnectionRequest or
 * ReverseConnectionSessionRequest, and passes it to the matching session manager. New connections
 * go through acceptConnection, which sends cluster peer clients to the cluster peer manager and
 * other clients to the connector's client manager; reconnections go to the client manager. On the
 * connection and reconnection paths, zlib is dropped from the declared capabilities when the
 * connector lacks it. Subclasses decide, through checkConnectionTypeAcceptable, which connection
 * types they admit.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.internal.connection.ConnectionRequestType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.clients.token.impl.SessionTokenImpl;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionSessionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.URIDecoder;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

@Immutable
abstract class AbstractHTTPConnectHandler extends AbstractHTTPHandler {

    private static final Logger LOG = I18nLogger.getLogger(AbstractHTTPConnectHandler.class);

    /**
     * Receives new connections of type CLUSTER_PEER_CLIENT only; other types go to the connector's
     * client manager.
     */
    private final ClusterPeerSessionManager clusterPeerSessionManager;

    private final ReverseConnectionSessionManager reverseConnectionSessionManager;

    /**
     * Decodes the credentials field of the binary connection format in handleConnection.
     */
    private final CredentialsSerialiser credentialsSerialiser = new CredentialsSerialiser();

    AbstractHTTPConnectHandler(
        final ClusterPeerSessionManager clusterPeerSessionManager,
        final ReverseConnectionSessionManager reverseConnectionSessionManager) {
        this.clusterPeerSessionManager = clusterPeerSessionManager;
        this.reverseConnectionSessionManager = reverseConnectionSessionManager;
    }

    /**
     * A non-null c header selects the reconnection branch, where the token is parsed from its
     * external string form and the cs and ss headers must be integers. Without it, a new
     * connection is built from the username, password, sp, r and svu headers, with defaults for
     * the optional ones. On both branches the capabilities come from the ca header, with zlib
     * removed if the connector lacks it.
     */
    protected final ReadControlSource.ReadControl acceptProtocol9ConnectionOrReconnection(
        final Connector connector,
        final InternalHTTPRequest request,
        final ProtocolVersion protocolVersion,
        final MessageChannelFactory<MessageChannelListener> messageChannelFactory,
        final InboundHandshake handshake,
        final InternalConnectionType connectionType)
        throws ParseHTTPException {
        final ConnectorConfig connectorConfig = connector.getConfig();
        final ConnectionCapabilities declaredCapabilities = parseConnectionCapabilities(request);
        final String sessionToken = getValue(request, "c");
        if (sessionToken != null) {
            // Both sequence headers are required here; a missing one reaches Integer.parseInt as
            // null and fails as an invalid header.
            final int availableClientSequence = parseIntHeader(request, "cs");
            final int lastServerSequence = parseIntHeader(request, "ss");
            connector.getClientManager().reconnect(
                connectorConfig,
                new ReconnectionRequest(protocolVersion,
                                        connectionType,
                                        filterSupportedCompressionSchemes(
                                            declaredCapabilities,
                                            connectorConfig.getCompressionSchemes()),
                                        SessionTokenImpl.fromExternalString(sessionToken),
                                        availableClientSequence,
                                        lastServerSequence),
                request.getRemoteAddress(),
                messageChannelFactory,
                handshake);
            return handshake.thenResumeRead();
        }
        else {
            final String principal = parsePrincipal(request);
            final Credentials credentials = parseCredentials(request);
            final Map<String, String> sessionProperties = parseSessionProperties(request);
            // Unlike the optional headers around it, the r timeout is required and must parse as
            // an int.
            final int timeout = parseIntHeader(request, "r");
            final String serverUUID = getUnicodeValue(request, "svu");
            final Map<String, String> propertiesWithServerUUID;
            // The properties are copied before SERVER_UUID is added, because
            // parseSessionProperties can return the immutable Collections.emptyMap(), where put
            // would throw UnsupportedOperationException. Copying also leaves the parsed map
            // untouched. Example: with sp absent and svu present, the result is a one-entry map
            // holding SERVER_UUID.
            if (serverUUID != null) {
                propertiesWithServerUUID = new HashMap<>(sessionProperties);
                propertiesWithServerUUID.put(
                    "SERVER_UUID", serverUUID);
            }
            else {
                propertiesWithServerUUID = sessionProperties;
            }
            return acceptConnection(
                connector,
                new ConnectionRequest(protocolVersion,
                                      connectionType,
                                      filterSupportedCompressionSchemes(
                                          declaredCapabilities,
                                          connectorConfig.getCompressionSchemes()),
                                      principal,
                                      credentials,
                                      propertiesWithServerUUID,
                                      timeout),
                messageChannelFactory,
                handshake,
                connectionType,
                request.getRemoteAddress(),
                connector.getClientManager().getSessionIdGenerator()::next);
        }
    }

    /**
     * Cluster peer clients are accepted even while the connector awaits cluster configuration; any
     * other type is then refused with REJECTED_SERVER_INITIALISING and the channel is closed. The
     * session id supplier is called only on the two accepting branches, so a rejected request
     * consumes no id.
     */
    private ReadControlSource.ReadControl acceptConnection(
        final Connector connector,
        final ConnectionRequest connectionRequest,
        final MessageChannelFactory<MessageChannelListener> messageChannelFactory,
        final InboundHandshake handshake,
        final InternalConnectionType connectionType,
        final String remoteAddress,
        final Supplier<InternalSessionId> sessionIdSupplier) throws ParseHTTPException {
        if (InternalConnectionType.CLUSTER_PEER_CLIENT.equals(connectionType)) {
            clusterPeerSessionManager.acceptConnection(
                connector.getConfig(),
                connectionRequest,
                messageChannelFactory,
                handshake,
                sessionIdSupplier.get());
            return handshake.thenResumeRead();
        }
        else {
            if (connector.isAwaitingClusterConfiguration()) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("CONNECTOR_REJECTED_SESSION_AWAITING_CLUSTER_CONFIGURATION",
                             connector,
                             connectionType.getDisplayName());
                }
                // The refusal is sent before close is returned, so the response goes out ahead of
                // the channel closing.
                handshake.respond(ConnectionResponse.createResponse(connectionRequest.getProtocolVersion(),
                                                 ResponseCode.REJECTED_SERVER_INITIALISING));
                return ReadControlSource.READ_CONTROL.close();
            }
            else {
                connector.getClientManager().connect(
                    connector.getConfig(),
                    connectionRequest,
                    remoteAddress,
                    messageChannelFactory,
                    handshake,
                    sessionIdSupplier.get());
                return handshake.thenResumeRead();
            }
        }
    }

    /**
     * Reads a new-connection request from the binary form in a fixed order: connection type byte,
     * capabilities byte, 32-bit timeout, principal string, credentials, then a string map of
     * session properties. The order has to match the sender's encoding because each field is read
     * straight after the last. Unlike the HTTP path, no SERVER_UUID property is added here.
     */
    protected final ReadControlSource.ReadControl handleConnection(
        final Connector connector,
        final ProtocolVersion protocolVersion,
        final String remoteAddress,
        final InboundHandshake handshake,
        final MessageChannelFactory<MessageChannelListener> messageChannelFactory,
        final Supplier<InternalSessionId> sessionIdSupplier,
        final InputStream in)
        throws IOException {
        // Types this handler does not admit are rejected before any other field is read.
        final InternalConnectionType connectionType = readConnectionType(in);
        final ConnectionCapabilities capabilities = ConnectionCapabilities.fromByte(EncodedDataCodec.readByte(in));
        final int timeout = EncodedDataCodec.readInt32(in);
        final String principal = EncodedDataCodec.readString(in);
        final Credentials credentials = credentialsSerialiser.read(in);
        final Map<String, String> sessionProperties = EncodedDataCodec.readStringMap(in);
        return acceptConnection(
            connector,
            new ConnectionRequest(protocolVersion,
                                  connectionType,
                                  filterSupportedCompressionSchemes(
                                      capabilities,
                                      connector.getConfig().getCompressionSchemes()),
                                  principal,
                                  credentials,
                                  sessionProperties,
                                  timeout
            ),
            messageChannelFactory,
            handshake,
            connectionType,
            remoteAddress,
            sessionIdSupplier);
    }

    /**
     * Binary reconnection form: connection type byte, capabilities byte, the session token as a
     * byte array, then the available client sequence and the last server sequence as 32-bit ints.
     * The token bytes are wrapped directly, whereas the HTTP path parses the token from its
     * external string.
     */
    protected final ReadControlSource.ReadControl handleReconnection(
        final Connector connector,
        final ProtocolVersion protocolVersion,
        final String remoteAddress,
        final InboundHandshake handshake,
        final MessageChannelFactory<MessageChannelListener> messageChannelFactory,
        final InputStream in)
        throws IOException {
        final InternalConnectionType connectionType = readConnectionType(in);
        final ConnectionCapabilities capabilities = ConnectionCapabilities.fromByte(EncodedDataCodec.readByte(in));
        final byte[] sessionToken = EncodedDataCodec.readByteArray(in);
        final int availableClientSequence = EncodedDataCodec.readInt32(in);
        final int lastServerSequence = EncodedDataCodec.readInt32(in);
        final ConnectorConfig connectorConfig = connector.getConfig();
        connector.getClientManager().reconnect(
            connectorConfig,
            new ReconnectionRequest(protocolVersion,
                                    connectionType,
                                    filterSupportedCompressionSchemes(
                                        capabilities,
                                        connectorConfig.getCompressionSchemes()),
                                    new SessionTokenImpl(sessionToken),
                                    availableClientSequence,
                                    lastServerSequence),
            remoteAddress,
            messageChannelFactory,
            handshake);
        return handshake.thenResumeRead();
    }

    /**
     * Only WEBSOCKET_REVERSE_SERVER passes. The subclass check inside readConnectionType runs
     * first, so a type that check refuses fails there before this test. The remote server name and
     * request id follow as two strings.
     */
    protected final ReadControlSource.ReadControl handleReverseConnection(
        final ProtocolVersion protocolVersion,
        final InboundHandshake handshake,
        final NetworkChannel channel,
        final InputStream in) throws IOException {
        final InternalConnectionType connectionType = readConnectionType(in);
        if (!connectionType.equals(InternalConnectionType.WEBSOCKET_REVERSE_SERVER)) {
            throw new ConnectionException("Reverse connection with unsupported connection type: " + connectionType);
        }
        final String remoteServerName = EncodedDataCodec.readString(in);
        final String requestId = EncodedDataCodec.readString(in);
        acceptReverseConnection(handshake, channel, protocolVersion, remoteServerName, requestId);
        return ReadControlSource.READ_CONTROL.completeReverse();
    }

    protected final void acceptReverseConnection(
        final InboundHandshake handshake,
        final NetworkChannel networkChannel,
        final ProtocolVersion protocolVersion,
        final String remoteServerName,
        final String requestId) {
        reverseConnectionSessionManager.acceptReverseConnection(
            new ReverseConnectionSessionRequest(
                remoteServerName,
                requestId,
                networkChannel,
                protocolVersion),
            handshake);
    }

    /**
     * The ty header must name a known type: a value byHeader does not recognise gives null and
     * becomes a ParseHTTPException, and a known type still has to pass the subclass check.
     */
    protected final InternalConnectionType parseConnectionType(final InternalHTTPRequest request)
        throws ParseHTTPException {
        final String typeHeaderValue = getValue(request, "ty");
        final InternalConnectionType result = InternalConnectionType.byHeader(typeHeaderValue);
        if (result == null) {
            throw new ParseHTTPException("Unknown connection type " + typeHeaderValue);
        }
        else {
            checkConnectionTypeAcceptable(result);
        }
        return result;
    }

    /**
     * Each handler implements this to throw ParseHTTPException for connection types it does not
     * accept; it is called for both HTTP and binary requests.
     */
    protected abstract void checkConnectionTypeAcceptable(InternalConnectionType type) throws ParseHTTPException;

    /**
     * Any non-integer text, including a missing header passed on as null, is rethrown as
     * ParseHTTPException naming the header, with the original exception as cause. Example: r=30000
     * parses to 30000, while r=30s fails.
     */
    private int parseIntHeader(final InternalHTTPRequest request, final String headerKey)
        throws ParseHTTPException {
        try {
            return Integer.parseInt(getValue(request, headerKey));
        }
        catch (final NumberFormatException e) {
            throw new ParseHTTPException("Invalid header " + headerKey, e);
        }
    }

    /**
     * The ca header is optional and lenient: an absent or unparseable value falls back to
     * NO_CAPABILITIES instead of failing the request. Byte.parseByte accepts only -128 to 127, so
     * 5 is read but 200 is treated as invalid.
     */
    private ConnectionCapabilities parseConnectionCapabilities(final InternalHTTPRequest request)
        throws ParseHTTPException {
        final String capabilitiesHeader = getValue(request, "ca");
        if (capabilitiesHeader == null) {
            LOG.trace("No connection capabilties header");
            return ConnectionCapabilities.NO_CAPABILITIES;
        }
        else {
            final byte b;
            try {
                b = Byte.parseByte(capabilitiesHeader);
            }
            catch (final NumberFormatException ex) {
                LOG.debug("HTTP Request has invalid capabilitiesHeader {}", capabilitiesHeader, ex);
                return ConnectionCapabilities.NO_CAPABILITIES;
            }

            return ConnectionCapabilities.fromByte(b);
        }
    }

    /**
     * Zlib is dropped from what the client declared when the connector's configured schemes lack
     * ZLIB, so zlib is kept only when both the client and the connector list it. Otherwise the
     * declared capabilities pass through unchanged.
     */
    private static ConnectionCapabilities filterSupportedCompressionSchemes(
        final ConnectionCapabilities declaredCapabilities,
        final Set<SessionConfig.CompressionScheme> supportedCompressionSchemes) {
        if (!supportedCompressionSchemes.contains(SessionConfig.CompressionScheme.ZLIB)) {
            return declaredCapabilities.withoutZlibCompression();
        }
        else {
            return declaredCapabilities;
        }
    }

    /**
     * Overridable hook for plain header reads; getUnicodeValue reads the request directly, so
     * overriding this does not change the username, password, sp or svu values.
     */
    protected String getValue(final InternalHTTPRequest request, final String key) throws ParseHTTPException {
        return request.getHeader(key);
    }

    /**
     * Percent-decodes the header, so a%20b becomes a b; an absent header stays null, which callers
     * treat as unset.
     */
    protected String getUnicodeValue(final InternalHTTPRequest request, final String key) throws ParseHTTPException {
        final String value = request.getHeader(key);
        return value != null ? URIDecoder.percentDecode(value) : null;

    }

    /**
     * An absent username becomes the empty string, not null.
     */
    private String parsePrincipal(final InternalHTTPRequest request) throws ParseHTTPException {
        final String value = getUnicodeValue(request, "username");

        return value != null ? value : "";
    }

    /**
     * An absent password gives NO_CREDENTIALS; a present one is decoded by
     * Protocol4CredentialsTunnel.
     */
    private Credentials parseCredentials(final InternalHTTPRequest request) throws ParseHTTPException {
        final String value = getUnicodeValue(request, "password");
        return value != null ? Protocol4CredentialsTunnel.INSTANCE.decodeFromString(value) : CredentialsImpl.NO_CREDENTIALS;
    }

    /**
     * The sp header is percent-decoded before ServerPropertyUtils parses it into a map; when
     * absent, the result is an immutable empty map.
     */
    private Map<String, String> parseSessionProperties(final InternalHTTPRequest request) throws ParseHTTPException {
        final String value = getUnicodeValue(request, "sp");
        return value != null ? ServerPropertyUtils.stringToMap(value) : Collections.emptyMap();
    }

    /**
     * Reads the single leading byte that names the kind of request. A byte the converter does not
     * recognise maps to the null default and is rejected with ConnectionException rather than
     * given a default type.
     */
    protected static final ConnectionRequestType readConnectionRequestType(final InputStream in) throws IOException {
        final byte typeByte = EncodedDataCodec.readByte(in);
        final ConnectionRequestType type = ConnectionRequestType.TYPE_CONVERTER.fromByte(typeByte, null);
        if (type == null) {
            throw new ConnectionException("Unrecognised connection request");
        }
        else {
            return type;
        }
    }

    /**
     * Passes UNSPECIFIED_CLIENT to the converter as the default instead of null, so this method
     * has no null check. Whatever type results, the default included, still has to pass the
     * subclass's checkConnectionTypeAcceptable.
     */
    private InternalConnectionType readConnectionType(final InputStream in) throws IOException {
        final InternalConnectionType connectionType = InternalConnectionType.TYPE_CONVERTER.fromByte(
            EncodedDataCodec.readByte(in), InternalConnectionType.UNSPECIFIED_CLIENT);
        checkConnectionTypeAcceptable(connectionType);
        return connectionType;
    }

}
