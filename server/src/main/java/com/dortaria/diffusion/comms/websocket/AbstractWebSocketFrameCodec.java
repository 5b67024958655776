package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;

import java.nio.ByteBuffer;

/**
 * A {@link AbstractWebSocketFrameDecoder} that also writes messages as unmasked binary frames,
 * as a server does.
 *
 * @param <R> the result of handling input
 * @param <M> the type of message written
 * @param <E> the exception the delegate throws
 */
public abstract class AbstractWebSocketFrameCodec<R, M, E extends Exception>
    extends AbstractWebSocketFrameDecoder<R, E> {

    /**
     * Constructor.
     *
     * @param delegate handles the payload of each data frame
     * @param maximumMessageSize the largest payload accepted, in bytes
     * @param client true if frames come from a server, so are not masked
     */
    protected AbstractWebSocketFrameCodec(Delegate<R, E> delegate, int maximumMessageSize, boolean client) {
        super(delegate, maximumMessageSize, client);
    }

    /**
     * @param messageSize the size of a message
     * @return the size of the frame that carries it
     */
    public final int wsFrameLength(int messageSize) {
        return headerLength(messageSize) + messageSize;
    }

    /**
     * Writes a message as a binary frame.
     *
     * @param connectionInfo the connection, which may decide the encoding of the message
     * @param message the message
     * @param messageSize the size of the message
     * @param buffer the buffer to write to
     */
    public final void writeFrame(ConnectionInfo connectionInfo, M message, int messageSize, ByteBuffer buffer) {
        buffer.put((byte) 0x82);
        if (messageSize < 126) {
            buffer.put((byte) messageSize);
        }
        else if (messageSize < 0x10000) {
            buffer.put((byte) 126).putShort((short) messageSize);
        }
        else {
            buffer.put((byte) 127).putLong(messageSize);
        }
        writeMessage(buffer, message, connectionInfo);
    }

    private static int headerLength(int messageSize) {
        return messageSize < 126 ? 2 : messageSize < 0x10000 ? 4 : 10;
    }

    /**
     * Writes a message.
     *
     * @param buffer the buffer
     * @param message the message
     * @param connectionInfo the connection
     */
    protected abstract void writeMessage(ByteBuffer buffer, M message, ConnectionInfo connectionInfo);
}
