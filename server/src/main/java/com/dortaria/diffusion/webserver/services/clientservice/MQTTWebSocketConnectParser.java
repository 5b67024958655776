/*
 * Completes an MQTT connection over WebSocket once the inherited parser has decoded the client's
 * CONNECT packet. onParsed builds an MQTT inbound handshake, hooks it to the connection handler's
 * errors, and asks the client manager to connect the session under the preassigned session id,
 * then returns the handshake's resume-read control. Each session gets an inner message channel
 * that passes every inbound buffer through its own MQTTWebSocketFrameCodec. The codec strips
 * WebSocket framing, holds back incomplete MQTT fragments until later frames complete them, and
 * wraps each outbound MQTT message in a WebSocket frame.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.api.internal.connection.InternalConnectionType.MQTT_WEBSOCKET_CLIENT;
import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.mqtt.AbstractMQTTConnectParser;
import com.dortaria.diffusion.mqtt.ConnectReason;
import com.dortaria.diffusion.mqtt.MQTTInboundHandshake;
import com.dortaria.diffusion.mqtt.MQTTMessageChannel;
import com.dortaria.diffusion.mqtt.message.MQTTMessage;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.webserver.services.clientservice.WebSocketUpgradeConnectHandler.MQTTWebSocketConnectionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Handles the parsing of a MQTT connect packet and its connection handshake over MQTT WebSocket.
 */
@Immutable
final class MQTTWebSocketConnectParser extends AbstractMQTTConnectParser {

    /**
     * Used only to register the handshake's completeExceptionally as the error callback.
     */
    private final MQTTWebSocketConnectionHandler connectionHandler;
    /**
     * Session id handed to the client manager's connect call.
     */
    private final InternalSessionId sessionId;

    MQTTWebSocketConnectParser(
        MQTTWebSocketConnectionHandler connectionHandler,
        InternalSessionId sessionId) {

        this.connectionHandler = connectionHandler;
        this.sessionId = sessionId;
    }

    @Override
    protected InternalConnectionType getConnectionType() {

        return MQTT_WEBSOCKET_CLIENT;
    }

    @Override
    protected ReadControl onParsed(
        Connector connector,
        NetworkChannel channel,
        String clientId,
        ConnectionRequest connectionRequest,
        int clientMaximumPacketSize,
        int requestBytes) {

        // The handshake is given the channel, the connector's write timeout, the client id and the
        // byte count of the CONNECT request.
        MQTTInboundHandshake handshake = new MQTTInboundHandshake(
            channel,
            connector.getTimeoutsConfig().getWriteTimeout(),
            clientId,
            requestBytes,
            true);

        // If we see an error, stop waiting for a connection request.
        connectionHandler.onError(handshake::completeExceptionally);

        // Each call builds a channel bounded both by the packet size the client announced in
        // CONNECT and by the maximum message size supplied at creation.
        MessageChannelFactory<ServerSessionMessageChannelListener> messageChannelFactory = (
            connectionInfo,
            multiplexerClient,
            messageChannelListener,
            maximumMessageSize) ->
            new MQTTWebSocketMessageChannel(
                channel,
                connectionInfo,
                connector.getOutputBufferSize(),
                clientMaximumPacketSize,
                maximumMessageSize,
                multiplexerClient,
                messageChannelListener);

        // The remote address is passed as the textual IP of the channel's peer, without a port.
        connector
            .getClientManager()
            .connect(
                connector.getConfig(),
                connectionRequest,
                channel
                    .getRemoteAddress()
                    .getAddress()
                    .getHostAddress(),
                messageChannelFactory,
                handshake,
                sessionId);

        // Returns the read control the handshake provides for resuming reads.
        return handshake.thenResumeRead();
    }

    @Override
    protected ByteBuffer formatConnackReject(ConnectReason reason) {

        // Rejection CONNACKs come from the handshake's static formatter, using the same true flag
        // that the handshake constructor receives.
        return MQTTInboundHandshake.formatReject(reason, true);
    }

    private static final class MQTTWebSocketMessageChannel extends MQTTMessageChannel {

        /**
         * Each channel has its own codec because the codec keeps residue between frames. Each
         * complete payload, joined to any held residue, goes to the superclass processBuffer for
         * MQTT parsing.
         */
        private final MQTTWebSocketFrameCodec parser =
            new MQTTWebSocketFrameCodec(
                super::processBuffer);

        MQTTWebSocketMessageChannel(
            NetworkChannel channel,
            ConnectionInfo connectionInfo,
            int outputBufferSize,
            int clientMaximumPacketSize,
            int maximumMessageSize,
            MessageChannelMultiplexerClient multiplexerClient,
            ServerSessionMessageChannelListener listener) {

            super(
                channel,
                connectionInfo,
                outputBufferSize,
                clientMaximumPacketSize,
                maximumMessageSize,
                multiplexerClient,
                listener);
        }

        @Override
        public ReadControl processBuffer(ByteBuffer in, int overhead) throws IOException {

            // A close frame goes to onCloseFrame; otherwise the codec reads frames until the
            // buffer is drained or a frame needs more bytes.
            return parser.readFrames(in, this::onCloseFrame);
        }

        /**
         * The close frame's argument is not used; the channel is closed as a remote close request
         * and reading stops.
         */
        private ReadControl onCloseFrame(int ignored) {

            close(
                MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED,
                null);

            return READ_CONTROL.close();
        }

        @Override
        protected int frameSize(int messageSize) {

            // Reports the codec's framed length for a message of the given size, so the size
            // includes the WebSocket framing.
            return parser.wsFrameLength(messageSize);
        }

        @Override
        protected void writeMessage(MQTTMessage message, int messageSize, ByteBuffer buffer) {

            // The codec frames the message and writes its MQTT encoding into the buffer.
            parser.writeFrame(null, message, messageSize, buffer);
        }
    }
}
