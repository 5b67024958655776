package com.dortaria.diffusion.comms;

import com.dortaria.diffusion.comms.connector.AbstractConnectionHandler;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandlerImpl;
import com.dortaria.diffusion.comms.mqtt.MQTTOverTCPConnectParser;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.mqtt.MQTTPacketType;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first handler of an accepted connection: it tells from the first byte whether the client
 * starts a TLS handshake, an HTTP request or an MQTT CONNECT, and hands the connection to the
 * handler of that protocol.
 * <p>
 * Connections are read without TLS; a TLS handshake is refused.
 */
public final class SSLConnectionHandler extends AbstractConnectionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SSLConnectionHandler.class);

    private static final byte TLS_HANDSHAKE = 0x16;

    /**
     * Constructor.
     *
     * @param connector the connector that accepted the connection
     * @param channel the connection
     */
    public SSLConnectionHandler(Connector connector, NetworkChannel channel) {
        super(connector, channel);
    }

    @Override
    public ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException {
        final Connector connector = getConnector();
        final byte first = buffer.get(buffer.position());
        if (first == TLS_HANDSHAKE) {
            LOG.warn("Connector {} refused a TLS connection from {}: TLS is not available",
                connector, getChannel().getRemoteAddress());
            return ReadControlSource.READ_CONTROL.close();
        }
        if (!connector.handlesNonSSL()) {
            LOG.warn("Connector {} refused a connection without TLS from {}",
                connector, getChannel().getRemoteAddress());
            return ReadControlSource.READ_CONTROL.close();
        }
        if (MQTTPacketType.fromByte(first, null) == MQTTPacketType.CONNECT) {
            return new MQTTOverTCPConnectParser().parse(connector, getChannel(), buffer);
        }
        final ReadControlSource.ReadControl http =
            HTTPConnectionHandlerImpl.discriminate(connector, getChannel(), buffer);
        return http != null ? http : unrecognised(buffer);
    }
}
