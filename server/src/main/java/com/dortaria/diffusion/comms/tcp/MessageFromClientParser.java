/*
 * Turns one framed client message into a Message according to its type. A close request carries
 * nothing. A service message has a service id and conversation header. A topic value or delta has
 * a topic id. Headers are read at fixed widths, and whatever follows becomes the body,
 * decompressed when the encoding is ZLIB. A header cut short and an unknown type both end in
 * ParseMessageException.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

import net.jcip.annotations.Immutable;

/**
 * Parses the messages a client sends: service requests, responses and errors; topic values and
 * deltas; and close requests.
 */
@Immutable
public final class MessageFromClientParser implements MessageParser {

    private static final byte TOPIC_VALUE = 4;
    private static final byte TOPIC_DELTA = 5;
    /**
     * This is the conversation id a client sends for a service message with no conversation; it
     * becomes null.
     */
    private static final long NO_CONVERSATION = -1L;

    @Override
    public Message parseMessage(byte messageType, MessageEncoding encoding, ByteBuffer buffer)
        throws ParseMessageException {

        try {
            final byte type = MessageEncoding.messageType(messageType);
            if (type == CloseRequestMessage.TYPE) {
                // A close request has no content, so any bytes left are skipped, leaving the
                // buffer fully consumed.
                buffer.position(buffer.limit());
                return CloseRequestMessage.INSTANCE;
            }
            final ServiceMessage.Type serviceType = ServiceMessage.Type.fromMessageType(type);
            // A null service type means the type is not a service type, so the topic types are
            // tried next.
            if (serviceType != null) {
                final int serviceId = buffer.getInt();
                // The service header is a 4-byte service id and then an 8-byte conversation id, 12
                // bytes before the body.
                final long conversation = buffer.getLong();
                return ServiceMessage.create(
                    serviceType,
                    serviceId,
                    conversation == NO_CONVERSATION ? null : new ConversationId(conversation),
                    body(encoding, buffer),
                    MessagePriority.DEFAULT);
            }
            if (type == TOPIC_VALUE || type == TOPIC_DELTA) {
                final int topicId = buffer.getInt();
                return new ClientTopicMessage(type, topicId, body(encoding, buffer));
            }
        }
        catch (BufferUnderflowException e) {
            // getInt or getLong throw this when the header is short. For example, a service
            // message with 10 bytes left has its id but not its conversation.
            throw new ParseMessageException("Message of type " + messageType + " is too short", e);
        }
        throw new ParseMessageException("Unknown message type " + messageType, null);
    }

    private static IBytes body(MessageEncoding encoding, ByteBuffer buffer) throws ParseMessageException {
        // Copies every remaining byte, so the buffer ends at its limit; an empty remainder gives
        // an empty body.
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        if (encoding == MessageEncoding.ZLIB) {
            try {
                return ZlibCompression.forThread().decompress(bytes, 0, bytes.length).toIBytes();
            }
            catch (DataFormatException e) {
                throw new ParseMessageException("Invalid compressed message", e);
            }
        }
        return IBytes.toIBytes(bytes);
    }
}
