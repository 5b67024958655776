package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ConnectionRequestType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.response.ConnectionResponseSerialiser;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import net.jcip.annotations.ThreadSafe;

/**
 * Opens the connection of a primary server to a secondary acceptor: a WebSocket connection whose
 * first frame asks the secondary to take the connection for the session of its secondary
 * acceptor definition. The secondary answers with a connection response frame; the connection
 * then carries the session, with the secondary as its client.
 * <p>
 * A secure server is reached with TLS, using the SSL context of its details, or the default
 * context if it has none. The TLS session is kept by the {@link NetworkChannel} of the result.
 */
@ThreadSafe
public final class ReversePrimaryConnectorImpl implements ReversePrimaryConnector {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAXIMUM_HEAD_SIZE = 8192;

    private static final ConnectionResponseSerialiser RESPONSE_SERIALISER = new ConnectionResponseSerialiser();

    @Override
    public ReversePrimaryConnectionResult connect(
        String serverName,
        String requestId,
        String serverUUID,
        ServerDetails serverDetails,
        NetworkContext networkContext,
        int maximumMessageSize) throws IOException {

        final SocketChannel channel = SocketChannel.open();
        try {
            if (serverDetails.getLocalSocketAddress() != null) {
                channel.bind(serverDetails.getLocalSocketAddress());
            }
            channel.socket().connect(
                new InetSocketAddress(serverDetails.getHost(), serverDetails.getPort()),
                serverDetails.getConnectionTimeout());
            channel.socket().setSoTimeout(serverDetails.getConnectionTimeout());
            final ByteBuffer input = ByteBuffer.allocate(Math.max(serverDetails.getInputBufferSize(), MAXIMUM_HEAD_SIZE));
            final NetworkChannel networkChannel = new NetworkChannel(channel, networkContext);
            final Transport transport = serverDetails.isSecure() ?
                new TLSTransport(networkChannel, serverDetails) :
                new PlainTransport(channel);

            upgrade(transport, serverDetails, input);
            writeRequest(transport, serverName, requestId);
            final ConnectionResponse response = readResponse(transport, input, maximumMessageSize);
            if (response.getCode() != ResponseCode.REVERSE_CONNECTION_ACCEPTED) {
                throw new IOException("Secondary server " + serverDetails + " answered " + response.getCode());
            }

            channel.configureBlocking(false);
            return new ReversePrimaryConnectionResult(networkChannel, transport.drainInto(input));
        }
        catch (IOException | RuntimeException e) {
            IOUtils.closeQuietly(channel);
            throw e;
        }
    }

    /**
     * Sends the WebSocket opening request and reads the response head. On return, the input
     * buffer holds what followed the head, ready for reading.
     */
    static void upgrade(Transport channel, ServerDetails serverDetails, ByteBuffer input)
        throws IOException {

        final byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        final String path = serverDetails.getPath() == null || serverDetails.getPath().isEmpty()
            ? "/" : serverDetails.getPath();
        final String request = "GET " + path + " HTTP/1.1\r\n"
            + "Host: " + serverDetails.getHost() + ":" + serverDetails.getPort() + "\r\n"
            + "Upgrade: websocket\r\n"
            + "Connection: Upgrade\r\n"
            + "Sec-WebSocket-Key: " + Base64.getEncoder().encodeToString(nonce) + "\r\n"
            + "Sec-WebSocket-Version: 13\r\n\r\n";
        channel.write(ByteBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII)));

        int headEnd;
        while ((headEnd = indexOfHeadEnd(input)) < 0) {
            if (!input.hasRemaining()) {
                throw new IOException("WebSocket response head too long from " + serverDetails);
            }
            channel.read(input);
        }
        final String head = new String(input.array(), 0, headEnd, StandardCharsets.ISO_8859_1);
        if (!head.startsWith("HTTP/1.1 101")) {
            throw new IOException("WebSocket upgrade refused by " + serverDetails + ": " + head.split("\r\n", 2)[0]);
        }
        input.flip();
        input.position(headEnd + 4);
        input.compact();
    }

    private static int indexOfHeadEnd(ByteBuffer input) {
        final byte[] bytes = input.array();
        for (int i = 0; i + 3 < input.position(); ++i) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n' && bytes[i + 2] == '\r' && bytes[i + 3] == '\n') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the reverse connection request in a masked binary frame: the protocol version, the
     * request type, the connection type, the name of the remote server definition and the request
     * id.
     */
    private static void writeRequest(Transport channel, String serverName, String requestId) throws IOException {
        final IBytesOutputStreamImpl payload = new IBytesOutputStreamImpl();
        EncodedDataCodec.writeByte(payload, ProtocolVersion.CURRENT_VERSION.asByte());
        EncodedDataCodec.writeByte(payload, ConnectionRequestType.TYPE_CONVERTER.toByte(ConnectionRequestType.REVERSE_CONNECT));
        EncodedDataCodec.writeByte(payload,
            InternalConnectionType.TYPE_CONVERTER.toByte(InternalConnectionType.WEBSOCKET_REVERSE_SERVER));
        EncodedDataCodec.writeString(payload, serverName);
        EncodedDataCodec.writeString(payload, requestId);
        writeFrame(channel, payload.toByteArray());
    }

    /**
     * Sends a masked binary frame, as a WebSocket client does.
     */
    static void writeFrame(Transport channel, byte[] body) throws IOException {
        final ByteBuffer frame = ByteBuffer.allocate(body.length + 14);
        frame.put((byte) 0x82);
        if (body.length < 126) {
            frame.put((byte) (0x80 | body.length));
        }
        else if (body.length < 0x10000) {
            frame.put((byte) (0x80 | 126)).putShort((short) body.length);
        }
        else {
            frame.put((byte) (0x80 | 127)).putLong(body.length);
        }
        final byte[] mask = new byte[4];
        RANDOM.nextBytes(mask);
        frame.put(mask);
        for (int i = 0; i < body.length; ++i) {
            frame.put((byte) (body[i] ^ mask[i & 3]));
        }
        frame.flip();
        channel.write(frame);
    }

    /**
     * Reads the connection response frame, which the server does not mask. On return, the input
     * buffer holds what followed the frame, ready for reading.
     */
    static ConnectionResponse readResponse(Transport channel, ByteBuffer input, int maximumMessageSize)
        throws IOException {

        while (true) {
            input.flip();
            if (input.remaining() >= 2) {
                final int length = input.get(1) & 0x7F;
                final int header = length == 126 ? 4 : length == 127 ? 10 : 2;
                if (input.remaining() >= header) {
                    final long payloadLength = length == 126 ? input.getShort(2) & 0xFFFF
                        : length == 127 ? input.getLong(2) : length;
                    if (payloadLength > maximumMessageSize) {
                        throw new IOException("Connection response of " + payloadLength + " bytes is too large");
                    }
                    if (input.remaining() >= header + payloadLength) {
                        final byte[] payload = new byte[(int) payloadLength];
                        input.position(input.position() + header);
                        input.get(payload);
                        input.compact();
                        input.flip();
                        return RESPONSE_SERIALISER.read(new ByteArrayInputStream(payload));
                    }
                }
            }
            input.compact();
            if (!input.hasRemaining()) {
                throw new IOException("Connection response frame larger than the input buffer");
            }
            channel.read(input);
        }
    }

    /**
     * The bytes of the connection before it is handed over, read and written blocking.
     */
    interface Transport {
        /**
         * Reads at least one byte.
         *
         * @param input the buffer, in write mode, with room for at least one byte
         * @throws IOException if the read fails, times out or finds the end of the stream
         */
        void read(ByteBuffer input) throws IOException;

        /**
         * @param buffer the bytes to write, all of which are written
         * @throws IOException if the write fails
         */
        void write(ByteBuffer buffer) throws IOException;

        /**
         * @param input the bytes read but not used, in read mode
         * @return the bytes read but not used, including any the transport holds, in read mode
         */
        ByteBuffer drainInto(ByteBuffer input);
    }

    static final class PlainTransport implements Transport {
        private final SocketChannel theChannel;

        PlainTransport(SocketChannel channel) {
            theChannel = channel;
        }

        @Override
        public void read(ByteBuffer input) throws IOException {
            final int n;
            try {
                n = theChannel.socket().getInputStream().read(input.array(), input.position(), input.remaining());
            }
            catch (SocketTimeoutException e) {
                throw new IOException("Server did not answer in time", e);
            }
            if (n < 0) {
                throw new EOFException("Server closed the connection");
            }
            input.position(input.position() + n);
        }

        @Override
        public void write(ByteBuffer buffer) throws IOException {
            while (buffer.hasRemaining()) {
                theChannel.write(buffer);
            }
        }

        @Override
        public ByteBuffer drainInto(ByteBuffer input) {
            return input;
        }
    }

    /**
     * TLS over the socket, which is made non-blocking so that reads can time out.
     */
    static final class TLSTransport implements Transport {
        private final NetworkChannel theChannel;
        private final long theTimeout;
        /** Decrypted bytes not yet read, in read mode. */
        private ByteBuffer thePending = ByteBuffer.allocate(0);

        TLSTransport(NetworkChannel channel, ServerDetails serverDetails) throws IOException {
            theChannel = channel;
            theTimeout = serverDetails.getConnectionTimeout();
            SSLContext context = serverDetails.getSSLContext();
            if (context == null) {
                try {
                    context = SSLContext.getDefault();
                }
                catch (NoSuchAlgorithmException e) {
                    throw new IOException("No default TLS context", e);
                }
            }
            final SSLEngine engine = context.createSSLEngine(serverDetails.getHost(), serverDetails.getPort());
            engine.setUseClientMode(true);
            final SSLParameters parameters = engine.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(parameters);
            channel.getSocketChannel().configureBlocking(false);
            channel.startTLS(engine, ByteBuffer.allocate(0));
        }

        @Override
        public void read(ByteBuffer input) throws IOException {
            if (!thePending.hasRemaining()) {
                thePending = fill();
            }
            final int n = Math.min(thePending.remaining(), input.remaining());
            final ByteBuffer slice = thePending.duplicate();
            slice.limit(slice.position() + n);
            input.put(slice);
            thePending.position(thePending.position() + n);
        }

        private ByteBuffer fill() throws IOException {
            final ByteBuffer[] plain = { ByteBuffer.allocate(0) };
            final long deadline = System.nanoTime() + theTimeout * 1_000_000L;
            try (Selector selector = Selector.open()) {
                theChannel.getSocketChannel().register(selector, SelectionKey.OP_READ);
                while (true) {
                    final int n = theChannel.read(extra -> {
                        if (plain[0].remaining() < extra) {
                            final ByteBuffer bigger = ByteBuffer.allocate(plain[0].position() + extra);
                            plain[0].flip();
                            bigger.put(plain[0]);
                            plain[0] = bigger;
                        }
                        return plain[0];
                    });
                    if (n < 0) {
                        throw new EOFException("Server closed the connection");
                    }
                    if (n > 0) {
                        plain[0].flip();
                        return plain[0];
                    }
                    final long remaining = (deadline - System.nanoTime()) / 1_000_000L;
                    if (remaining <= 0) {
                        throw new IOException("Server did not answer in time");
                    }
                    selector.select(remaining);
                    selector.selectedKeys().clear();
                }
            }
        }

        @Override
        public void write(ByteBuffer buffer) throws IOException {
            theChannel.write(buffer, theTimeout);
        }

        @Override
        public ByteBuffer drainInto(ByteBuffer input) {
            if (!thePending.hasRemaining()) {
                return input;
            }
            final ByteBuffer result = ByteBuffer.allocate(input.remaining() + thePending.remaining());
            result.put(input).put(thePending).flip();
            return result;
        }
    }
}
