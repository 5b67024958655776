/*
 * Sends queued messages to an HTTP polling client, one batch per poll request. Each new poll's
 * channel and request replace the previous ones through setLastPollRequest, which also marks the
 * channel ready to send. doSendMessages then drains the feeder into a Base64 stream, deflated when
 * that request's accept-encoding asks for it. It stops when the size estimate would exceed the
 * output buffer, and formatForHTTP puts the 200 response headers in front of the batch. Inbound
 * requests from the client go to a sequence-ordered request queue together with the message
 * parser, and prepareToSend closes the channel once no poll has arrived for too long.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.base64.Base64OutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * A specialised {@link MessageChannelImpl} for use by HTTP polling
 * connections.
 *
 */
public final class HTTPMessageChannel extends MessageChannelImpl {
    private static final Logger LOG = I18nLogger.getLogger(
        HTTPMessageChannel.class);
    /**
     * Milliseconds allowed between the current poll request's timestamp and a failed prepareToSend
     * before the connection is treated as lost.
     */
    private static final int POLL_TIMEOUT = 5 * 1000;
    private static final byte[] TEXT_PLAIN_CHARSET_CRLF_BYTES =
        CharsetUtils.stringToASCII(
            "Content-Type: text/plain; charset=UTF-8\r\n");
    private static final byte[] DEFLATE_CONTENT_ENCODING_CRLF_BYTES =
        CharsetUtils.stringToASCII("Content-Encoding: deflate\r\n");

    /** Reserve buffer room for various HTTP headers etc */
    private static final int HTTP_OVERHEAD = 1024;
    /** For diffusion.httpmessagechannel.flushcompressionevery */
    private static final int COMPRESSION_FLUSH_MASK =
        DiffusionMath.findNextPowerOfTwo(
            ConfigurationUtils.getIntegerSystemProperty(
                "diffusion.httpmessagechannel.flushcompressionevery",
                64)) - 1;
    /**
     * For diffusion.httpmessagechannel.compresscompressed. If true, messages
     * keep the connection's own content compression when the response is
     * also deflated.
     */
    private static final boolean COMPRESS_COMPRESSED =
        ConfigurationUtils.getBooleanSystemProperty(
            "diffusion.httpmessagechannel.compresscompressed");

    /**
     * Created with the client service's message sequence timeout and used by queueAndProcess to
     * handle inbound requests in sequence order.
     */
    private final HTTPMessageChannelRequestQueue theRequestQueue;
    private final HTTPMessageParser theMessageParser;
    /**
     * Both fields are volatile and are replaced together on each poll; getChannel, formatForHTTP,
     * supportsCompression and prepareToSend always read the latest poll.
     */
    private volatile NonBlockingWritableNetworkChannel currentChannel;
    private volatile InternalHTTPRequest currentRequest;

    /**
     * Construct an HTTP message channel for the given client service.
     *
     * @param theConnectionInfo the connection information
     * @param theClientServiceConfig the client service configuration
     * @param theChannel the current channel
     * @param connectionRequest the request with the current
     *     open {@link NonBlockingWritableNetworkChannel}
     * @param theOutputBufferSize the output buffer size
     * @param theMessageParser the parser for inbound messages
     * @param theMultiplexerClient the multiplexer client
     * @param theListener the channel listener
     */
    public HTTPMessageChannel(
        ConnectionInfo theConnectionInfo,
        ClientServiceConfig theClientServiceConfig,
        NonBlockingWritableNetworkChannel theChannel,
        InternalHTTPRequest connectionRequest,
        int theOutputBufferSize,
        HTTPMessageParser theMessageParser,
        MessageChannelMultiplexerClient theMultiplexerClient,
        MessageChannelListener theListener) {

        super(
            theConnectionInfo,
            theOutputBufferSize,
            theMultiplexerClient,
            theListener);

        this.theRequestQueue =
            new HTTPMessageChannelRequestQueue(
                theClientServiceConfig.getMessageSequenceTimeout());
        this.theMessageParser =
            theMessageParser;
        this.currentChannel = theChannel;
        this.currentRequest = connectionRequest;
        // The channel starts busy; a later setLastPollRequest call switches it to ready through
        // setReadyToSend.
        setBusyInitial();
    }

    @Override
    protected NonBlockingWritableNetworkChannel getChannel() {
        // Every write goes to the channel of the most recent poll request, not the one the channel
        // was created with.
        return this.currentChannel;
    }

    @Override
    public void onCloseOutbound(
            MessageChannelClosedReason message,
            Throwable cause) {

        // The close is also marked completed straight after the outbound close, with no further
        // step.
        super.onCloseOutbound(message, cause);
        super.onCloseCompleted(message);
    }

    @MultiplexerOnly
    @Override
    protected void doSendMessages(
            MultiplexerState multiplexerState,
            Message firstMessage,
            MessageChannelFeeder feeder,
            long date,
            MultiplexerExecutor partialWriteExecutor) {

        // Compression is decided again for each batch from the current poll request's headers.
        boolean compressed = supportsCompression();
        IBytesOutputStream messages = compressed
            ? ZlibCompression.forThread().resetIBytesOutputStream(1)
            : IBytesOutputStreamImpl.forThread();
        // When the response body is deflated, messages are encoded without the connection's own
        // compression, unless the compresscompressed property is set.
        ConnectionInfo encodingInfo =
            compressed && !COMPRESS_COMPRESSED
            ? getConnectionInfo().withoutCompression()
            : getConnectionInfo();
        // The caller has already taken firstMessage from the feeder, so the count starts at one
        // and the billed total starts at its cost.
        int messageCount = 1;
        int billedMessageCount = firstMessage.billedCost();
        // Estimates the bytes written since the last flush that may still sit inside the deflater
        // and so are not yet counted in messages.length().
        int uncompressedByteCount = 0;
        MessageChannelListener.SendResult sendResult;
        try (Base64OutputStream base64Out = new Base64OutputStream(messages)) {
            writeMessageToStream(encodingInfo, firstMessage, base64Out);
            // An abort notification is sent on its own, without draining the rest of the queue.
            if (firstMessage == AbortNotificationMessage.INSTANCE) {
                sendResult = MessageChannelListener.SendResult.ABORT;
            }
            else while (true) {
                // The next message is only peeked at, so one that does not fit stays queued for
                // the next poll.
                Message message = feeder.peekMessage();
                if (message == null) {
                    sendResult = MessageChannelListener.SendResult.QUEUE_DRAINED;
                    break;
                }

                // Rough size estimate; need to account for base64 pending
                // state, if the next message would overflow, stop
                int messageSize = messageSize(encodingInfo, message);
                // Base64 size of the message's framed bytes, including any bytes still pending
                // inside the Base64 encoder.
                int base64Size = base64Out.encodedSizeWithPendingData(
                    messageSize);
                // Example: with an output buffer of 65536, 60000 bytes already written, 4000
                // unflushed, 1024 of overhead and a 600-byte message, the total is 65624, so the
                // batch stops with MESSAGES_PENDING.
                if (base64Size
                    + messages.length()
                    + uncompressedByteCount
                    + HTTP_OVERHEAD
                    > getOutputBufferSize()) {

                    sendResult = MessageChannelListener.SendResult.MESSAGES_PENDING;
                    break;
                }

                // The message is removed from the feeder only after the size check has passed.
                removePolled(feeder, message);
                writeMessageToStream(encodingInfo, message, base64Out);
                // COMPRESSION_FLUSH_MASK is a power of two minus one, so this flush happens every
                // power-of-two messages. With a mask of 63, it flushes when messageCount is 64,
                // 128, and so on.
                if ((messageCount & COMPRESSION_FLUSH_MASK) == 0) {
                    // Flush compression (via base64 stream) every so often
                    base64Out.flush();
                    // After a flush, the written bytes show up in messages.length(), so the
                    // unflushed estimate goes back to zero.
                    uncompressedByteCount = 0;
                } else {
                    // Estimate of the unflushed messages so far
                    uncompressedByteCount += base64Size;
                }
                messageCount++;
                billedMessageCount += message.billedCost();
            }
        }
        catch (IOException ex) {
            // Won't happen.
            throw new AssertionError(ex);
        }
        // Closing the stream completes its content before its length sizes the buffer and sets
        // Content-Length.
        messages.close();

        // All headers, including the echoed origin, must fit in the HTTP_OVERHEAD bytes reserved
        // on top of the content length.
        ByteBuffer res = getChannel().bufferForWriting(
            multiplexerState.getByteBufferPool(),
            HTTP_OVERHEAD + messages.length());
        formatForHTTP(
            messages, res, compressed);
        // Flipped so the response can be read from position zero when it is written.
        res.flip();

        MessageLogger.logMessages(feeder, messageCount);
        // The send result tells the caller whether the queue was drained, messages are still
        // pending, or the batch was an abort.
        writeBuffer(
            multiplexerState,
            res,
            feeder,
            sendResult,
            messageCount,
            billedMessageCount,
            date,
            partialWriteExecutor);
    }

    private static void writeMessageToStream(
            ConnectionInfo encodingInfo,
            Message message,
            OutputStream out) throws IOException {

        // Each message is written with its polling header, in the same 4-byte length plus 1-byte
        // type layout that messageSize allows for.
        message.writeWithPollingHeader(out, encodingInfo);
        MessageLogger.appendMessage(message);
    }

    /**
     * Format messages into response format.
     * @param theContent the encoded messages
     * @param theBuffer the buffer to write the response to
     * @param compressed whether the content is deflated
     */
    @MultiplexerOnly
    void formatForHTTP(
            IBytesOutputStream theContent,
            ByteBuffer theBuffer,
            boolean compressed) {

        theBuffer.put(ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);
        theBuffer.put(
            ServerHTTPConstants.ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES);
        // Content-Length is the length of the encoded body, after Base64 and any deflate.
        writeHeaderToBuffer(
            HTTPConstants.CONTENT_LENGTH_BYTES,
            Integer.toString(theContent.length()),
            theBuffer);
        theBuffer.put(TEXT_PLAIN_CHARSET_CRLF_BYTES);
        theBuffer.put(HTTPConstants.CACHE_CONTROL_CRLF_BYTES);
        // The origin of the current poll request is echoed back for CORS whenever it is present.
        String origin =
            this.currentRequest
                .getHeader("origin");
        if (origin != null) {
            writeHeaderToBuffer(
                ServerHTTPConstants.CORS_RESPONSE_ORIGIN_BYTES,
                origin,
                theBuffer);
        }
        if (compressed) {
            theBuffer.put(DEFLATE_CONTENT_ENCODING_CRLF_BYTES);
        }
        // A blank line ends the headers, and the body follows directly after it.
        theBuffer.put(HTTPConstants.CRLF);

        theContent.copyTo(theBuffer);
    }

    private boolean supportsCompression() {
        String encoding =
            this.currentRequest.getHeader("accept-encoding");
        // A substring test, so a value such as "gzip, deflate" turns compression on.
        return encoding != null && encoding.contains("deflate");
    }

    private static void writeHeaderToBuffer(
        byte[] theHeaderKey,
        String theHeaderValue,
        ByteBuffer theBuffer) {

        theBuffer.put(theHeaderKey);
        FastEncoder.asciiEncode(
            theHeaderValue,
            theBuffer);
        theBuffer.put(HTTPConstants.CRLF);
    }

    /**
     * Nothing needs doing after a buffer write completes on this channel.
     */
    @MultiplexerOnly
    @Override
    protected void writeBufferComplete() {
        // noop
    }

    /**
     * Queue this request to be the current poll.
     *
     * @param theChannel the channel of the poll request
     * @param theNextPollRequest the poll request
     */
    @MultiplexerOnly
    public void setLastPollRequest(
        NonBlockingWritableNetworkChannel theChannel,
        InternalHTTPRequest theNextPollRequest) {

        // The channel and request are set before setReadyToSend, so the next send writes to this
        // poll's connection.
        this.currentChannel = theChannel;
        this.currentRequest = theNextPollRequest;
        setReadyToSend();
    }

    /**
     * Queue a new request.
     *
     * @param sequence the sequence number of the request
     * @param theRequest the request
     * @param timeout the timeout supervisor
     */
    public void queueAndProcess(
            int sequence,
            InternalHTTPRequest theRequest,
            TimeoutSupervisor timeout) {

        // Passes the request to the queue together with this channel, its listener, connection
        // type, parser and timeout supervisor.
        this.theRequestQueue.queueAndProcess(
            sequence,
            theRequest,
            this,
            getListener(),
            getConnectionInfo().getConnectionType(),
            this.theMessageParser,
            timeout);
    }

    /**
     * Write a response buffer to the current socket channel.
     *
     * @param response the response
     * @param directBufferPool the buffer pool
     * @param partialWriteExecutor the executor for partial writes
     */
    @Override
    @MultiplexerOnly
    public void writeResponse(
            ByteBuffer response,
            ByteBufferPool directBufferPool,
            MultiplexerExecutor partialWriteExecutor) {

        // The write is asynchronous; if it fails, the channel is closed with WRITE_ERROR.
        getChannel().nonBlockingWrite(
                response,
                directBufferPool,
                partialWriteExecutor).whenComplete(
                    (v, ex) -> {
                        if (ex != null) {
                            // Close the channel if the write failed
                            close(MessageChannelClosedReason.WRITE_ERROR, ex);
                        }
                    });
    }

    @Override
    public boolean prepareToSend() {
        // The timestamp is read before super.prepareToSend so that the logged value and the
        // timeout check use the same poll.
        long lastPollTime = this.currentRequest.getTimestamp();
        boolean isReadyToSend =
            super.prepareToSend();
        LOG.debug(
            "isReadyToSend({}): {}",
            lastPollTime,
            isReadyToSend);
        if (!isReadyToSend) {
            // Example: a last poll at 10000 ms and a current time of 15001 ms gives 5001, which is
            // over 5000, so the channel closes with CONNECTION_LOST.
            if (SystemTime.currentTimeMillis() - lastPollTime > POLL_TIMEOUT) {
                close(MessageChannelClosedReason.CONNECTION_LOST, null);
            }
            return false;
        }
        return true;
    }

    /**
     * The estimate adds five bytes per message for the framing written by writeWithPollingHeader.
     */
    private static int messageSize(
        ConnectionInfo connectionInfo,
        Message message) {

        // Includes the four-byte length and message type
        return message.size(connectionInfo) + 5;
    }
}
