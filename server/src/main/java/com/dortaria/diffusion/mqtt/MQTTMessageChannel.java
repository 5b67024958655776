/*
 * Decodes MQTT control packets arriving on a server session's network channel and writes outgoing
 * MQTT packets to the client. handleInput runs processBuffer under the session's security context.
 * processBuffer decodes whole packets one at a time through processOnePacket, which checks the
 * fixed header, the size limit and whether the packet is complete, then hands the packet to
 * processPacketBody. processPacketBody sends DISCONNECT, PINGREQ, PUBLISH, SUBSCRIBE and
 * UNSUBSCRIBE packets to handlers that report to the MQTT listener. Any malformed or unsupported
 * packet ends in disconnect. On output, doSendMessages converts queued messages to MQTT packets,
 * drops those over the client's maximum packet size, and packs as many as fit into one buffer
 * before writing it, with frameSize and writeMessage as the hooks for extra framing.
 */
package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.messagechannel.MQTTListener;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.messagechannel.ReadChannelHandlerMessageChannel;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.mqtt.message.MQTTMessage;
import com.dortaria.diffusion.mqtt.message.PublishMQTTMessage;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * MQTT Channel
 */
public class MQTTMessageChannel
    extends ReadChannelHandlerMessageChannel {
    private static final Logger LOG = I18nLogger.getLogger(MQTTMessageChannel.class);

    /**
     * Limit on outgoing packets. canSend discards any packet whose encoded size exceeds this.
     */
    private final int clientMaximumPacketSize;
    /**
     * Limit on incoming packets, counting the fixed header as well as the body. A larger packet
     * disconnects the session with PACKET_TOO_LARGE.
     */
    private final int maximumMessageSize;

    /**
     * Constructs a <code>MQTTMessageChannel</code> for an inbound connection.
     *
     * @param channel              The <code>NetworkChannel</code> that is used by this channel.
     * @param connectionInfo       The connection information.
     * @param outputBufferSize     The output buffer size.
     * @param clientMaximumPacketSize The advertised maximum MQTT packet size of the client
     * @param maximumMessageSize All incoming packets shall be less than this value, including variable length header.
     * @param multiplexerClient    The multiplexer client.
     * @param listener             User callback.
     */
    public MQTTMessageChannel(
        NetworkChannel channel,
        ConnectionInfo connectionInfo,
        int outputBufferSize,
        int clientMaximumPacketSize,
        int maximumMessageSize,
        MessageChannelMultiplexerClient multiplexerClient,
        ServerSessionMessageChannelListener listener) {
        super(channel, connectionInfo, outputBufferSize, multiplexerClient, listener);
        this.clientMaximumPacketSize = clientMaximumPacketSize;
        this.maximumMessageSize = maximumMessageSize;
    }

    /**
     * instanceof is false for a null listener as well as for other listener types, so callers
     * always get a listener they can call without checking its type.
     */
    private MQTTListener mqttListener() {
        MessageChannelListener listener = getListener();
        return listener instanceof MQTTListener mqtt ? mqtt : MQTTListener.NULL_LISTENER;
    }

    @Override
    public final ReadControlSource.ReadControl handleInput(ByteBuffer in) throws IOException {
        // try-with-resources restores the previous authentication when decoding ends, whether it
        // returns or throws.
        try (CurrentPrincipal.RestoreAuthentication restore = mqttListener().withSessionSecurityContext()) {
            return processBuffer(in, 0);
        }
    }

    /**
     * The overhead is added only to the byte count that is logged. The result is the first
     * non-complete result from a packet, or complete once the buffer is used up.
     */
    public ReadControlSource.ReadControl processBuffer(ByteBuffer in, int overhead) throws IOException {
        int start = in.position();
        int lastComplete = start;
        int messageCount = 0;
        int billedMessageCount = 0;

        MessageChannelListener listener = getListener();
        try {
            while (in.hasRemaining()) {
                ReadControlSource.ReadControl packetResult = processOnePacket(in);
                // Any result other than complete stops decoding. The packets already decoded in
                // this call are still logged by the finally block.
                if (packetResult != ReadControlSource.READ_CONTROL.complete()) {
                    // Failed to process packet. Either partial read or disconnected.
                    return packetResult;
                }

                // Successfully decoded one packet
                int end = in.position();
                messageCount++;
                // Each packet is billed on its full encoded length, from the previous packet's end
                // to this one's, so the fixed header is included.
                billedMessageCount += Message.billedCostCalculation(end - lastComplete);
                lastComplete = end;
            }
        }
        finally {
            // Runs on every exit path. lastComplete - start counts only whole packets: for packets
            // of 5 and 10 bytes followed by a partial one, it logs 15 + overhead.
            logReceived(listener, messageCount, billedMessageCount, lastComplete - start + overhead, in);
        }
        return ReadControlSource.READ_CONTROL.complete();
    }

    /**
     * The fixed header is one type/flags byte plus a variable-length remaining length. end is the
     * absolute index just past the packet: a header at position 0 with a one-byte length of 3
     * leaves the position at 2, so end is 5 and length is 5.
     */
    private ReadControlSource.ReadControl processOnePacket(ByteBuffer in) throws IOException {
        try {
            int start = in.position();

            MQTTPacketType packetType;
            byte header;
            int end;
            try {
                header = in.get();
                packetType = MQTTPacketType.fromByte(header);
                int remainingLength = MQTTCodec.readVariableByteInteger(in);
                end = in.position() + remainingLength;
                int length = end - start;
                // The size is checked before completeness, so an oversized packet is rejected as
                // soon as its header is readable, without waiting for its body to arrive.
                if (length > maximumMessageSize) {
                    LOG.debug(
                        "MQTT packet of {} bytes exceeds maximum message size ({}), disconnecting {}",
                        length, maximumMessageSize, this);
                    return disconnect(DisconnectReason.PACKET_TOO_LARGE);
                }
                if (end > in.limit()) {
                    // Not all of the packet has been read.
                    in.position(start);
                    // Rewinding to start and then compacting moves the unread packet bytes to the
                    // front of the buffer and leaves it ready to append more input, so decoding
                    // restarts at this packet's header next time.
                    in.compact();
                    return ReadControlSource.READ_CONTROL.partial();
                }
            }
            catch (BufferUnderflowException e) {
                // Less than the shortest packet has been read.
                in.position(start);
                in.compact();
                return ReadControlSource.READ_CONTROL.partial();
            }

            // Reaching here guarantees the whole packet, up to end, lies within the buffer's
            // limit.
            return processPacketBody(in, header, packetType, end);
        }
        catch (MQTTMalformedPacketException e) {
            LOG.debug("Failed to parse MQTT message for {}", this, e);
            return disconnect(DisconnectReason.MALFORMED_PACKET);
        }
    }

    /**
     * header & 0xf passes the flags nibble, which only PUBLISH reads. Any packet type not listed
     * is refused with PROTOCOL_ERROR.
     */
    private ReadControlSource.ReadControl processPacketBody(ByteBuffer in, byte header, MQTTPacketType packetType,
        int end)
        throws MQTTMalformedPacketException {

        try {
            switch (packetType) {
                case DISCONNECT -> processDisconnect(in, end);
                case PINGREQ -> processPing(in, end);
                case PUBLISH -> processPublish(in, header & 0xf, end);
                case SUBSCRIBE -> processSubscribe(in, end);
                case UNSUBSCRIBE -> processUnsubscribe(in, end);

                default -> throw new DisconnectException(
                    DisconnectReason.PROTOCOL_ERROR, "Unsupported packet type " + packetType);
            }

            return ReadControlSource.READ_CONTROL.complete();
        }
        catch (BufferUnderflowException e) {
            // The packet body was shorter than its contents require.
            LOG.debug("Failed to read packet within declared remaining length for {}", this);
            return disconnect(DisconnectReason.MALFORMED_PACKET);
        }
        catch (DisconnectException e) {
            LOG.debug("Failed to handle MQTT message for {}", this, e);
            return disconnect(e.getReason());
        }
    }

    /**
     * Ends the session with a DISCONNECT. The session is told that the channel closes before the
     * DISCONNECT is queued, since sending the DISCONNECT takes the channel's listener away.
     */
    private ReadControlSource.ReadControl disconnect(DisconnectReason reason) {
        closeTask();
        mqttListener().mqttDisconnect(reason);
        return ReadControlSource.READ_CONTROL.close();
    }

    /**
     * Requires a handler to have consumed exactly the declared body, so both short reads and
     * overruns are treated as malformed.
     */
    private static void checkRemainingLength(ByteBuffer in, int end) throws MQTTMalformedPacketException {
        if (in.position() != end) {
            throw new MQTTMalformedPacketException("Incorrect remaining length");
        }
    }

    private void processDisconnect(ByteBuffer in, int end) throws MQTTMalformedPacketException {
        byte disconnectCode;
        // A remaining length of 0 means no reason code, which is taken as 0. A length of 1 gives
        // the code alone. A greater length adds a property length, and the properties are skipped
        // unread.
        if (end > in.position()) {
            disconnectCode = in.get();
            // A remaining length of one means no property length was sent.
            if (end > in.position()) {
                int propertiesLength = MQTTCodec.readVariableByteInteger(in);
                // A property length reaching past the buffer's limit becomes
                // MQTTMalformedPacketException inside skip.
                skip(in, propertiesLength);
            }
        }
        else {
            disconnectCode = 0;
        }

        checkRemainingLength(in, end);
        LOG.debug("MQTT DISCONNECT {}", disconnectCode);

        // The channel is closed directly, without sending a DISCONNECT back through disconnect().
        close(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null);
    }

    private void processPing(ByteBuffer in, int end) throws MQTTMalformedPacketException {
        // PINGREQ has no body, so any nonzero remaining length fails here.
        checkRemainingLength(in, end);
        LOG.debug("MQTT PING");
        mqttListener().mqttPing();
    }

    private void processPublish(ByteBuffer in, int lowNibble, int end) throws DisconnectException,
        MQTTMalformedPacketException {

        // QoS occupies flag bits 1 and 2. For flags 0x3, 0x3 & 0x06 is 0x02, which shifts to QoS
        // 1, and bit 0 (retain) is also set, so the retain check then disconnects.
        int qos = lowNibble & 0x06;
        qos >>= 1;
        // QoS 3 is checked first because it is malformed rather than unsupported. The later qos >
        // 1 test would otherwise report it as QOS_NOT_SUPPORTED, alongside QoS 2.
        if (qos == 3) {
            throw new MQTTMalformedPacketException("Bad QoS");
        }
        if (qos > 1) {
            throw new DisconnectException(DisconnectReason.QOS_NOT_SUPPORTED);
        }

        // Bit 0 of the flags is the retain flag.
        if (anySet(lowNibble, 0x01)) {
            throw new DisconnectException(DisconnectReason.RETAIN_NOT_SUPPORTED);
        }

        String topicName = MQTTCodec.readString(in);
        // A packet identifier is present only for QoS 1. QoS 0 packets carry none and use 0.
        short packetIdentifier = qos == 1 ? in.getShort() : 0;

        MQTTPayloadFormat payloadFormat = processPublishProperties(in);

        // The payload is everything left up to end. Math.max keeps the array size non-negative
        // when the properties overran end; checkRemainingLength then reports the packet as
        // malformed.
        byte[] payload = new byte[Math.max(0, end - in.position())];
        in.get(payload);

        checkRemainingLength(in, end);
        LOG.debug("MQTT PUBLISH {} {} {} bytes", topicName, packetIdentifier, payload.length);
        mqttListener().mqttPublish(topicName, qos, packetIdentifier, payloadFormat, payload);
    }

    /**
     * Each property may appear at most once. Topic aliases and subscription identifiers
     * disconnect, a listed set of properties is skipped, and any other property is a protocol
     * error.
     */
    private MQTTPayloadFormat processPublishProperties(ByteBuffer in)
        throws MQTTMalformedPacketException, DisconnectException {

        int propertiesLength = MQTTCodec.readVariableByteInteger(in);
        int end = in.position() + propertiesLength;

        MQTTPayloadFormat rawPayloadFormat = null;
        String contentType = null;
        // The last property's value may cross end. The check after the loop turns that into a
        // malformed packet.
        while (in.position() < end) {
            Property property = Property.fromByte(in.get());
            switch (property) {
                case PAYLOAD_FORMAT_INDICATOR -> {
                    if (rawPayloadFormat != null) {
                        throw new RepeatedPropertyKeyException(property);
                    }
                    rawPayloadFormat = MQTTPayloadFormat.fromMQTTByte(in.get());
                }
                case CONTENT_TYPE -> {
                    if (contentType != null) {
                        throw new RepeatedPropertyKeyException(property);
                    }
                    contentType = MQTTCodec.readString(in);
                }
                case TOPIC_ALIAS -> {
                    // Client provided topic alias but we advertise a Topic Alias Maximum of 0.
                    throw new DisconnectException(
                        DisconnectReason.TOPIC_ALIAS_INVALID,
                        "Client provided topic alias but Topic Alias Maximum is 0");
                }

                case CORRELATION_DATA, MESSAGE_EXPIRY_INTERVAL, RESPONSE_TOPIC, USER_PROPERTY -> {
                    // Allowed but ignored.
                    skipProperty(MQTTPacketType.PUBLISH, in, property);
                }
                case SUBSCRIPTION_IDENTIFIER -> throw new DisconnectException(
                    DisconnectReason.PROTOCOL_ERROR,
                    "A PUBLISH packet sent from a Client to a Server MUST NOT contain a Subscription Identifier.");
                default -> throw new UnsupportedPropertyException(property);
            }
        }

        if (in.position() != end) {
            throw new MQTTMalformedPacketException("Incorrect properties length");
        }

        // A content type of application/json overrides the payload format indicator. For example,
        // an indicator byte together with that content type still yields JSON.
        if ("application/json".equals(contentType)) {
            return MQTTPayloadFormat.JSON;
        }

        if (rawPayloadFormat != null) {
            return rawPayloadFormat;
        }

        return MQTTPayloadFormat.UNSPECIFIED;
    }

    /**
     * The body holds the packet identifier, the properties, and then one or more topic filters,
     * each followed by an options byte. The do-while always reads a first filter, so a SUBSCRIBE
     * with no filters either underflows or overruns end and is rejected.
     */
    private void processSubscribe(ByteBuffer in, int end) throws DisconnectException, MQTTMalformedPacketException {
        short packetIdentifier = in.getShort();
        processSubscribeProperties(in);

        List<String> topicFilters = new ArrayList<>();
        byte options;
        do {
            topicFilters.add(MQTTCodec.readString(in));
            options = in.get();
            // Bits 6 and 7 of the MQTT 5 subscription options are reserved and must be zero. For
            // example, 0x84 & 0xc0 is 0x80, so it is malformed.
            if (anySet(options, 0xc0)) {
                throw new MQTTMalformedPacketException("Invalid subscription options: " + (options & 0xff));
            }
            // Bit 2 is the No Local option, which is logged for each filter and not applied.
            if (anySet(options, 0x04) && LOG.isInfoEnabled()) {
                LOG.info("MQTT_IGNORING_NO_LOCAL", getChannel());
            }
            // Mask 0x38 covers Retain As Published (bit 3) and Retain Handling (bits 4 and 5),
            // which are both ignored. The QoS bits are not inspected here.
            if (anySet(options, 0x38) && LOG.isDebugEnabled()) {
                LOG.debug("Ignoring Retain options in MQTT subscription from {}", getChannel());
            }
        } while (in.position() < end);

        checkRemainingLength(in, end);
        LOG.debug("MQTT SUBSCRIBE {} {}", packetIdentifier, topicFilters);
        try {
            mqttListener().mqttSubscribe(packetIdentifier, topicFilters);
        }
        catch (MQTTSharedSubscriptionsUnsupportedException e) {
            throw new DisconnectException(DisconnectReason.SHARED_SUBSCRIPTIONS_NOT_SUPPORTED);
        }
    }

    /**
     * Only user properties are accepted, and they are skipped. A subscription identifier gets its
     * own DISCONNECT reason rather than PROTOCOL_ERROR.
     */
    private void processSubscribeProperties(ByteBuffer in) throws MQTTMalformedPacketException, DisconnectException {
        int propertiesLength = MQTTCodec.readVariableByteInteger(in);
        int end = in.position() + propertiesLength;

        while (in.position() < end) {
            Property property = Property.fromByte(in.get());
            switch (property) {
                case USER_PROPERTY -> {
                    // Allowed but ignored.
                    skipProperty(MQTTPacketType.SUBSCRIBE, in, property);
                }
                case SUBSCRIPTION_IDENTIFIER -> throw new DisconnectException(
                    DisconnectReason.SUBSCRIPTION_IDENTIFIERS_NOT_SUPPORTED);
                default -> throw new UnsupportedPropertyException(property);
            }
        }

        if (in.position() != end) {
            throw new MQTTMalformedPacketException("Incorrect properties length");
        }
    }

    /**
     * Logs a warning naming the property and packet type, then advances the buffer past the
     * property's value.
     */
    private void skipProperty(MQTTPacketType packetType, ByteBuffer in, Property property)
        throws MQTTMalformedPacketException {

        if (LOG.isWarnEnabled()) {
            LOG.warn("MQTT_IGNORING_PROPERTY", property, packetType, getChannel());
        }
        property.skip(in);
    }

    private void processUnsubscribe(ByteBuffer in, int end) throws DisconnectException, MQTTMalformedPacketException {
        short packetIdentifier = in.getShort();

        // Should contain the User Property properties but we just skip the property list.
        int propertiesLength = MQTTCodec.readVariableByteInteger(in);
        skip(in, propertiesLength);

        List<String> topicFilters = new ArrayList<>();
        // At least one filter is read even when end is already reached, so an empty filter list
        // fails through underflow or the remaining-length check.
        do {
            topicFilters.add(MQTTCodec.readString(in));
        } while (in.position() < end);

        checkRemainingLength(in, end);
        LOG.debug("MQTT UNSUBSCRIBE {} {}", packetIdentifier, topicFilters);
        mqttListener().mqttUnsubscribe(packetIdentifier, topicFilters);
    }

    /**
     * ByteBuffer.position throws IllegalArgumentException for a position beyond the limit, and
     * that is reported as a malformed packet.
     */
    private static void skip(ByteBuffer in, int n) throws MQTTMalformedPacketException {
        try {
            in.position(in.position() + n);
        }
        catch (IllegalArgumentException e) {
            throw new MQTTMalformedPacketException("Malformed packet");
        }
    }

    /**
     * Attempts to send pending messages. Subclasses should override
     * {@link #writeMessage(MQTTMessage, int, ByteBuffer)} to extend for alternate messaging protocols.
     *
     * @param state                 The multiplexer state.
     * @param firstMessage          The first message
     * @param feeder                The feeder to call back to get more messages.
     * @param now                   The current time.
     * @param partialWriteExecutor  executor for partial writes.
     */
    @Override
    protected void doSendMessages(
        MultiplexerState state,
        Message firstMessage,
        MessageChannelFeeder feeder,
        long now,
        MultiplexerExecutor partialWriteExecutor) {

        // Leading messages that are too large for the client are removed from the feeder one by
        // one. If none can be sent, the write is marked complete and nothing is written.
        MQTTMessage candidate = toMQTT(firstMessage);
        while (!canSend(candidate)) {
            Message next = feeder.peekMessage();
            if (next == null) {
                LOG.trace("Nothing to write");
                writeBufferComplete();
                return;
            }
            removePolled(feeder, next);
            candidate = toMQTT(next);
        }
        // candidate has the static type MQTTMessage, so this call resolves to the private overload
        // rather than back to this method.
        doSendMessages(state, candidate, feeder, now, partialWriteExecutor);
    }

    private void doSendMessages(
        MultiplexerState state,
        MQTTMessage firstMessage,
        MessageChannelFeeder feeder,
        long now,
        MultiplexerExecutor partialWriteExecutor) {

        int firstMessageSize = firstMessage.mqttSize();
        // The buffer is the configured output size or the first frame's size, whichever is larger.
        // With 8192 and a 20000-byte first message it is 20000, so the first message always fits.
        ByteBuffer outputBuffer = getChannel().bufferForWriting(
            state.getByteBufferPool(),
            Math.max(getOutputBufferSize(), frameSize(firstMessageSize)));

        // The buffer is sized to hold at least the first message.
        writeMessage(firstMessage, firstMessageSize, outputBuffer);
        MessageLogger.appendMessage(firstMessage);

        int messageCount = 1;
        int billedMessageCount = firstMessage.billedCost();

        MessageChannelListener.SendResult resultType;
        for (; ; ) {
            // Messages are only peeked at first. One that does not fit stays queued, the result is
            // MESSAGES_PENDING, and it is picked up on the next pass.
            Message message = feeder.peekMessage();
            if (message == null) {
                resultType = MessageChannelListener.SendResult.QUEUE_DRAINED;
                break;
            }

            MQTTMessage mqttMessage = toMQTT(message);
            // Packets too large for the client are removed and skipped, and filling the buffer
            // continues with the next message.
            if (!canSend(mqttMessage)) {
                removePolled(feeder, message);
                continue;
            }

            int messageSize = mqttMessage.mqttSize();
            if (frameSize(messageSize) > outputBuffer.remaining()) {
                resultType = MessageChannelListener.SendResult.MESSAGES_PENDING;
                break;
            }

            removePolled(feeder, message);
            writeMessage(mqttMessage, messageSize, outputBuffer);
            MessageLogger.appendMessage(message);
            messageCount++;
            billedMessageCount += message.billedCost();
        }

        // Switches the buffer from filling to draining before writeBuffer sends it.
        outputBuffer.flip();

        MessageLogger.logMessages(feeder, messageCount);
        writeBuffer(
            state,
            outputBuffer,
            feeder,
            resultType,
            messageCount,
            billedMessageCount,
            now,
            partialWriteExecutor);
    }

    /**
     * Checks that the Server ({@code this}) is allowed to send this message to the Client.
     *
     * @return {@code true} if it is OK to send this message.
     */
    private boolean canSend(MQTTMessage message) {
        // A packet exactly at the client's maximum is allowed. With a maximum of 100, sizes of 100
        // or less pass and 101 is discarded.
        int mqttSize = message.mqttSize();
        if (mqttSize > clientMaximumPacketSize) {
            LOG.debug(
                "Discarding {} byte message because {} has maximum packet size of {} bytes",
                mqttSize, this, clientMaximumPacketSize);
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Converts a message to the MQTT packet that sends it. Topic messages in the MQTT format
     * (see {@link MQTTTopicMessageFormat}) become PUBLISH packets named by their topic's path.
     * Only these may reach this channel: anything else is an AssertionError rather than being
     * skipped.
     */
    private static MQTTMessage toMQTT(Message message) {
        if (message instanceof MQTTMessage mqttMessage) {
            return mqttMessage;
        }
        if (message instanceof TopicMessage topicMessage &&
            message.getMessageType() == MQTTPacketType.PUBLISH.toByte()) {
            return PublishMQTTMessage.fromTopicMessage(topicMessage);
        }
        throw new AssertionError("Unexpected message:" + message);
    }

    /**
     * Returns the number of bytes required to represent a message of this size in the buffer.
     * <p>
     * This is used to determine if the message will fit in this buffer (along with other messages) and to allocate
     * the buffer.
     *
     * @param messageSize The size of the message in bytes.
     * @return The size of the framed message.
     */
    protected int frameSize(int messageSize) {
        // The buffer sizing and the fit checks in doSendMessages rely on this value. An override
        // must match the bytes its writeMessage actually writes.
        return messageSize;
    }

    /**
     * Write message method, allows implementations to handle framing in the same way as reading.
     * <p>
     * This is used when writing to write anything that the extended protocol needs.
     *
     * @param message     The message
     * @param messageSize The size of the message
     * @param buffer      The buffer to write in to
     */
    protected void writeMessage(MQTTMessage message, int messageSize, ByteBuffer buffer) {
        message.mqttWrite(buffer);
    }

    /**
     * The byte argument is sign-extended to int, which does not affect masks within the low eight
     * bits. For example, anySet(0x04, 0x04) is true.
     */
    private static boolean anySet(int b, int flags) {
        return (b & flags) != 0x00;
    }

    /**
     * Carries the DISCONNECT reason from a packet handler up to processPacketBody, which passes it
     * to disconnect. The exception message is prefixed with the reason.
     */
    private static class DisconnectException extends CheckedDiffusionException {
        private final DisconnectReason reason;

        DisconnectException(DisconnectReason reason) {
            super("DISCONNECT " + reason);
            this.reason = reason;
        }

        DisconnectException(DisconnectReason reason, String message) {
            super("DISCONNECT " + reason + ": " + message);
            this.reason = reason;
        }

        public DisconnectReason getReason() {
            return reason;
        }
    }

    /**
     * A property that appears twice is a protocol error.
     */
    private static final class RepeatedPropertyKeyException extends DisconnectException {
        RepeatedPropertyKeyException(Property key) {
            super(DisconnectReason.PROTOCOL_ERROR, key + " appears more than once");
        }
    }

    /**
     * A property not allowed in this packet type is a protocol error.
     */
    private static final class UnsupportedPropertyException extends DisconnectException {
        UnsupportedPropertyException(Property key) {
            super(DisconnectReason.PROTOCOL_ERROR, key + " unexpected");
        }
    }
}
