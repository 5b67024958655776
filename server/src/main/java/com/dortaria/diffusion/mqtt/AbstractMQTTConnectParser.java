package com.dortaria.diffusion.mqtt;

import static com.dortaria.diffusion.client.types.impl.CredentialsImpl.NO_CREDENTIALS;
import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;
import static com.dortaria.diffusion.logs.i18n.I18nLogger.getLogger;
import static com.dortaria.diffusion.mqtt.ConnectReason.BAD_AUTHENTICATION_METHOD;
import static com.dortaria.diffusion.mqtt.ConnectReason.MALFORMED_PACKET;
import static com.dortaria.diffusion.mqtt.ConnectReason.PROTOCOL_ERROR;
import static com.dortaria.diffusion.mqtt.ConnectReason.QOS_UNSUPPORTED;
import static com.dortaria.diffusion.mqtt.ConnectReason.UNSUPPORTED_PROTOCOL_VERSION;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.Credentials.Type;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collections;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Parses a connect message and generates either a {@link ConnectionRequest} on {@link
 * #onParsed(Connector, NetworkChannel, String, ConnectionRequest, int, int)} if basic validation succeeds, or
 * alternatively returns the result of {@link #reject(ByteSink, Connector, ConnectReason)}.  Conversion to a particular
 * handshake and the resulting connection type is the responsibility of subclasses.
 *
 */
public abstract class AbstractMQTTConnectParser {
    private static final Logger LOG = getLogger(AbstractMQTTConnectParser.class);

    /**
     * The protocol name field is a two-byte length of 4 followed by the four name characters.
     */
    private static final byte[] MQTT = {0, 4, 'M', 'Q', 'T', 'T'};
    /**
     * These are bit masks within the single connect flags byte.
     */
    private static final int CONNECT_RESERVED = 1;
    private static final int CONNECT_WILL = 4;
    private static final int CONNECT_PASSWORD = 64;
    private static final int CONNECT_USER_NAME = 128;

    /**
     * Parse a connect.
     *
     * @param connector channel {@link com.dortaria.diffusion.comms.connector.Connector}
     * @param channel to parse connect from
     * @param in connect message
     * @param overhead consumed before parsing
     * @return instance to install next or null for can't parse
     * @throws IOException if an I/O error occurs
     */
    public ReadControl parse(
        Connector connector, NetworkChannel channel, ByteBuffer in, int overhead)
        throws IOException {
        // The start position is kept so that a partial packet can be moved to the front of the
        // buffer and parsed again from its type byte once more data arrives.
        int start = in.position();
        try {
            MQTTPacketType packetType = MQTTPacketType.fromByte(in.get(), null);
            if (packetType != MQTTPacketType.CONNECT) {
                return null;
            }
            // Too few bytes for the length field throw BufferUnderflowException, which is treated
            // as a partial read below.
            final int remainingLength = MQTTCodec.readVariableByteInteger(in);
            final int expectedEnd = in.position() + remainingLength;
            // A null return means the bytes are not an MQTT CONNECT. Rewind resets the position to
            // zero.
            if (remainingLength < MQTT.length || !consume(in, MQTT)) {
                in.rewind();
                //not MQTT CONNECT
                return null;
            }
            final int maximumMessageSize = connector.getConfig().getMaximumMessageSize();
            // This counts the fixed header too. A remaining length of 100 after a one-byte type
            // and a one-byte length gives 102.
            final int length = expectedEnd - start;
            // The size is checked before waiting for the rest of the packet, so an oversized
            // connect is rejected without being buffered.
            if (length > maximumMessageSize) {
                LOG.debug(
                    "Rejecting MQTT connection from {} – request of {} bytes exceeds maximum message size ({})",
                    channel,
                    length,
                    maximumMessageSize);
                return reject(channel, connector, ConnectReason.PACKET_TOO_LARGE);
            }
            // Subclass checks run once the header looks like MQTT, possibly before the packet has
            // fully arrived.
            final ReadControl additionalChecksResult = additionalChecks(connector, channel);
            if (additionalChecksResult != null) {
                return additionalChecksResult;
            }
            // Compact moves the unread packet, from its type byte onward, to index 0.
            if (expectedEnd > in.limit()) {
                in.position(start);
                in.compact();
                //partial wait for the rest
                return READ_CONTROL.partial();
            }
            return parseRemainder(connector, channel, in, expectedEnd, overhead);
        } catch (MQTTMalformedPacketException exception) {
            LOG.debug("Rejecting malformed MQTT CONNECT packet from {}", channel, exception);
            return reject(channel, connector, MALFORMED_PACKET);
        } catch (ConnectionException exception) {
            final ConnectReason reason = exception.getReason();
            LOG.debug("Rejecting MQTT CONNECT packet from {} due to {}", channel, reason, exception);
            return reject(channel, connector, reason);
        } catch (BufferUnderflowException e) {
            //we expected to see a full variable header, thus buffer underflow requires more data
            in.position(start);
            in.compact();
            //partial wait for the rest
            return READ_CONTROL.partial();
        }
    }

    /**
     * Parse a connect.
     *
     * @param connector channel {@link com.dortaria.diffusion.comms.connector.Connector}
     * @param channel to parse connect from
     * @param in connect message
     * @return instance to install next or null for can't parse
     * @throws IOException if an I/O error occurs
     */
    public ReadControl parse(
        Connector connector, NetworkChannel channel, ByteBuffer in)
        throws IOException {
        return parse(connector, channel, in, 0);
    }

    /*
     * Parses the rest of the variable header (protocol level, connect flags, keep alive, properties)
     * and the payload.
     */
    private ReadControl parseRemainder(
        Connector connector,
        NetworkChannel channel,
        ByteBuffer in,
        int expectedEnd, int overhead)  throws MQTTMalformedPacketException, ConnectionException {
        byte protocolLevel = in.get();
        // Only protocol level 5 is accepted.
        if (protocolLevel != (byte) 5) {
            LOG.info("MQTT_UNSUPPORTED_VERSION", protocolLevel, channel);
            return reject(channel, connector, UNSUPPORTED_PROTOCOL_VERSION);
        }
        final byte connectFlags = in.get();
        // Keep Alive is read only to move past its two bytes to the properties.
        in.getShort(); //we don't use Keep Alive
        final ConnectProperties properties = processConnectProperties(in);
        final String clientId = MQTTCodec.readString(in);
        // A Will is rejected right after the client id. The Will fields are never read, so the
        // length check below is not reached.
        if (isSet(connectFlags, CONNECT_WILL)) {
            LOG.info("MQTT_REJECTING_WILL", channel);
            return reject(channel, connector, QOS_UNSUPPORTED);
        }
        // A missing user name becomes an empty string. A missing password becomes NO_CREDENTIALS.
        final String userName =
            isSet(connectFlags, CONNECT_USER_NAME) ? MQTTCodec.readString(in) : "";
        final byte[] password = isSet(connectFlags, CONNECT_PASSWORD) ? MQTTCodec.readBinary(in) : null;
        // The fields read must end exactly at the declared remaining length. Any difference is
        // treated as malformed.
        if (in.position() != expectedEnd) {
            LOG.debug("Rejecting MQTT connection from {} – incorrect remaining length", channel);
            return reject(channel, connector, MALFORMED_PACKET);
        }
        // The reserved flag is checked only after the whole packet has been read.
        if (isSet(connectFlags, CONNECT_RESERVED)) {
            LOG.debug("Rejecting MQTT connection from {} – connect reserved flag set", channel);
            return reject(channel, connector, MALFORMED_PACKET);
        }
        // The password is masked and never logged.
        LOG.debug(
            "MQTT CONNECT connect flags: {}, client id: {}, username: {}, password: {}",
            connectFlags,
            clientId,
            userName,
            password == null ? null : "******");
        final ConnectionRequest connectionRequest =
            new ConnectionRequest(
                ProtocolVersion.CURRENT_VERSION,
                getConnectionType(),
                ConnectionCapabilities.NO_CAPABILITIES,
                userName,
                toCredentials(password),
                Collections.<String, String>emptyMap(),
                0);
        // The position equals expectedEnd here, so consumed covers the earlier overhead plus this
        // whole packet.
        return onParsed(
            connector,
            channel,
            clientId,
            connectionRequest,
            properties.getMaximumPacketSize(),
            overhead + in.position());
    }

    /**
     * Should return {@code !null} to terminate this parse.
     */
    protected ReadControl additionalChecks(Connector connector, NetworkChannel channel) {
        // Returning null lets parsing continue.
        return null;
    }

    /**
     * Get the "connection type" to be encoded in the {@link ConnectionRequest}.
     */
    protected abstract InternalConnectionType getConnectionType();

    /**
     * Method to create the desired successful conversion from the parsed {@link ConnectionRequest}.
     */
    protected abstract ReadControl onParsed(
        Connector connector,
        NetworkChannel channel,
        String clientId,
        ConnectionRequest connectionRequest,
        int maximumPacketSize,
        int consumed);

    /**
     * Format a connection rejection response.
     */
    protected abstract ByteBuffer formatConnackReject(ConnectReason reason);

    /**
     * Reject connection.
     *
     * @param channel sink to reject to
     * @param connector supplying the write timeout
     * @param reason rejection cause
     * @return read control closing the channel
     */
    protected final ReadControl reject(ByteSink channel, Connector connector, ConnectReason reason) {
        // A failed write is only logged. The channel is closed either way.
        try {
            channel.write(
                formatConnackReject(reason),
                connector.getTimeoutsConfig().getWriteTimeout()
            );
        } catch (IOException e) {
            LOG.debug("failure writing rejection response", e);
        }
        return READ_CONTROL.close();
    }

    private static Credentials toCredentials(final byte[] password) {
        if (password == null) {
            return NO_CREDENTIALS;
        }
        return new CredentialsImpl(Type.PLAIN_PASSWORD, password);
    }

    private static boolean isSet(final byte b, final int flag) {
        return (b & flag) != 0;
    }


    private static ConnectProperties processConnectProperties(ByteBuffer in) throws MQTTMalformedPacketException,
        ConnectionException {
        // The property length counts the bytes after its own length field.
        final int end = MQTTCodec.readVariableByteInteger(in) + in.position();
        final ConnectProperties result = new ConnectProperties();
        while (in.position() < end) {
            final Property property = Property.fromByte(in.get());
            switch (property) {
                case MAXIMUM_PACKET_SIZE:
                    // The value is read as unsigned 32-bit and clamped. For example, 0xFFFFFFFF
                    // becomes 4294967295, which is clamped to 2147483647.
                    result.setMaximumPacketSize(in.getInt() & 0xFFFFFFFFL);
                    break;
                case AUTHENTICATION_DATA:
                case RECEIVE_MAXIMUM:
                case REQUEST_PROBLEM_INFORMATION:
                case REQUEST_RESPONSE_INFORMATION:
                case SESSION_EXPIRY_INTERVAL:
                case TOPIC_ALIAS_MAXIMUM:
                case USER_PROPERTY:
                    property.skip(in);
                    break;
                case AUTHENTICATION_METHOD:
                    throw new ConnectionException(
                        "Rejecting connection with AUTHENTICATION_METHOD property",
                        BAD_AUTHENTICATION_METHOD);
                // Any other property identifier is treated as malformed in a CONNECT.
                default:
                    throw new MQTTMalformedPacketException("Unhandled property: " + property);
            }
        }
        return result;
    }

    /**
     * This stops at the first mismatch, leaving the position part-way through the field.
     */
    private static boolean consume(final ByteBuffer in, final byte[] expected) {
        for (int b : expected) {
            if (in.get() != b) {
                return false;
            }
        }
        return true;
    }

    @NotThreadSafe
    private static final class ConnectProperties {
        /**
         * Integer.MAX_VALUE means no limit and also marks the property as not yet seen.
         */
        private int maximumPacketSize = Integer.MAX_VALUE;

        void setMaximumPacketSize(final long maximum) throws ConnectionException {
            // A second occurrence is rejected with PROTOCOL_ERROR.
            if (maximumPacketSize != Integer.MAX_VALUE) {
                throw new ConnectionException(
                    "Connect packet has multiple Receive Maximum properties",
                    PROTOCOL_ERROR);
            }
            this.maximumPacketSize = (int) Math.min(Integer.MAX_VALUE, maximum);
        }

        int getMaximumPacketSize() {
            return maximumPacketSize;
        }
    }

    private static final class ConnectionException extends CheckedDiffusionException {
        private final ConnectReason reason;

        ConnectionException(String message, ConnectReason reason) {
            super(message);
            this.reason = reason;
        }

        ConnectReason getReason() {
            return reason;
        }
    }
}
