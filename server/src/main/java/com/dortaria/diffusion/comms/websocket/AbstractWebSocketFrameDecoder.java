package com.dortaria.diffusion.comms.websocket;

import java.nio.ByteBuffer;
import java.util.function.IntFunction;

/**
 * Decodes WebSocket frames (RFC 6455) and gives the payload of each data frame to a delegate.
 * Frames from clients are masked; frames from servers are not.
 *
 * @param <R> the result of handling input
 * @param <E> the exception the delegate throws
 */
public abstract class AbstractWebSocketFrameDecoder<R, E extends Exception> {

    private static final int OPCODE_CONTINUATION = 0x0;
    private static final int OPCODE_TEXT = 0x1;
    private static final int OPCODE_BINARY = 0x2;
    private static final int OPCODE_CLOSE = 0x8;

    private final Delegate<R, E> theDelegate;
    private final int theMaximumMessageSize;
    private final boolean thisIsClient;

    /**
     * Constructor.
     *
     * @param delegate handles the payload of each data frame
     * @param maximumMessageSize the largest payload accepted, in bytes
     * @param client true if frames come from a server, so are not masked
     */
    protected AbstractWebSocketFrameDecoder(Delegate<R, E> delegate, int maximumMessageSize, boolean client) {
        theDelegate = delegate;
        theMaximumMessageSize = maximumMessageSize;
        thisIsClient = client;
    }

    /**
     * Decodes one frame.
     *
     * @param buffer the input; the position moves past the frame. If the frame is not complete,
     *        the buffer is compacted from the start of the frame, ready for more input
     * @param closeFrameHandler called with the status code of a close frame, or 1005 if it has
     *        none
     * @return what the delegate or handler returned, {@link #discarded()} for a control frame, or
     *         {@link #insufficientData()} for an incomplete frame. After
     *         {@link #insufficientData()} the buffer is compacted, ready for more input
     * @throws E if the delegate fails
     * @throws MaxMessageSizeException if the payload is too large
     */
    public final R readFrame(ByteBuffer buffer, IntFunction<R> closeFrameHandler)
        throws E, MaxMessageSizeException {

        final int start = buffer.position();
        if (buffer.remaining() < 2) {
            return incomplete(buffer, start);
        }
        final int b0 = buffer.get() & 0xFF;
        final int b1 = buffer.get() & 0xFF;
        final boolean masked = (b1 & 0x80) != 0;
        long length = b1 & 0x7F;
        final int extra = (length == 126 ? 2 : length == 127 ? 8 : 0) + (masked ? 4 : 0);
        if (buffer.remaining() < extra) {
            return incomplete(buffer, start);
        }
        if (length == 126) {
            length = buffer.getShort() & 0xFFFF;
        }
        else if (length == 127) {
            length = buffer.getLong();
        }
        if (length > theMaximumMessageSize || length < 0) {
            throw MaxMessageSizeException.logWithoutStackTrace(
                "WebSocket frame of " + length + " bytes exceeds maximum message size " + theMaximumMessageSize);
        }
        final byte[] mask = new byte[4];
        if (masked) {
            buffer.get(mask);
        }
        if (buffer.remaining() < length) {
            return incomplete(buffer, start);
        }
        final int payloadStart = buffer.position();
        final int payloadEnd = payloadStart + (int) length;
        if (masked && !thisIsClient) {
            for (int i = payloadStart; i < payloadEnd; ++i) {
                buffer.put(i, (byte) (buffer.get(i) ^ mask[(i - payloadStart) & 3]));
            }
        }
        final int overhead = payloadStart - start;
        final int opcode = b0 & 0x0F;
        switch (opcode) {
        case OPCODE_CONTINUATION:
        case OPCODE_TEXT:
        case OPCODE_BINARY:
            final ByteBuffer payload = buffer.duplicate();
            payload.limit(payloadEnd);
            buffer.position(payloadEnd);
            final R result = callDelegate(payload.slice(), overhead);
            if (result == insufficientData()) {
                // The delegate keeps what it has not used; the frames after this one are kept
                // for the next read.
                buffer.compact();
            }
            return result;
        case OPCODE_CLOSE:
            final int status = length >= 2 ? buffer.getShort(payloadStart) & 0xFFFF : 1005;
            buffer.position(payloadEnd);
            return closeFrameHandler.apply(status);
        default:
            buffer.position(payloadEnd);
            return discarded();
        }
    }

    private R incomplete(ByteBuffer buffer, int start) {
        buffer.position(start);
        buffer.compact();
        return insufficientData();
    }

    /**
     * Gives the payload of a data frame to the delegate.
     *
     * @param payload the payload
     * @param overhead the size of the frame header
     * @return what the delegate returns
     * @throws E if the delegate fails
     */
    protected R callDelegate(ByteBuffer payload, int overhead) throws E {
        return theDelegate.handle(payload, overhead);
    }

    /**
     * @return the result for a control frame that is ignored
     */
    protected abstract R discarded();

    /**
     * @return the result for an incomplete frame
     */
    protected abstract R insufficientData();

    /**
     * Handles the payload of data frames.
     *
     * @param <R> the result
     * @param <E> the exception thrown
     */
    @FunctionalInterface
    public interface Delegate<R, E extends Exception> {

        /**
         * @param payload the payload
         * @param overhead the size of the frame header
         * @return the result
         * @throws E on failure
         */
        R handle(ByteBuffer payload, int overhead) throws E;
    }
}
