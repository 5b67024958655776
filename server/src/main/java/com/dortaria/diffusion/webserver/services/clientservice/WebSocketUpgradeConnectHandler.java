/*
 * Handles HTTP requests that ask to upgrade to a WebSocket and routes them to an MQTT path, a path
 * for protocol versions before 31, or the protocol 31 path. processRequest returns null unless the
 * upgrade header names WebSocket. Otherwise it checks that the connector enables the protocol,
 * that the required headers are present and that the origin matches, before any branch runs. The
 * MQTT and protocol 31 paths write the upgrade response here and then switch reading to an inner
 * handler that decodes the first WebSocket frame. The older path hands the response to a handshake
 * object instead. Message channels built by the shared factory take their frame codecs from a
 * synchronized cache keyed by maximum message size.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.TransportType;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connector.AbstractConnectionHandler;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.comms.websocket.AbstractWebSocketFrameDecoder;
import com.dortaria.diffusion.comms.websocket.Protocol30WebSocketInboundHandshake;
import com.dortaria.diffusion.comms.websocket.Protocol9WebSocketInboundHandshake;
import com.dortaria.diffusion.comms.websocket.WebSocketFrameCodec;
import com.dortaria.diffusion.comms.websocket.WebSocketMessageChannel;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.bytes.ByteBufferIBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A HTTP-based connection handler.
 */
@ThreadSafe
final class WebSocketUpgradeConnectHandler extends AbstractHTTPConnectHandler {
    private static final Logger LOG = I18nLogger.getLogger(WebSocketUpgradeConnectHandler.class);
    /**
     * Used with find(), so "mqtt" may appear anywhere in the header as a whole word: "mqtt" and
     * "foo, mqtt" match, while "mqttv3.1" does not because 'v' leaves no word boundary.
     */
    private static final Pattern CONTAINS_MQTT_RE = Pattern.compile("\\bmqtt\\b");

    /**
     * Used with matches(), so the whole Origin header must fit the pattern; requests that send no
     * Origin header skip this check entirely.
     */
    private final Pattern origin;
    /**
     * The configuration's toString(), used only as a prefix in log messages.
     */
    private final String description;
    /**
     * When true, the MQTT and protocol 31 upgrade responses carry no session id, and the flag is
     * passed on to the protocol 9 handshake.
     */
    private final boolean isCookieDisabled;
    private final WebSocketMessageDeserialiser messageDeserialiser;

    /**
     * HashMap is not thread-safe, so every read and insert goes through frameCodec while holding
     * this map's own lock.
     */
    @GuardedBy("frameDeserialisers")
    private final Map<Integer, WebSocketFrameCodec> frameDeserialisers = new HashMap<>();

    /**
     * Create a handler.
     *
     * @param configuration CS configuration
     * @param clusterPeerSessionManager for forwarding connection requests
     * @param reverseConnectionSessionManager for processing requests to connect from backend servers
     * @param messageParser the message parser
     */
    static WebSocketUpgradeConnectHandler create(
        ClientServiceConfig configuration,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        MessageFromClientParser messageParser) {

        // The origin pattern is compiled once here, so a malformed regex in the configuration
        // fails at creation with PatternSyntaxException rather than per request.
        return new WebSocketUpgradeConnectHandler(
            clusterPeerSessionManager,
            reverseConnectionSessionManager,
            new WebSocketMessageDeserialiser(messageParser),
            configuration.toString(),
            configuration.isCookieDisabled(),
            Pattern.compile(configuration.getWebsocketOrigin()));
    }

    /**
     * Constructor.
     *
     * @param isCookieDisabled - Flag to disable cookies.
     * @param origin - Origin check.
     */
    private WebSocketUpgradeConnectHandler(
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        WebSocketMessageDeserialiser messageDeserialiser,
        String description,
        boolean isCookieDisabled,
        Pattern origin) {

        super(clusterPeerSessionManager, reverseConnectionSessionManager);
        this.messageDeserialiser = messageDeserialiser;
        this.origin = origin;
        this.description = description;
        this.isCookieDisabled = isCookieDisabled;
    }

    /**
     * Process an HTTP request.
     *
     * @param connectionHandler for the underlying connection.
     * @param request HTTP request
     */
    @Override
    public ReadControl processRequest(HTTPConnectionHandler connectionHandler, InternalHTTPRequest request)
        throws IOException {

        String upgrade = request.getHeader("upgrade");
        // The header value is compared case-insensitively, so "websocket" and "WEBSOCKET" both
        // qualify; a missing header gives null and falls to the else branch.
        if (upgrade != null && upgrade.equalsIgnoreCase("WebSocket")) {
            return processRequestInternal(connectionHandler, request);
        } else {
            // Returns null, not a close, for any request that is not a WebSocket upgrade.
            return null;
        }
    }

    private ReadControl processRequestInternal(HTTPConnectionHandler connectionHandler, InternalHTTPRequest request)
        throws IOException {

        // The MQTT test must come first because it selects which protocol the connector must have
        // enabled.
        boolean mqtt = isMQTT(request);
        Connector connector = connectionHandler.getConnector();

        if (!isProtocolEnabled(
            connector,
            request,
            mqtt ? ConnectorConfig.Protocol.MQTT_WEBSOCKET : ConnectorConfig.Protocol.DIFFUSION_WEBSOCKET)) {

            // isProtocolEnabled has already written a not-found response before the connection is
            // closed.
            return READ_CONTROL.close();
        }

        LOG.trace("{}: Web Socket Request.", description);
        // The context is set as soon as the protocol is known to be enabled, even though the
        // checks below may still close the connection.
        connectionHandler.setContext(HTTPConnectionContext.HandlerContext.WS_CONNECTION);

        String version = request.getHeader("sec-websocket-version");
        // Only presence is checked; the version value itself is not inspected. A missing header
        // closes the connection without writing any response.
        if (version == null) {
            LOG.warn("WEBSERVER_CONNECTION_MISSING_HEADER_FIELD", description, "sec-websocket-version");
            return READ_CONTROL.close();
        }

        String key = request.getHeader("sec-websocket-key");
        if (key == null) {
            LOG.warn("WEBSERVER_CONNECTION_MISSING_HEADER_FIELD", description, "sec-websocket-key");
            return READ_CONTROL.close();
        }

        String originHeader = request.getHeader("origin");
        if (originHeader != null) {
            // A mismatch is logged with both the header and the pattern, then closes without a
            // response.
            if (!origin.matcher(originHeader).matches()) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        "WEBSERVER_CONNECTION_REJECTED_ORIGINPATTERN_MISMATCH",
                        description,
                        originHeader,
                        origin.pattern());
                }
                return READ_CONTROL.close();
            }
        }

        if (mqtt) {
            return processMQTTRequest(connectionHandler, connector, key);
        } else {
            return processDiffusionRequest(connectionHandler, request, key);
        }
    }

    private static boolean isMQTT(InternalHTTPRequest request) {
        // MQTT clients name "mqtt" in the WebSocket sub-protocol header
        return request.getHeaders()
            .hasHeaderMatching("sec-websocket-protocol", v -> CONTAINS_MQTT_RE.matcher(v).find());
    }

    private static boolean isProtocolEnabled(
        Connector connector,
        InternalHTTPRequest request,
        ConnectorConfig.Protocol protocol)
        throws IOException {
        
        // Reads the connector's enabled protocol set; a connector configured only for
        // DIFFUSION_WEBSOCKET would reject MQTT clients here.
        if (!connector
            .getConfig()
            .getProtocols()
            .contains(protocol)) {

            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    "CONNECTOR_PROTOCOL_DISABLED",
                    protocol,
                    connector,
                    request.getRemoteAddress());
            }
            // The response is written before returning false so the client gets a not-found reply
            // rather than a bare close.
            request.writeResponse(request.getNotFoundResponse());
            return false;
        }
        return true;
    }

    private ReadControl processDiffusionRequest(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        String key) 
        throws ParseHTTPException {

        // Might be an old protocol client...
        String protocolVersionString = getValue(request, "v");
        // Uses the overridden getValue, so "v" comes from a header or else a query parameter; when
        // neither is present, the request goes straight to the protocol 31 path.
        if (protocolVersionString != null) {
            ProtocolVersion protocolVersion = parseProtocol(protocolVersionString);
            // Only versions earlier than 31 take the old path; version 31 and later are handled
            // once the first frame arrives.
            if (protocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_31_VERSION)) {
                return processProtocol9Request(connectionHandler, request, key, protocolVersion);
            }
        }

        return processProtocol31Request(connectionHandler, request, key);
    }

    private ReadControl processProtocol31Request(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        String key) 
        throws ParseHTTPException {

        // The upgrade bytes are built here, and writeUpgradeResponse copies them into a newly
        // allocated ByteBuffer before writing.
        IBytesOutputStream upgradeResponse = IBytesOutputStreamImpl.forThread();
        String connectType = request.getParameter("connect");

        WebSocketConnectionHandler nextHandler;
        Connector connector = connectionHandler.getConnector();
        SessionIdGenerator sessionIdGenerator = connector.getClientManager().getSessionIdGenerator();
        // With cookies enabled and connect=initial (any case), one id is generated now, put in the
        // response cookie, and returned by the supplier, so the session later created uses the
        // same id. Otherwise the supplier calls the generator only when asked. A missing "connect"
        // parameter is null and takes the else branch.
        if (!isCookieDisabled && "initial".equalsIgnoreCase(connectType)) {
            // Generate a new session cookie for the client.
            InternalSessionId sessionId = sessionIdGenerator.next();
            ServerHTTPConstants.formatUpgradeResponse(upgradeResponse, key, sessionId);
            nextHandler = new WebSocketConnectionHandler(
                connector,
                connectionHandler.getChannel(),
                () -> sessionId,
                request.size(),
                request.getRemoteAddress());
        } else {
            ServerHTTPConstants.formatUpgradeResponse(upgradeResponse, key, null); // No cookie.
            nextHandler = new WebSocketConnectionHandler(
                connector,
                connectionHandler.getChannel(),
                sessionIdGenerator::next,
                request.size(),
                request.getRemoteAddress());
        }

        return writeUpgradeResponse(
            connectionHandler.getChannel(),
            connector.getTimeoutsConfig().getWriteTimeout(),
            upgradeResponse,
            nextHandler);
    }
    
    private ReadControl processProtocol9Request(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        String key, ProtocolVersion protocolVersion) throws ParseHTTPException {

        // Cluster connection by reverse-tunnelling or connection or reconnection.
        NetworkChannel channel = connectionHandler.getChannel();
        Connector connector = connectionHandler.getConnector();

        Protocol9WebSocketInboundHandshake handshake = new Protocol9WebSocketInboundHandshake(
            channel,
            key,
            isCookieDisabled,
            connector.getTimeoutsConfig().getWriteTimeout(),
            request.size());

        // Any error reported on the connection completes the handshake exceptionally, so anything
        // waiting on it is released.
        connectionHandler.onError(handshake::completeExceptionally);

        // Unknown versions get a DOWNGRADE response naming the current version, and the connection
        // is then closed.
        if (protocolVersion == ProtocolVersion.UNKNOWN_EARLY_VERSION
            || protocolVersion == ProtocolVersion.UNKNOWN_LATER_VERSION) {

                // Unknown version: ask the client to downgrade.
                handshake.respond(
                    ConnectionResponse.createResponse(ProtocolVersion.CURRENT_VERSION, ResponseCode.DOWNGRADE));
                return READ_CONTROL.close();
        }

        // Only versions up to 30 go on from here; any later version that reaches this point raises
        // ParseHTTPException.
        if (protocolVersion.isLaterThan(ProtocolVersion.PROTOCOL_30_VERSION)) {
            throw new ParseHTTPException("Protocol version incorrectly serialised for " + protocolVersion);
        }

        InternalConnectionType connectionType = parseConnectionType(request);

        if (connectionType == InternalConnectionType.WEBSOCKET_REVERSE_SERVER) {
            // This is a reverse-tunnelled connection from a remote Diffusion server.
            String remoteServerName = super.getUnicodeValue(request, "remote");
            String requestId = super.getUnicodeValue(request, "revid");

            // Start a reversed connection
            acceptReverseConnection(handshake, channel, protocolVersion, remoteServerName, requestId);

            // Drop out of the read cycle by reporting a complete.
            return READ_CONTROL.completeReverse();
        }

        // Connections and reconnections both use the factory, whose channels read frames with
        // codecs from the shared cache.
        return acceptProtocol9ConnectionOrReconnection(
            connector,
            request,
            protocolVersion,
            createMessageChannelFactory(connectionHandler, connector),
            handshake,
            connectionType);
    }

    private MessageChannelFactory<MessageChannelListener> createMessageChannelFactory(
        ReadChannelHandler connectionHandler,
        Connector connector) {

        // Each channel created gets the codec cached for its mms value, so channels with the same
        // maximum message size share one codec instance.
        return (connectionInfo, multiplexerClient, messageChannelListener, mms) -> new WebSocketMessageChannel(
            connectionHandler.getChannel(),
            connectionInfo,
            frameCodec(mms),
            connector.getOutputBufferSize(),
            multiplexerClient,
            messageChannelListener);
    }

    /**
     * Begin handling a MQTT WebSocket client connection. The MQTT CONNECT
     * request is delivered in the first message received over the WebSocket.
     *
     * @param connectionHandler   the read channel handler for the socket.
     * @param connector   connector instance
     * @param key   WebSocket "Key" received from client for generating the
     *              handshake.
     */
    private ReadControl processMQTTRequest(
        HTTPConnectionHandler connectionHandler,
        Connector connector,
        String key) {

        // The session id is generated even when cookies are disabled, because the MQTT handler
        // always receives it; only the response omits it.
        InternalSessionId sessionId = connector.getClientManager().getSessionIdGenerator().next();
        IBytesOutputStream upgradeResponse = IBytesOutputStreamImpl.forThread();
        // Form the upgrade response header.
        ServerHTTPConstants.formatMQTTUpgradeResponse(
            upgradeResponse,
            key,
            isCookieDisabled ? null : sessionId);

        NetworkChannel channel = connectionHandler.getChannel();
        return writeUpgradeResponse(
            channel,
            connector.getTimeoutsConfig().getWriteTimeout(),
            upgradeResponse,
            new MQTTWebSocketConnectionHandler(connector, channel, sessionId));
    }

    private static ReadControl writeUpgradeResponse(
        NetworkChannel channel,
        long writeTimeout,
        IBytesOutputStream upgradeResponse,
        ReadChannelHandler nextHandler) {

        // The buffer is sized exactly to the response, filled, then flipped so the write starts at
        // position 0 and stops at the copied length.
        ByteBuffer bb = ByteBuffer.allocate(upgradeResponse.length());
        upgradeResponse.copyTo(bb);
        bb.flip();

        try {
            // The write is bounded by the connector's write timeout. On IOException the failure is
            // logged at debug and the connection is closed instead of switching handlers.
            channel.write(bb, writeTimeout);
        } catch (IOException e) {
            LOG.debug("failure writing upgrade response", e);
            return READ_CONTROL.close();
        }
        // Later input on this channel is passed to nextHandler, which expects WebSocket frames
        // rather than HTTP.
        return READ_CONTROL.switchHandler(nextHandler);
    }

    private WebSocketFrameCodec frameCodec(int mms) {
        synchronized (frameDeserialisers) {
            // computeIfAbsent runs under the lock, so two threads asking for the same mms at once
            // still get a single codec.
            return frameDeserialisers.computeIfAbsent(
                mms,
                x -> new WebSocketFrameCodec(messageDeserialiser, x, false));
        }
    }

    @Override
    protected String getValue(InternalHTTPRequest request, String id) throws ParseHTTPException {
        // A header takes priority over a query parameter: with no "v" header but "?v=..." in the
        // URL, the parameter value is returned; with neither, null.
        String fromHeader = super.getValue(request, id);
        return (fromHeader != null) ? fromHeader : request.getParameter(id);
    }

    @Override
    protected String getUnicodeValue(InternalHTTPRequest request, String id) throws ParseHTTPException {
        String fromHeader = super.getUnicodeValue(request, id);
        return (fromHeader != null) ? fromHeader : request.getParameter(id);
    }

    @Override
    protected void checkConnectionTypeAcceptable(InternalConnectionType type) throws ParseHTTPException {
        // Rejects any connection type whose transport is not WebSocket, raising
        // ParseHTTPException.
        if (type.getTransportType() != TransportType.WEBSOCKET) {
            // Only expecting them to use WS
            throw new ParseHTTPException("Rejecting WebSocket connection "
                + "with unsupported connection type: " + type);
        }
    }

    /**
     * WebSocket Connection handler.
     */
    final class WebSocketConnectionHandler extends AbstractConnectionHandler {

        /**
         * Either returns the id already placed in the cookie or generates a fresh id on each call,
         * depending on how processProtocol31Request built this handler.
         */
        private final Supplier<InternalSessionId> sessionIdSupplier;
        private final Protocol30WebSocketInboundHandshake handshake;
        private final String remoteAddress;
        private final FrameDecoder frameDecoder;

        WebSocketConnectionHandler(
            Connector connector,
            NetworkChannel channel,
            Supplier<InternalSessionId> sessionIdSupplier,
            int requestBytes,
            String remoteAddress) {

            super(connector, channel);
            this.sessionIdSupplier = sessionIdSupplier;
            this.remoteAddress = remoteAddress;

            // The handshake is created at construction so the error hook below can complete it
            // even before any frame arrives.
            handshake = new Protocol30WebSocketInboundHandshake(
                channel,
                connector.getTimeoutsConfig().getWriteTimeout(),
                requestBytes);
            // wake anything waiting
            onError(handshake::completeExceptionally);

            // Payloads larger than the connector's maximum message size are limited by the
            // decoder, and each complete payload goes to handleDeframedInput.
            frameDecoder = new FrameDecoder(
                this::handleDeframedInput,
                connector.getConfig().getMaximumMessageSize());
        }

        @Override
        public ReadControl handleInput(ByteBuffer buffer) throws IOException {
            return frameDecoder.readFrame(buffer);
        }

        @SuppressWarnings("resource")
        private ReadControl handleDeframedInput(
            ByteBuffer buffer,
            @SuppressWarnings("unused") int fin) throws ConnectionException {

            // The payload starts with one protocol-version byte, followed by the connection
            // request type and then the request body read by the handlers below.
            try (IBytesInputStream in = ByteBufferIBytes.wrapBuffer(buffer).asInputStream()) {
                ProtocolVersion protocolVersion = ProtocolVersion.fromByte(EncodedDataCodec.readByte(in));
                if (protocolVersion == ProtocolVersion.UNKNOWN_EARLY_VERSION
                    || protocolVersion == ProtocolVersion.UNKNOWN_LATER_VERSION) {

                    // Unknown version: ask the client to downgrade.
                    handshake.respond(
                        ConnectionResponse.createResponse(ProtocolVersion.CURRENT_VERSION, ResponseCode.DOWNGRADE));
                    return READ_CONTROL.close();
                }

                // Versions before 31 are not accepted on this framed path and fail with
                // ConnectionException.
                if (protocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_31_VERSION)) {
                    throw new ConnectionException("Protocol version incorrectly serialised for " + protocolVersion);
                }

                Connector connector = getConnector();

                // Any value other than the three handled types throws
                // IncompatibleClassChangeError.
                switch (readConnectionRequestType(in)) {
                case CONNECT:
                    return handleConnection(
                        connector,
                        protocolVersion,
                        remoteAddress,
                        handshake,
                        createMessageChannelFactory(this, connector),
                        sessionIdSupplier,
                        in);
                case RECONNECT:
                    return handleReconnection(
                        connector,
                        protocolVersion,
                        remoteAddress,
                        handshake,
                        createMessageChannelFactory(this, connector),
                        in);
                case REVERSE_CONNECT:
                    return handleReverseConnection(
                        protocolVersion,
                        handshake,
                        getChannel(),
                        in);
                default:
                    throw new IncompatibleClassChangeError();
                }
            } catch (EncodedDataCodec.StreamExhaustedException e) {
                // Running out of bytes mid-request returns partial, so reading continues when more
                // data arrives rather than failing.
                return READ_CONTROL.partial();
            } catch (IOException e) {
                // Other read failures are wrapped as a ConnectionException that keeps the original
                // cause.
                throw new ConnectionException("Failed to parse connection request", e);
            }
        }

        /**
         * Frame decoder for first msg.
         */
        private static final class FrameDecoder extends AbstractWebSocketFrameDecoder<ReadControl, ConnectionException> {

            private FrameDecoder(
                Delegate<ReadControl, ConnectionException> delegate,
                int maximumMessageSize) {

                super(delegate, maximumMessageSize, false);
            }

            /**
             * discarded() returns null, so after a discarded frame the loop decodes the next frame
             * in the same buffer. It stops at the first non-null result: partial when data runs
             * short, close for a close frame, or the delegate's result.
             */
            ReadControl readFrame(ByteBuffer buffer) throws IOException {
                ReadControl result;
                do {
                    result = readFrame(buffer, FrameDecoder::closeFrameHandler);
                } while (result == null);
                return result;
            }

            /**
             * A close frame from the client, whatever its argument, closes the connection.
             */
            private static ReadControl closeFrameHandler(int ignored) {
                return READ_CONTROL.close();
            }

            @Override
            protected ReadControl discarded() {
                return null;
            }

            @Override
            protected ReadControl insufficientData() {
                // Tells the read cycle to wait for more bytes before decoding again.
                return READ_CONTROL.partial();
            }
        }
    }

    /**
     * Connection handler for MQTT over WebSocket.
     */
    static final class MQTTWebSocketConnectionHandler extends AbstractConnectionHandler {
        private final MQTTWebSocketFrameCodec frameParser;
        
        MQTTWebSocketConnectionHandler(
            Connector connector,
            NetworkChannel channel,
            InternalSessionId sessionId) {

            super(connector, channel);
            // The parser receives this handler and the session id chosen during the upgrade, and
            // each frame's buffer and overhead are passed to it with the connector and channel.
            MQTTWebSocketConnectParser parser = new MQTTWebSocketConnectParser(
                this,
                sessionId);
            this.frameParser = new MQTTWebSocketFrameCodec(
                (bb, overhead) -> parser.parse(connector, channel, bb, overhead));
        }

        @Override
        public ReadControl handleInput(ByteBuffer buffer) throws IOException {
            // A close frame closes the connection; a null result means the frame codec produced no
            // outcome, so the buffer is handed to the inherited unrecognised handling.
            ReadControl mqttResult = frameParser.readFrames(buffer, x -> READ_CONTROL.close());
            if (mqttResult != null) {
                return mqttResult;
            }
            return unrecognised(buffer);
        }
    }
}
