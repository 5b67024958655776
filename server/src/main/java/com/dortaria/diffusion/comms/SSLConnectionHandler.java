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

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first handler of an accepted connection: it tells from the first byte whether the client
 * starts a TLS handshake, an HTTP request or an MQTT CONNECT, and hands the connection to the
 * handler of that protocol.
 * <p>
 * A TLS handshake is accepted if the connector has an SSL context (a key store): the connection
 * is secured ({@link NetworkChannel#startTLS}) and a handler of the same kind looks at the first
 * decrypted bytes. Otherwise it is refused, as is a connection without TLS to a connector that
 * handles only TLS.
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
        if (!buffer.hasRemaining()) {
            return ReadControlSource.READ_CONTROL.complete();
        }
        final Connector connector = getConnector();
        final NetworkChannel channel = getChannel();
        if (channel.isSecure()) {
            // The first plain bytes after the TLS handshake.
            return discriminate(connector, channel, buffer);
        }
        final byte first = buffer.get(buffer.position());
        if (first == TLS_HANDSHAKE) {
            final SSLContext context = connector.getSSLContext();
            if (context == null) {
                LOG.warn("Connector {} refused a TLS connection from {}: it has no key store",
                    connector, channel.getRemoteAddress());
                return ReadControlSource.READ_CONTROL.close();
            }
            final SSLEngine engine = context.createSSLEngine(
                channel.getRemoteAddress().getHostString(),
                channel.getRemoteAddress().getPort());
            engine.setUseClientMode(false);
            channel.startTLS(engine, buffer);
            return ReadControlSource.READ_CONTROL.complete();
        }
        if (!connector.handlesNonSSL()) {
            LOG.warn("Connector {} refused a connection without TLS from {}",
                connector, channel.getRemoteAddress());
            return ReadControlSource.READ_CONTROL.close();
        }
        return discriminate(connector, channel, buffer);
    }

    private ReadControlSource.ReadControl discriminate(
        Connector connector,
        NetworkChannel channel,
        ByteBuffer buffer) throws IOException {

        final byte first = buffer.get(buffer.position());
        if (MQTTPacketType.fromByte(first, null) == MQTTPacketType.CONNECT) {
            return new MQTTOverTCPConnectParser().parse(connector, channel, buffer);
        }
        final ReadControlSource.ReadControl http =
            HTTPConnectionHandlerImpl.discriminate(connector, channel, buffer);
        return http != null ? http : unrecognised(buffer);
    }

}
