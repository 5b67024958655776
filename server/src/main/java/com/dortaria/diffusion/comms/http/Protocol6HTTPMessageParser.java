package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageConsumer;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Parses valid messages from a HTTP request for the Protocol Version 6.
 */
@Immutable
public final class Protocol6HTTPMessageParser implements HTTPMessageParser {

    private final MessageParser messageParser;

    /**
     * Construct.
     *
     * @param messageParser the parser used for each message in the body
     */
    public Protocol6HTTPMessageParser(MessageFromClientParser messageParser) {
        this.messageParser = messageParser;
    }

    @Override
    public long parseMessages(InternalHTTPRequest request, InternalConnectionType connectionType,
        MessageConsumer consumer) throws ParseHTTPException {

        // The limit is the full body length. Each message below narrows the limit, and it is
        // restored afterwards.
        final ByteBuffer buffer = ByteBuffer.wrap(request.getBody());
        final int lim = buffer.limit();

        try {
            int messageCount = 0;
            int billedMessageCount = 0;

            // The body is a run of frames. Each is a 4-byte big-endian length, then a type byte
            // and a payload that the length covers. An empty body returns zero counts.
            while (buffer.hasRemaining()) {
                final int initialPos = buffer.position();

                // read the message length, enforcing legal limits
                final int length = buffer.getInt();
                // 4L makes the sum long, so a huge length cannot wrap the int and slip past the
                // check. For example, at position 0 a length of 10 needs at least 14 bytes in the
                // body.
                if (length < 0 || initialPos + 4L + length > lim) {
                    throw new ParseHTTPException(
                        "Invalid message length " + length + " in HTTP request body of " + lim + " bytes");
                }

                // read the message type ID
                final byte messageType = buffer.get();

                // set the limit to exclude the remainder of the buffer
                buffer.limit(initialPos + length + 4);

                // parse this message
                final Message message =
                    messageParser.parseMessage(messageType, MessageEncoding.NO_ENCODING, buffer);

                // dispatch the message
                consumer.messageReceived(message);
                messageCount++;
                billedMessageCount += message.billedCost();

                // Restore the limit to the whole buffer
                buffer.limit(lim);
            }

            return HTTPMessageParser.messageCountsToResult(messageCount, billedMessageCount);

        } catch (ParseMessageException | BufferUnderflowException ex) {
            // Underflow covers a trailing fragment too short for a length or type byte. Both
            // failures surface as ParseHTTPException.
            throw new ParseHTTPException("Unable to parse message from HTTP request: ", ex);
        }
    }
}
