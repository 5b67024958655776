/*
 * Handles the HTTP long-poll register request, the one whose "m" header is "0", by building an
 * inbound handshake on the request's channel and choosing a parse path by protocol version. When a
 * "v" value is present and names a version earlier than 31, the connection type comes from the
 * request and the work goes to the inherited protocol-9 connect-or-reconnect path. Otherwise the
 * version and request type are read as encoded bytes from the request body, and the request is
 * routed to connect, reconnect or reverse connect. Both paths answer unknown versions with a
 * DOWNGRADE response carrying the current version, and wrap the chosen HTTP message parser in a
 * factory that builds an HTTPMessageChannel for the session.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.api.internal.connection.TransportType.HTTP_LONG_POLL;
import static com.dortaria.diffusion.comms.connection.ProtocolVersion.CURRENT_VERSION;
import static com.dortaria.diffusion.comms.connection.ProtocolVersion.PROTOCOL_12_VERSION;
import static com.dortaria.diffusion.comms.connection.ProtocolVersion.PROTOCOL_30_VERSION;
import static com.dortaria.diffusion.comms.connection.ProtocolVersion.PROTOCOL_31_VERSION;
import static com.dortaria.diffusion.comms.connection.ProtocolVersion.UNKNOWN_EARLY_VERSION;
import static com.dortaria.diffusion.comms.connection.ProtocolVersion.UNKNOWN_LATER_VERSION;
import static com.dortaria.diffusion.comms.connection.response.ConnectionResponse.createResponse;
import static com.dortaria.diffusion.comms.connection.response.ResponseCode.DOWNGRADE;
import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext.HandlerContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.comms.http.HTTPMessageParser;
import com.dortaria.diffusion.comms.http.HttpClientInboundHandshake;
import com.dortaria.diffusion.comms.http.Protocol12HTTPMessageParser;
import com.dortaria.diffusion.comms.http.Protocol6HTTPMessageParser;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec.StreamExhaustedException;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;

import java.io.IOException;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Connect handler for HTTP.
 */
@Immutable
final class HTTPRegisterConnectHandler extends AbstractHTTPConnectHandler {

    private static final Logger LOG = I18nLogger.getLogger(HTTPRegisterConnectHandler.class);

    private final ClientServiceConfig configuration;

    /**
     * Parser for clients below protocol 12 on the "v" path, built once in the constructor around
     * the given MessageFromClientParser and reused for every request.
     */
    private final HTTPMessageParser protocol6MessageParser;
    /**
     * Parser for protocol 12 up to 30 on the "v" path, and for every body-encoded request at
     * protocol 31 or later.
     */
    private final HTTPMessageParser protocol12MessageParser;

    HTTPRegisterConnectHandler(
            ClientServiceConfig configuration,
            MessageFromClientParser messageParser) {
        super(null, null);
        this.configuration = configuration;

        this.protocol6MessageParser = new Protocol6HTTPMessageParser(messageParser);
        this.protocol12MessageParser = new Protocol12HTTPMessageParser(messageParser);
    }

    @Override
    public ReadControl processRequest(
            HTTPConnectionHandler connectionHandler,
            InternalHTTPRequest request) throws IOException {

        // Any other value, or a missing header, returns null before the context is set or a
        // handshake is made; comparing from the literal side keeps a missing header from throwing.
        if (!"0".equals(request.getHeader("m"))) {
            return null;
        }

        LOG.trace("{}: register request.", configuration);

        // Set before any parsing, so the context is already in place if parsing later fails or
        // throws.
        connectionHandler.setContext(HandlerContext.CONNECTION_REQUEST);

        // The handshake is given this connection's channel, the configured cookie setting and the
        // connector's write timeout.
        HttpClientInboundHandshake handshake = new HttpClientInboundHandshake(
            connectionHandler.getChannel(),
            request,
            configuration.isCookieDisabled(),
            connectionHandler.getConnector().getTimeoutsConfig().getWriteTimeout());

        // If we see an error, stop waiting for a connection request.
        connectionHandler.onError(handshake::completeExceptionally);

        // Example: a "v" value parsed as protocol 12 is earlier than 31 and goes to
        // processProtocol9Request, which picks the protocol 12 parser; a missing value, or one at
        // 31 or later, falls through to the body-encoded path.
        String protocolVersionString = getValue(request, "v");
        if (protocolVersionString != null) {
            ProtocolVersion protocolVersion = parseProtocol(protocolVersionString);
            if (protocolVersion.isEarlierThan(PROTOCOL_31_VERSION)) {
                return processProtocol9Request(connectionHandler, request, handshake, protocolVersion);
            }
        }

        return processProtocol31Request(connectionHandler, request, handshake);
    }

    private ReadControl processProtocol31Request(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        HttpClientInboundHandshake handshake) throws ConnectionException {

        // The body is read in order: one version byte, then the request type, then the rest goes
        // to the chosen handler; try-with-resources closes the stream on every exit.
        try (IBytesInputStream in = IBytes.toIBytes(request.getBody()).asInputStream()) {
            ProtocolVersion protocolVersion = ProtocolVersion.fromByte(EncodedDataCodec.readByte(in));
            // A version byte outside the known range gets a DOWNGRADE response naming the server's
            // current version, and the connection is then closed without further parsing.
            if (protocolVersion == UNKNOWN_EARLY_VERSION || protocolVersion == UNKNOWN_LATER_VERSION) {
                handshake.respond(createResponse(CURRENT_VERSION, DOWNGRADE));
                return READ_CONTROL.close();
            }

            // Versions before 31 arrive through the "v" value, so a body byte naming one of them
            // is treated as a wrongly encoded request and becomes a ConnectionException.
            if (protocolVersion.isEarlierThan(PROTOCOL_31_VERSION)) {
                throw new ConnectionException("Protocol version incorrectly serialised for " + protocolVersion);
            }

            Connector connector = connectionHandler.getConnector();
            NetworkChannel channel = connectionHandler.getChannel();

            // CONNECT and RECONNECT each get a fresh factory using the protocol 12 parser, and
            // only CONNECT is given the session-id generator; REVERSE_CONNECT needs just the
            // version, handshake, channel and stream.
            switch (readConnectionRequestType(in)) {
                case CONNECT:
                    return handleConnection(
                        connector,
                        protocolVersion,
                        request.getRemoteAddress(),
                        handshake,
                        createMessageChannelFactory(request, protocol12MessageParser, channel, connector),
                        connector.getClientManager().getSessionIdGenerator()::next,
                        in);

                case RECONNECT:
                    return handleReconnection(
                        connector,
                        protocolVersion,
                        request.getRemoteAddress(),
                        handshake,
                        createMessageChannelFactory(request, protocol12MessageParser, channel, connector),
                        in);

                case REVERSE_CONNECT:
                    return handleReverseConnection(protocolVersion, handshake, channel, in);
            }

            // Reached only if the request type matches none of the three cases above.
            throw new IncompatibleClassChangeError();
        }
        catch (StreamExhaustedException e) {

            // The body ended before the encoded request was complete, so a partial read is
            // reported instead of an error.
            return READ_CONTROL.partial();
        }
        catch (IOException e) {

            // Any other read failure is wrapped as a ConnectionException that keeps the cause.
            throw new ConnectionException("Failed to parse connection request", e);
        }
    }

    private ReadControl processProtocol9Request(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        HttpClientInboundHandshake handshake,
        ProtocolVersion protocolVersion) throws ParseHTTPException {

        // As on the body path, an unknown version gets DOWNGRADE with the current version and the
        // connection closes.
        if (protocolVersion == UNKNOWN_EARLY_VERSION || protocolVersion == UNKNOWN_LATER_VERSION) {
            handshake.respond(createResponse(CURRENT_VERSION, DOWNGRADE));
            return READ_CONTROL.close();
        }

        // Only versions up to 30 belong on this path; anything later is reported as a
        // ParseHTTPException.
        if (protocolVersion.isLaterThan(PROTOCOL_30_VERSION)) {
            throw new ParseHTTPException("Protocol version incorrectly serialised for " + protocolVersion);
        }

        // Protocol 12 through 30 use the protocol 12 parser, and anything below 12 uses the
        // protocol 6 parser.
        HTTPMessageParser messageParser = protocolVersion.isAtLeast(PROTOCOL_12_VERSION)
            ? protocol12MessageParser
            : protocol6MessageParser;

        Connector connector = connectionHandler.getConnector();
        return acceptProtocol9ConnectionOrReconnection(
            connector,
            request,
            protocolVersion,
            createMessageChannelFactory(
                request,
                messageParser,
                connectionHandler.getChannel(),
                connector),
            handshake,
            parseConnectionType(request));
    }

    /**
     * Returns a lambda that captures the request, parser, channel and connector. Each call builds
     * a new HTTPMessageChannel for the given connection info, multiplexer client and listener,
     * reading the connector's output buffer size at that moment.
     */
    private MessageChannelFactory<MessageChannelListener> createMessageChannelFactory(
        InternalHTTPRequest request,
        HTTPMessageParser messageParser,
        NetworkChannel channel,
        Connector connector) {

        return (
            connectionInfo,
            multiplexerClient,
            messageChannelListener,
            maximumMessageSize) ->
            new HTTPMessageChannel(
                connectionInfo,
                configuration,
                channel,
                request,
                connector.getOutputBufferSize(),
                messageParser,
                multiplexerClient,
                messageChannelListener);
    }

    /**
     * Any connection type whose transport is not HTTP long polling is rejected with a
     * ParseHTTPException naming the type.
     */
    @Override
    protected void checkConnectionTypeAcceptable(InternalConnectionType type) throws ParseHTTPException {
        if (type.getTransportType() != HTTP_LONG_POLL) {
            throw new ParseHTTPException(
                "Rejecting HTTP long polling connection with unsupported connection type: " + type);
        }
    }
}
