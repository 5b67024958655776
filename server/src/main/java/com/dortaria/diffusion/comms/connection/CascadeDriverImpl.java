/*
 * Tries each server in turn and returns the first that accepts the session, keeping each attempt's
 * socket only if it succeeds. Each attempt runs blocking: connect the socket, upgrade it (over TLS
 * if the server is secure), write the request as one frame, then read the response. Only after an
 * OK response does the socket become non-blocking and go, with any input read past the response,
 * into a result. The result carries a factory that wraps the socket in a message channel.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ConnectionRequestType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnectorImpl.PlainTransport;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnectorImpl.TLSTransport;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnectorImpl.Transport;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.comms.websocket.WebSocketFrameCodec;
import com.dortaria.diffusion.comms.websocket.WebSocketMessageChannel;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Connects a session to another server as a client of its connector: a WebSocket connection
 * whose first frame is the connection request, which the server's WebSocket connection handler
 * reads and answers with a connection response frame. The connection then carries the session's
 * messages, one to a binary frame, as the server's own WebSocket message channel writes them.
 */
@ThreadSafe
public final class CascadeDriverImpl implements CascadeDriver {

    private static final Logger LOG = I18nLogger.getLogger(CascadeDriverImpl.class);
    /**
     * Lower bound on the input buffer, so it is at least this big even when a server asks for a
     * smaller one.
     */
    private static final int MAXIMUM_HEAD_SIZE = 8192;

    private final CredentialsSerialiser theCredentialsSerialiser = new CredentialsSerialiser();
    /**
     * Built once and shared by the frame codec of every message channel this driver creates.
     */
    private final WebSocketMessageDeserialiser theDeserialiser;

    /**
     * Constructor.
     *
     * @param messageParser parses the messages that the other server sends
     */
    public CascadeDriverImpl(MessageFromClientParser messageParser) {
        theDeserialiser = new WebSocketMessageDeserialiser(messageParser);
    }

    @Override
    public ConnectionHandshakeResult connect(
        List<ServerDetails> servers,
        NetworkContext networkContext,
        ConnectionRequest request,
        ConnectionHandshakeEventListener listener,
        int maximumMessageSize) throws IOException {

        // Starts as a ConnectionException so an empty list still throws. Each failed attempt
        // replaces it, so with servers A and B both failing, B's exception is thrown.
        IOException failure = new ConnectionException("No server to connect to");
        for (ServerDetails server : servers) {
            try {
                // Returns at the first success, so later servers are never tried. Only IOException
                // moves on to the next server; a RuntimeException ends the cascade at once.
                return connect(server, networkContext, request, maximumMessageSize);
            }
            catch (IOException e) {
                LOG.debug("Connection to {} failed", server, e);
                failure = e;
            }
        }
        throw failure;
    }

    private ConnectionHandshakeResult connect(
        ServerDetails server,
        NetworkContext networkContext,
        ConnectionRequest request,
        int maximumMessageSize) throws IOException {

        // A newly opened channel is blocking, which the connect and the handshake reads below rely
        // on.
        final SocketChannel channel = SocketChannel.open();
        try {
            // Binds the local address only when the server details give one; otherwise the system
            // picks it on connect.
            if (server.getLocalSocketAddress() != null) {
                channel.bind(server.getLocalSocketAddress());
            }
            // The same connection timeout bounds the connect and is set as the socket's read
            // timeout on the next line.
            channel.socket().connect(
                new InetSocketAddress(server.getHost(), server.getPort()), server.getConnectionTimeout());
            channel.socket().setSoTimeout(server.getConnectionTimeout());
            // For example, an input buffer size of 1024 gives an 8192-byte buffer, while 16384
            // gives 16384.
            final ByteBuffer input = ByteBuffer.allocate(Math.max(server.getInputBufferSize(), MAXIMUM_HEAD_SIZE));
            final NetworkChannel networkChannel = new NetworkChannel(channel, networkContext);
            // A secure server gets TLS over the network channel; otherwise the transport writes
            // straight to the socket channel.
            final Transport transport = server.isSecure() ?
                new TLSTransport(networkChannel, server) :
                new PlainTransport(channel);

            // The upgrade must finish before the request frame is written. The same input buffer
            // is then reused to read the response.
            ReversePrimaryConnectorImpl.upgrade(transport, server, input);
            ReversePrimaryConnectorImpl.writeFrame(transport, requestBytes(request));
            final ConnectionResponse response =
                ReversePrimaryConnectorImpl.readResponse(transport, input, maximumMessageSize);
            // Any code but OK fails this attempt, and the catch below closes the socket.
            if (response.getCode() != ResponseCode.OK) {
                throw new ConnectionException(server + " refused the connection: " + response.getCode());
            }

            // Switched only after the handshake, since every step above reads and writes in
            // blocking mode.
            channel.configureBlocking(false);
            // What drainInto returns becomes the result's initial buffer: input read after the
            // response, or null.
            return new ConnectionHandshakeResult(
                response, networkChannel, server, transport.drainInto(input), this::createMessageChannel);
        }
        catch (IOException | RuntimeException e) {
            // Closes the socket on any failure so a failed attempt leaves nothing open, then
            // rethrows the same exception.
            IOUtils.closeQuietly(channel);
            throw e;
        }
    }

    /**
     * The connection request, in the order that the server reads it: the protocol version, the
     * request type, the connection type, the capabilities, the reconnection timeout, the
     * principal, the credentials and the proposed session properties.
     */
    private byte[] requestBytes(ConnectionRequest request) throws IOException {
        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl();
        EncodedDataCodec.writeByte(out, request.getProtocolVersion().asByte());
        // The request type is always CONNECT, whatever the request holds.
        EncodedDataCodec.writeByte(out, ConnectionRequestType.TYPE_CONVERTER.toByte(ConnectionRequestType.CONNECT));
        EncodedDataCodec.writeByte(out, InternalConnectionType.TYPE_CONVERTER.toByte(request.getConnectionType()));
        EncodedDataCodec.writeByte(out, request.getCapabilities().asByte());
        EncodedDataCodec.writeInt32(out, request.getReconnectionTimeout());
        EncodedDataCodec.writeString(out, request.getPrincipal());
        theCredentialsSerialiser.write(out, request.getCredentials());
        EncodedDataCodec.writeStringMap(out, request.getProposedSessionProperties());
        return out.toByteArray();
    }

    private MessageChannel createMessageChannel(
        ConnectionResponse response,
        NetworkChannel channel,
        ServerDetails serverDetails,
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener listener,
        int maximumMessageSize) {

        // Used through a method reference in the result. The reconnection timeout is recorded as
        // 0, and the output buffer size comes from the server details.
        return new WebSocketMessageChannel(
            channel,
            new ConnectionInfo(connectionType, capabilities, response.getProtocolVersion(), 0),
            new WebSocketFrameCodec(theDeserialiser, maximumMessageSize, true),
            serverDetails.getOutputBufferSize(),
            multiplexerClient,
            listener);
    }
}
