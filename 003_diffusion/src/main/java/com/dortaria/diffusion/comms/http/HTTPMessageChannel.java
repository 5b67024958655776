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
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * This class extends MessageChannelImpl and provides a channel for sending
 * messages over HTTP (for web clients).
 */
public final class HTTPMessageChannel extends MessageChannelImpl {

    private static final Logger LOG =
            I18nLogger.getLogger(HTTPMessageChannel.class);

    /** Closure timeout for a long poll that is waiting for a message */
    private static final int POLL_TIMEOUT = 5000;


    private static final byte[] TEXT_PLAIN_CHARSET_CRLF_BYTES =
            CharsetUtils.stringToASCII(
                    "Content-Type: text/plain; charset=UTF-8\r\n");
    private static final byte[] DEFLATE_CONTENT_ENCODING_CRLF_BYTES =
            CharsetUtils.stringToASCII(
                    "Content-Encoding: deflate\r\n");

    private static final int HTTP_OVERHEAD = 1024;

    private static final int COMPRESSION_FLUSH_MASK =
            DiffusionMath.findNextPowerOfTwo(
                    Integer.getInteger(
                            "diffusion.httpmessagechannel.flushcompressionevery",
                            64)) - 1;

    private static final boolean COMPRESS_COMPRESSED =
            Boolean.getBoolean(
                    "diffusion.httpmessagechannel.compresscompressed");

    /**
     * Handles HTTP requests arriving out of sequence.
     */
    private final HTTPMessageChannelRequestQueue theRequestQueue;
    private final HTTPMessageParser theMessageParser;

    /** The channel for the current request. */
    private volatile NonBlockingWritableNetworkChannel currentChannel;

    /** The current pending request. */
    private volatile InternalHTTPRequest currentRequest;

    /**
     * Constructor
     *
     * @param connectionInfo {@link ConnectionInfo} the information for the
     * connection represented by this channel
     * @param clientServiceConfig Used for server configuration information
     * @param channel {@link NonBlockingWritableNetworkChannel} the channel on
     * which message responses are to be written
     * @param connectionRequest The first request on the channel, which was
     * used to establish the connection.
     * @param outputBufferSize Size of the output buffer in bytes
     * @param messageParser parses incoming messages
     * @param multiplexerClient {@link MessageChannelMultiplexerClient} the
     * view the channel has of the multiplexer on which it is used
     * @param listener the listener for the channel
     */
    public HTTPMessageChannel(
            ConnectionInfo connectionInfo,
            ClientServiceConfig clientServiceConfig,
            NonBlockingWritableNetworkChannel channel,
            InternalHTTPRequest connectionRequest,
            int outputBufferSize,
            HTTPMessageParser messageParser,
            MessageChannelMultiplexerClient multiplexerClient,
            MessageChannelListener listener) {
        super(
                connectionInfo,
                outputBufferSize,
                multiplexerClient,
                listener);

        theRequestQueue =
            new HTTPMessageChannelRequestQueue(
                clientServiceConfig.getMessageSequenceTimeout());
        theMessageParser = messageParser;
        currentChannel = channel;
        currentRequest = connectionRequest;

        setBusy();
    }

    @Override
    protected NonBlockingWritableNetworkChannel getChannel() {
        return currentChannel;
    }

    @Override
    public void onCloseOutbound(MessageChannelClosedReason reason, Throwable ex) {
        super.onCloseOutbound(reason, ex);
        super.onCloseCompleted(reason);
    }

    /**
     * Sends as many queued messages as fit in the output buffer over the
     * {@link NonBlockingWritableNetworkChannel} as a single HTTP response.
     *
     * @param state the multiplexer state
     * @param firstMessage the first message to send
     * @param feeder {@link MessageChannelFeeder} sent messages are read from
     * @param now current time in milliseconds
     * @param partialWriteExecutor Executor to use if partial-write
     *                             notification is required.
     */
    @Override
    @MultiplexerOnly
    protected void doSendMessages(
            MultiplexerState state,
            Message firstMessage,
            MessageChannelFeeder feeder,
            long now,
            MultiplexerExecutor partialWriteExecutor) {
        final boolean compressed = supportsCompression();

        final IBytesOutputStream messages =
                compressed ?
                        ZlibCompression.forThread().resetIBytesOutputStream(1) :
                        IBytesOutputStreamImpl.forThread();

        final ConnectionInfo connectionInfo =
                compressed && !COMPRESS_COMPRESSED ?
                        getConnectionInfo().withoutCompression() :
                        getConnectionInfo();

        final MessageChannelListener.SendResult send;

        int messageCount = 1;
        int billedMessageCount = firstMessage.billedCost();
        int uncompressedBytes = 0;

        try (Base64OutputStream out = new Base64OutputStream(messages)) {
            writeMessageToStream(connectionInfo, firstMessage, out);

            if (firstMessage == AbortNotificationMessage.INSTANCE) {
                send = MessageChannelListener.SendResult.ABORT;
            }
            else {
                for (;;) {
                    Message message = feeder.peekMessage();

                    if (message == null) {
                        send = MessageChannelListener.SendResult.QUEUE_DRAINED;
                        break;
                    }

                    int encodedSize =
                            out.encodedSizeWithPendingData(
                                    messageSize(connectionInfo, message));

                    if (encodedSize +
                        messages.length() +
                        uncompressedBytes +
                        HTTP_OVERHEAD > getOutputBufferSize()) {
                        // The next message would not fit in the output buffer
                        send = MessageChannelListener.SendResult.MESSAGES_PENDING;
                        break;
                    }

                    removePolled(feeder, message);
                    writeMessageToStream(connectionInfo, message, out);

                    if ((messageCount & COMPRESSION_FLUSH_MASK) == 0) {
                        out.flush();
                        uncompressedBytes = 0;
                    }
                    else {
                        uncompressedBytes += encodedSize;
                    }

                    ++messageCount;
                    billedMessageCount += message.billedCost();
                }
            }
        }
        catch (IOException e) {
            throw new AssertionError(e);
        }

        messages.close();

        final ByteBuffer outputBuffer =
                getChannel()
                        .bufferForWriting(
                                state.getDirectByteBufferPool(),
                                HTTP_OVERHEAD + messages.length());

        formatForHTTP(messages, outputBuffer, compressed);

        outputBuffer.flip();
        MessageLogger.logMessages(feeder, messageCount);
        writeBuffer(
                state,
                outputBuffer,
                feeder,
                send,
                messageCount,
                billedMessageCount,
                now,
                partialWriteExecutor);
    }

    /**
     * Write a message to an OutputStream, prefixing it with a polling header
     *
     * @param connectionInfo Information about the connection - used in determining
     * the message format
     * @param message message to be written to the stream
     * @param out OutputStream to write to
     */
    @MultiplexerOnly
    private static void writeMessageToStream(
            ConnectionInfo connectionInfo,
            Message message,
            OutputStream out) throws IOException {

        message.writeWithPollingHeader(out, connectionInfo);

        MessageLogger.appendMessage(message);
    }

    /**
     * Formats messages into a byte buffer in a form suitable to be written to
     * an HTTP channel.
     *
     * @param messages {@link IBytesOutputStream} messages in internal format to be
     * written to channel
     * @param outputBuffer {@link ByteBuffer} on which to write the output
     * @param compressed Indicates whether or not to include the compressed
     * header
     */
    @MultiplexerOnly
    /* package */ void formatForHTTP(
            IBytesOutputStream messages, ByteBuffer outputBuffer, boolean compressed) {
        outputBuffer.put(ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);
        outputBuffer.put(ServerHTTPConstants.ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES);

        writeHeaderToBuffer(
                HTTPConstants.CONTENT_LENGTH_BYTES,
                Integer.toString(messages.length()),
                outputBuffer);

        outputBuffer.put(TEXT_PLAIN_CHARSET_CRLF_BYTES);
        outputBuffer.put(HTTPConstants.CACHE_CONTROL_CRLF_BYTES);

        // Echo the request origin for CORS.
        String origin = currentRequest.getHeader("origin");
        if (origin != null) {
            writeHeaderToBuffer(
                    ServerHTTPConstants.CORS_RESPONSE_ORIGIN_BYTES,
                    origin,
                    outputBuffer);

        }

        if (compressed) {
            outputBuffer.put(DEFLATE_CONTENT_ENCODING_CRLF_BYTES);
        }

        outputBuffer.put(HTTPConstants.CRLF);

        messages.copyTo(outputBuffer);
    }

    private boolean supportsCompression() {
        String encoding =
                currentRequest.getHeader("accept-encoding");
        return encoding != null && encoding.contains("deflate");
    }

    private static void writeHeaderToBuffer(
            byte[] headerKey, String headerValue, ByteBuffer outputBuffer) {
        outputBuffer.put(headerKey);
        FastEncoder.asciiEncode(headerValue, outputBuffer);
        outputBuffer.put(HTTPConstants.CRLF);
    }

    @Override
    @MultiplexerOnly
    protected void writeBufferComplete() {
        /* Nothing to do */
    }

    /**
     * To be called with each incoming long poll request that needs to be used
     * for sending information to the web client. Marks the channel as ready
     * to send.
     *
     * @param channel {@link NonBlockingWritableNetworkChannel} the channel to
     * be used for subsequent sends
     * @param request the poll request
     */
    @MultiplexerOnly
    public void setLastPollRequest(
            NonBlockingWritableNetworkChannel channel,
            InternalHTTPRequest request) {
        this.currentChannel = channel;
        this.currentRequest = request;

        setReadyToSend();
    }

    /**
     * Pass request to {@link #theRequestQueue} for processing.
     */
    public void queueAndProcess(
            int sequence,
            InternalHTTPRequest newRequest,
            TimeoutSupervisor timeoutSupervisor) {
        theRequestQueue.queueAndProcess(
                sequence,
                newRequest,
                this,
                getListener(),
                getConnectionInfo().getConnectionType(),
                theMessageParser,
                timeoutSupervisor);
    }

    /**
     * Write the given buffer to the network channel, closing the channel if
     * the write fails.
     *
     * @param buffer the buffer to be written
     * @param directBufferPool the direct buffer pool to use for new buffer allocation
     * @param partialWriteExecutor Executor to use if partial-write
     *                             notification is required.
     */
    @Override
    @MultiplexerOnly
    public void writeResponse(
            ByteBuffer buffer,
            DirectByteBufferPool directBufferPool,
            MultiplexerExecutor partialWriteExecutor) {
        getChannel()
                .nonBlockingWrite(buffer, directBufferPool, partialWriteExecutor)
                .whenComplete((result, e) -> {
                    if (e != null) {
                        close(MessageChannelClosedReason.WRITE_ERROR, e);
                    }
                });
    }

    /**
     * @see com.dortaria.diffusion.messagechannel.MessageChannelImpl#prepareToSend()
     */
    @Override
    public boolean prepareToSend() {
        final long timestamp = currentRequest.getTimestamp();

        boolean superIsReadyToSend = super.prepareToSend();

        LOG.debug("isReadyToSend({}): {}", timestamp, superIsReadyToSend);

        if (!superIsReadyToSend) {
            long waitTime = SystemTime.currentTimeMillis() - timestamp;
            if (waitTime > POLL_TIMEOUT) {
                // No poll request has arrived within the timeout, so close
                // the channel
                close(MessageChannelClosedReason.CONNECTION_LOST, null);
            }

            return false;
        }

        return true;
    }

    /**
     * Get the size of a message if it is to be sent as a polled message
     */
    private static int messageSize(
            ConnectionInfo connectionInfo, Message message) {

        // The extra 5 bytes are for the polling header
        return message.size(connectionInfo) + 5;
    }
}
