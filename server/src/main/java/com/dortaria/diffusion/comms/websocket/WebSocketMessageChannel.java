/*
 * Turns the bytes a WebSocket session sends into messages, and its queued messages into outgoing
 * frames, both through one shared WebSocketFrameCodec. handleInput reads frames until the input
 * runs out, a frame is incomplete or a close frame arrives. It hands each parsed message to the
 * listener. doSendMessages always writes the first message, then adds queued messages while their
 * whole frames fit in the same buffer, and hands the flipped buffer to writeBuffer.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.messagechannel.ReadChannelHandlerMessageChannel;
import com.dortaria.diffusion.multiplexer.MultiplexerState;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The message channel of a session connected over WebSocket.
 */
public final class WebSocketMessageChannel extends ReadChannelHandlerMessageChannel {

    /**
     * Sentinel returned by the close handler given to readFrame. It is compared by identity, so it
     * stays distinct from WebSocketFrameCodec.DISCARDED even though both are empty.
     */
    private static final ByteBuffer CLOSE_FRAME = ByteBuffer.allocate(0).asReadOnlyBuffer();

    private final WebSocketFrameCodec theCodec;

    /**
     * Constructor.
     *
     * @param channel the connection
     * @param connectionInfo the connection details of the session
     * @param codec reads and writes frames
     * @param outputBufferSize the size of the output buffer
     * @param multiplexerClient the multiplexer client of the session
     * @param listener receives the messages
     */
    public WebSocketMessageChannel(
        NetworkChannel channel,
        ConnectionInfo connectionInfo,
        WebSocketFrameCodec codec,
        int outputBufferSize,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener listener) {
        super(channel, connectionInfo, outputBufferSize, multiplexerClient, listener);
        theCodec = codec;
    }

    /**
     * Each frame is consumed before the next is read. Messages already passed to the listener stay
     * delivered even if a later frame is incomplete, a close or unparseable.
     */
    @Override
    public ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException {
        final MessageChannelListener listener = getListener();
        final int start = buffer.position();
        int messageCount = 0;
        int billedMessageCount = 0;
        try {
            while (buffer.hasRemaining()) {
                final int frameStart = buffer.position();
                final ByteBuffer payload = theCodec.readFrame(buffer, status -> CLOSE_FRAME);
                // Null is the codec's insufficientData result. readFrame has already compacted the
                // buffer from this frame's start, so only the whole frames before it, frameStart -
                // start bytes, are logged.
                if (payload == null) {
                    logReceived(listener, messageCount, billedMessageCount, frameStart - start, buffer);
                    return ReadControlSource.READ_CONTROL.partial();
                }
                if (payload == CLOSE_FRAME) {
                    close(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null);
                    return ReadControlSource.READ_CONTROL.close();
                }
                // Control frames other than close come back as DISCARDED and yield no message.
                if (payload != WebSocketFrameCodec.DISCARDED) {
                    final Message message = theCodec.deserialise(payload);
                    messageCount++;
                    billedMessageCount += message.billedCost();
                    listener.messageReceived(message);
                }
            }
        }
        catch (ParseMessageException e) {
            // MaxMessageSizeException is itself an IOException and passes straight out; only parse
            // failures are wrapped here.
            throw new IOException("Invalid message from " + getChannel().getRemoteAddress(), e);
        }
        logReceived(listener, messageCount, billedMessageCount, buffer.position() - start, buffer);
        return ReadControlSource.READ_CONTROL.complete();
    }

    @Override
    protected void doSendMessages(
        MultiplexerState state,
        Message firstMessage,
        MessageChannelFeeder feeder,
        long now,
        MultiplexerExecutor partialWriteExecutor) {

        // The payload is one type byte plus the body. A 200-byte body gives size 201, which takes
        // a 4-byte header, so the frame is 205 bytes. The buffer is at least that large, so the
        // first message is written even when it exceeds the output buffer size.
        final int firstSize = theCodec.messageSize(firstMessage, getConnectionInfo());
        final ByteBuffer buffer = getChannel().bufferForWriting(
            state.getByteBufferPool(),
            Math.max(getOutputBufferSize(), theCodec.wsFrameLength(firstSize)));
        theCodec.writeFrame(getConnectionInfo(), firstMessage, firstSize, buffer);
        MessageLogger.appendMessage(firstMessage);
        int messageCount = 1;
        int billedMessageCount = firstMessage.billedCost();
        MessageChannelListener.SendResult result;
        while (true) {
            // Peeking before removing leaves a message that does not fit in the queue for a later
            // send.
            final Message message = feeder.peekMessage();
            if (message == null) {
                result = MessageChannelListener.SendResult.QUEUE_DRAINED;
                break;
            }
            final int size = theCodec.messageSize(message, getConnectionInfo());
            if (theCodec.wsFrameLength(size) > buffer.remaining()) {
                result = MessageChannelListener.SendResult.MESSAGES_PENDING;
                break;
            }
            // The message leaves the feeder only once its frame is known to fit.
            removePolled(feeder, message);
            theCodec.writeFrame(getConnectionInfo(), message, size, buffer);
            MessageLogger.appendMessage(message);
            messageCount++;
            billedMessageCount += message.billedCost();
        }
        // Flipping sets the limit to the bytes written and the position to zero, so writeBuffer
        // sends exactly these frames.
        buffer.flip();
        MessageLogger.logMessages(feeder, messageCount);
        writeBuffer(state, buffer, feeder, result, messageCount, billedMessageCount, now, partialWriteExecutor);
    }
}
