package com.dortaria.diffusion.mqtt;

import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;
import static com.dortaria.diffusion.logs.i18n.I18nLogger.getLogger;
import static com.dortaria.diffusion.mqtt.ConnectReason.NOT_AUTHORIZED;
import static com.dortaria.diffusion.mqtt.ConnectReason.PROTOCOL_ERROR;
import static com.dortaria.diffusion.mqtt.ConnectReason.QUOTA_EXCEEDED;
import static com.dortaria.diffusion.mqtt.ConnectReason.UNSPECIFIED_ERROR;
import static com.dortaria.diffusion.mqtt.MQTTPacketType.CONNACK;
import static java.nio.ByteBuffer.allocate;
import static java.nio.ByteBuffer.wrap;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.server.InboundHandshakeCompletableFuture;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.repackaged.jctools.queues.MessagePassingQueue;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Implementation of inbound handshake.
 *
 */
@Immutable
public final class MQTTInboundHandshake extends InboundHandshakeCompletableFuture {
    private static final Logger LOG = getLogger(MQTTInboundHandshake.class);

    private final String clientId;
    private final int requestBytes;
    private final boolean webSocketFrame;

    /**
     * Constructor.
     *
     * @param channel {@link ByteSink} from which request was received
     * @param writeTimeout timeout for writing response to request
     * @param clientId {@link String}
     * @param requestBytes size in bytes of connection request
     * @param webSocketFrame true if connection request was in a web socket frame
     */
    public MQTTInboundHandshake(
        ByteSink channel,
        long writeTimeout,
        String clientId,
        int requestBytes,
        boolean webSocketFrame) {
        super(channel, writeTimeout);
        this.clientId = clientId;
        this.requestBytes = requestBytes;
        this.webSocketFrame = webSocketFrame;
    }

    @Override
    public ByteBuffer formatResponse(ConnectionResponse response) {
        switch (response.getCode()) {
            case AUTHENTICATION_FAILED:
                return formatReject(NOT_AUTHORIZED, webSocketFrame);
            case LICENSE_EXCEEDED:
                return formatReject(QUOTA_EXCEEDED, webSocketFrame);
            case CONNECTION_PROTOCOL_ERROR:
                return formatReject(PROTOCOL_ERROR, webSocketFrame);
            default:
                LOG.warn("MQTT_UNEXPECTED_RESPONSE", response);
                return formatReject(UNSPECIFIED_ERROR, webSocketFrame);
        }
    }

    @Override
    protected ByteBuffer formatOK(ConnectionResponse response, int maximumQueueSize) {
        // The receive maximum is a quarter of the queue size, never below 1. For example, 1000
        // gives 250, and 3 gives 0, which is raised to 1.
        final int receiveMaximum = Math.max(1, maximumQueueSize >> 2);
        // Only an empty client id gets an assigned identifier, which is the session id as a
        // string.
        if (!clientId.isEmpty()) {
            return formatOK(response, receiveMaximum, 0, bb -> {});
        }
        final String assignedClientIdentifier = response.getSessionId().toString();
        final int assignedClientIdentifierLength = MQTTCodec.stringLength(assignedClientIdentifier);
        return formatOK(
            response,
            receiveMaximum,
            1 + 2 + assignedClientIdentifierLength,
            bb -> {
                bb.put(Property.ASSIGNED_CLIENT_IDENTIFIER.toByte());
                MQTTCodec.writeString(bb, assignedClientIdentifierLength, assignedClientIdentifier);
            }
        );
    }

    private ByteBuffer formatOK(
        ConnectionResponse response,
        int receiveMaximum,
        int assignedClientIdentifierPropertyLength,
        MessagePassingQueue.Consumer<ByteBuffer> writeAssignedClientIdentifier) {
        // Each optional length added here must match exactly what is written below, or the
        // allocated buffer will not fit the bytes.
        final int propertiesLength =
            21 + // session exp int (5), max qos (2), retain avail (2), sub id avail (2), shared sub avail (2),
                 // server keepalive (3), maximum packet size (5)
                (receiveMaximum < Short.MAX_VALUE ? 3 : 0) + // receive maximum
                assignedClientIdentifierPropertyLength +
            0;
        final int remaining =
            2 + // acknowledge flags, reason code
                MQTTCodec.variableByteIntegerLength(propertiesLength) +
                propertiesLength;
        final int remainingLength = MQTTCodec.variableByteIntegerLength(remaining);

        final ByteBuffer bb;
        if (webSocketFrame) {
            // The frame header carries the payload length in one byte. WebSocket framing allows
            // that for payloads up to 125 bytes, counted as the type byte, the length field and
            // remaining.
            bb = allocate(2 + 1 + remainingLength + remaining);
            bb.put((byte) 0b10000010); //fin + reserved=0 + binary
            bb.put((byte) (remaining + remainingLength + 1));  //web socket payload length
        } else {
            bb = allocate(1 + remainingLength + remaining);
        }
        bb.put(CONNACK.toByte()); //MQTT CONNACK
        MQTTCodec.writeVariableByteInteger(bb, remaining);
        bb.put((byte) 0); //Flags, we are not resuming a session
        bb.put(ConnectReason.SUCCESS.toByte());
        //properties:
        MQTTCodec.writeVariableByteInteger(bb, propertiesLength);
        // A session expiry of 0 matches the flags byte, which says no session is resumed.
        bb.put(Property.SESSION_EXPIRY_INTERVAL.toByte()).putInt(0);
        bb.put(Property.MAXIMUM_QOS.toByte()).put((byte) 1);
        bb.put(Property.RETAIN_AVAILABLE.toByte()).put((byte) 0);
        bb.put(Property.SUBSCRIPTION_IDENTIFIER_AVAILABLE.toByte()).put((byte) 0);
        bb.put(Property.SHARED_SUBSCRIPTION_AVAILABLE.toByte()).put((byte) 0);
        // The server keep alive overrides the client's Keep Alive, which the parser ignores.
        bb.put(Property.SERVER_KEEP_ALIVE.toByte()).putShort(toKeepAlive(response.getSystemPingPeriod()));
        // The maximum message size is advertised to the client as its maximum packet size.
        bb.put(Property.MAXIMUM_PACKET_SIZE.toByte()).putInt(response.getMaximumMessageSize());
        // Values from Short.MAX_VALUE upward are left out rather than written as a two-byte value.
        // The length calculation above uses the same condition.
        if (receiveMaximum < Short.MAX_VALUE) {
            bb.put(Property.RECEIVE_MAXIMUM.toByte()).putShort((short) receiveMaximum);
        }
        writeAssignedClientIdentifier.accept(bb);
        // After flip, the response is readable from index 0 up to the bytes written.
        bb.flip();
        return bb;
    }

    private static short toKeepAlive(long systemPingPeriod) {
        //two thirds of the ping period, converted from milliseconds to seconds
        final long twoThirdsSeconds = systemPingPeriod / 1500L;
        return (short) Math.min(Short.MAX_VALUE, twoThirdsSeconds);
    }

    /**
     * Format a rejection.
     *
     * @param connectReason for the rejection
     * @param webSocketFrame true if rejection should be surrounded with a web socket frame
     * @return {@link ByteBuffer} of formatted rejection
     */
    public static ByteBuffer formatReject(ConnectReason connectReason, boolean webSocketFrame) {
        return webSocketFrame ? formatRejectWebSocket(connectReason) : formatRejectPlain(connectReason);
    }

    private static ByteBuffer formatRejectPlain(ConnectReason connectReason) {
        // A remaining length of 3 covers the flags, the reason code and a zero property length.
        return wrap(
            new byte[] {
                CONNACK.toByte(), // MQTT CONNACK
                3, //remaining length field
                0, //Flags, we are not resuming a session
                connectReason.toByte(),
                0 //properties: none
            }
        );
    }

    private static ByteBuffer formatRejectWebSocket(ConnectReason connectReason) {
        // Payload length 5 covers the CONNACK type byte, its length byte and the three remaining
        // bytes.
        return wrap(
            new byte[] {
                (byte) 0b10000010, //fin + reserved=0 + binary
                5,
                CONNACK.toByte(), // MQTT CONNACK
                3, //remaining length field
                0, //Flags, we are not resuming a session
                connectReason.toByte(),
                0 //properties: none
            }
        );
    }


    @Override
    public int getRequestBytes() {
        return requestBytes;
    }

    @Override
    public void putExtraSessionProperties(Map<String, String> properties) {
        // This stores the client id as sent, which is empty when the server assigned one.
        properties.put("$MQTTClientId", clientId);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ReadControl thenResumeRead() {
        // The raw cast is needed to hand this handshake future on as a future of a read channel
        // handler. Reading resumes with that handler once it completes.
        final CompletableFuture<? extends ReadChannelHandler> rchFuture =
            (CompletableFuture<? extends ReadChannelHandler>) (CompletableFuture) this;
        return READ_CONTROL.suspendedSwitchHandler(rchFuture);
    }

}
