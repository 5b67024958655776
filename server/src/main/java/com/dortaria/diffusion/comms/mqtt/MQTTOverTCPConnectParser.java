/*
 * Provides the MQTT-over-TCP hooks for the shared MQTT CONNECT parser. It rejects a connection
 * when the connector's protocol list lacks MQTT_TCP. Otherwise, once the request is parsed, it
 * creates a handshake and a factory for the MQTT message channel. It then asks the connector's
 * client manager to connect the session and returns the handshake's read control.
 */
package com.dortaria.diffusion.comms.mqtt;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.mqtt.AbstractMQTTConnectParser;
import com.dortaria.diffusion.mqtt.ConnectReason;
import com.dortaria.diffusion.mqtt.MQTTInboundHandshake;
import com.dortaria.diffusion.mqtt.MQTTMessageChannel;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Parses CONNECT requests over MQTT/TCP.
 */
@Immutable
public final class MQTTOverTCPConnectParser extends AbstractMQTTConnectParser {

    /**
     * Log messages use keys such as CONNECTOR_PROTOCOL_DISABLED, which the i18n logger resolves.
     */
    private static final Logger LOG = I18nLogger.getLogger(MQTTOverTCPConnectParser.class);

    @Override
    protected ReadControlSource.ReadControl additionalChecks(Connector connector, NetworkChannel channel) {
        // Check if MQTTTCP protocol is disabled for this connector
        if (!connector.getConfig().getProtocols().contains(ConnectorConfig.Protocol.MQTT_TCP)) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("CONNECTOR_PROTOCOL_DISABLED", ConnectorConfig.Protocol.MQTT_TCP, connector,
                    channel.getRemoteAddress());
            }
            // A disabled protocol closes the channel and logs the remote address.
            return ReadControlSource.READ_CONTROL.close();
        }

        // A null result means this transport raises no objection.
        return null;
    }

    @Override
    protected InternalConnectionType getConnectionType() {
        return InternalConnectionType.MQTT_TCP_CLIENT;
    }

    @Override
    protected ReadControlSource.ReadControl onParsed(
            final Connector connector,
            final NetworkChannel channel,
            final String clientId,
            final ConnectionRequest connectionRequest,
            int clientMaximumPacketSize,
            final int requestBytes) {

        // The handshake gets the connector's write timeout and the size of the CONNECT request.
        final MQTTInboundHandshake handshake = new MQTTInboundHandshake(
            channel,
            connector.getTimeoutsConfig().getWriteTimeout(),
            clientId,
            requestBytes,
            false);
        // The channel is not created here. The client manager calls this factory later, which
        // combines the client's maximum packet size from CONNECT with the server-supplied maximum
        // message size.
        MessageChannelFactory<ServerSessionMessageChannelListener> messageChannelFactory =
            (connectionInfo, multiplexerClient, messageChannelListener, maximumMessageSize) -> new MQTTMessageChannel(
                channel,
                connectionInfo,
                connector.getOutputBufferSize(),
                clientMaximumPacketSize,
                maximumMessageSize,
                multiplexerClient,
                messageChannelListener);

        // The client's IP is passed as a string, and a new session ID is drawn from the generator
        // for each connect.
        connector.getClientManager().connect(
            connector.getConfig(),
            connectionRequest,
            channel.getRemoteAddress().getAddress().getHostAddress(),
            messageChannelFactory,
            handshake,
            connector.getClientManager().getSessionIdGenerator().next());

        return handshake.thenResumeRead();
    }

    @Override
    protected ByteBuffer formatConnackReject(ConnectReason reason) {
        // Uses the same false flag as the handshake built in onParsed.
        return MQTTInboundHandshake.formatReject(reason, false);
    }
}
