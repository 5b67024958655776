/*
 * Parses the body of an HTTP request into client messages. The ASCII body is Base64-decoded, then
 * read as a run of records, each a 4-byte length, a 1-byte message type and that many payload
 * bytes. Each record is parsed with no encoding and passed to the consumer in order. The message
 * count and total billed cost are combined into the returned long. Bad Base64, a bad length, a
 * truncated record or a message parse failure each end in a ParseHTTPException.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageConsumer;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A {@link HTTPMessageParser} that can parse Base-64 encoded messages in an
 * HTTP request.
 *
 */
@Immutable
public final class Protocol12HTTPMessageParser implements HTTPMessageParser {
    private static final Logger LOG =
        I18nLogger.getLogger(Protocol12HTTPMessageParser.class);

    private final MessageParser messageParser;

    /**
     * Constructor.
     */
    public Protocol12HTTPMessageParser(MessageFromClientParser messageParser) {
        this.messageParser = messageParser;
    }

    @Override
    public long parseMessages(
        InternalHTTPRequest request,
        InternalConnectionType connectionType,
        MessageConsumer messageConsumer) throws ParseHTTPException {

        String base64Data =
            CharsetUtils.asciiToString(request.getBody());

        int messageCount = 0;

        ByteBuffer byteBuffer;
        try {
            // Base64.decode throws IllegalArgumentException for malformed input, which is reported
            // as a ParseHTTPException.
            byteBuffer = ByteBuffer.wrap(Base64.decode(base64Data));
        }
        catch (IllegalArgumentException ex) {
            throw new ParseHTTPException(
                "Unable to Base64-decode HTTP request body: ", ex);
        }

        try {
            int totalBilledCount = 0;
            while (byteBuffer.hasRemaining()) {
                // If fewer than five bytes remain, these reads throw BufferUnderflowException,
                // which the outer catch turns into a ParseHTTPException.
                int length = byteBuffer.getInt();
                byte messageType = byteBuffer.get();
                // The long cast keeps the bounds check from overflowing. Example: position 5 and
                // length Integer.MAX_VALUE would wrap to a negative int and pass, but as a long
                // the sum is 2147483652, which exceeds the capacity and is rejected.
                if (length < 0
                    || (long)byteBuffer.position() + length
                        > byteBuffer.capacity()) {

                    throw new ParseHTTPException(
                        "Invalid message length " + length
                        + " in HTTP request body of "
                        + byteBuffer.capacity() + " bytes");
                }
                // The limit confines the message parser to this record's payload. Example:
                // position 5 and length 10 give a limit of 15.
                byteBuffer.limit(byteBuffer.position() + length);
                Message message =
                    this.messageParser.parseMessage(
                        messageType,
                        MessageEncoding.NO_ENCODING,
                        byteBuffer);
                // Messages reach the consumer one at a time, so those before a failing record have
                // already been delivered when the exception is thrown.
                messageConsumer.messageReceived(message);
                ++messageCount;
                totalBilledCount += message.billedCost();
                // The limit goes back to capacity so the next record's header can be read from
                // wherever the parser left the position.
                byteBuffer.limit(byteBuffer.capacity());
            }
            LOG.trace("Consumed {} messages", messageCount);
            // An empty decoded body skips the loop and reports zero messages and zero billed cost.
            return HTTPMessageParser.messageCountsToResult(
                messageCount,
                totalBilledCount);
        }
        catch (ParseMessageException | BufferUnderflowException ex) {
            throw new ParseHTTPException(
                "Unable to parse message from HTTP request: ", ex);
        }
    }
}
