package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * The outcome of a successful outbound connection handshake.
 */
@Immutable
public final class ConnectionHandshakeResult {

    private final ConnectionResponse theConnectionResponse;
    private final NetworkChannel theChannel;
    private final ServerDetails theServerDetails;
    private final ByteBuffer theInitialBuffer;
    private final MessageChannelFactory theMessageChannelFactory;

    /**
     * Constructor.
     *
     * @param connectionResponse the server's response
     * @param channel the connection
     * @param serverDetails the server connected to
     * @param initialBuffer input read after the response, or null
     * @param messageChannelFactory makes the message channel of the connection
     */
    public ConnectionHandshakeResult(
        ConnectionResponse connectionResponse,
        NetworkChannel channel,
        ServerDetails serverDetails,
        ByteBuffer initialBuffer,
        MessageChannelFactory messageChannelFactory) {
        theConnectionResponse = connectionResponse;
        theChannel = channel;
        theServerDetails = serverDetails;
        theInitialBuffer = initialBuffer;
        theMessageChannelFactory = messageChannelFactory;
    }

    /**
     * @return the server's response
     */
    public ConnectionResponse getConnectionResponse() {
        return theConnectionResponse;
    }

    /**
     * @return the connection
     */
    public NetworkChannel getChannel() {
        return theChannel;
    }

    /**
     * @return the server connected to
     */
    public ServerDetails getServerDetails() {
        return theServerDetails;
    }

    /**
     * @return input read after the response, or null
     */
    public ByteBuffer getInitialBuffer() {
        return theInitialBuffer;
    }

    /**
     * @return makes the message channel of the connection
     */
    public MessageChannelFactory getMessageChannelFactory() {
        return theMessageChannelFactory;
    }

    /**
     * Makes the message channel of an outbound connection, for its transport.
     */
    @FunctionalInterface
    public interface MessageChannelFactory {

        /**
         * @param response the server's response
         * @param channel the connection
         * @param serverDetails the server
         * @param connectionType the connection type
         * @param capabilities the capabilities
         * @param multiplexerClient the multiplexer client of the session
         * @param listener the listener of the channel
         * @param maximumMessageSize the maximum message size, in bytes
         * @return the message channel
         */
        MessageChannel create(
            ConnectionResponse response,
            NetworkChannel channel,
            ServerDetails serverDetails,
            InternalConnectionType connectionType,
            ConnectionCapabilities capabilities,
            MessageChannelMultiplexerClient multiplexerClient,
            MessageChannelListener listener,
            int maximumMessageSize);
    }
}
