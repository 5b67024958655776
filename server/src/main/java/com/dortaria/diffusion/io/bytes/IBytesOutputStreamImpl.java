package com.dortaria.diffusion.io.bytes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * {@link IBytesOutputStream} over an array that grows as needed.
 */
public final class IBytesOutputStreamImpl extends IBytesOutputStream {

    private static final int DEFAULT_SIZE = 256;

    /**
     * Streams kept larger than this are not reused by {@link #forThread()}.
     */
    private static final int MAX_RETAINED_SIZE = 1 << 20;

    private static final ThreadLocal<IBytesOutputStreamImpl> FOR_THREAD =
        ThreadLocal.withInitial(IBytesOutputStreamImpl::new);

    private byte[] theBuffer;
    private int theLength;

    /**
     * Constructor.
     */
    public IBytesOutputStreamImpl() {
        this(DEFAULT_SIZE);
    }

    /**
     * Constructor.
     *
     * @param initialSize the initial capacity
     */
    public IBytesOutputStreamImpl(int initialSize) {
        theBuffer = new byte[Math.max(initialSize, 16)];
    }

    /**
     * Returns the calling thread's stream, emptied. It stays valid until the thread calls this
     * again, so callers must take their result out of it before that.
     *
     * @return the stream
     */
    public static IBytesOutputStreamImpl forThread() {
        IBytesOutputStreamImpl result = FOR_THREAD.get();
        if (result.theBuffer.length > MAX_RETAINED_SIZE) {
            result = new IBytesOutputStreamImpl();
            FOR_THREAD.set(result);
        }
        result.reset();
        return result;
    }

    /**
     * Discards the bytes written.
     */
    public void reset() {
        theLength = 0;
    }

    private void ensure(int extra) {
        final int needed = theLength + extra;
        if (needed > theBuffer.length) {
            theBuffer = Arrays.copyOf(theBuffer, Math.max(needed, theBuffer.length * 2));
        }
    }

    @Override
    public void write(int b) {
        ensure(1);
        theBuffer[theLength++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, theBuffer, theLength, len);
        theLength += len;
    }

    @Override
    public int length() {
        return theLength;
    }

    @Override
    public byte[] toByteArray() {
        return Arrays.copyOf(theBuffer, theLength);
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
        buffer.put(theBuffer, 0, theLength);
    }

    @Override
    public void copyTo(IBytesOutputStream out) {
        out.write(theBuffer, 0, theLength);
    }

    @Override
    public String fromUTF8() {
        return new String(theBuffer, 0, theLength, StandardCharsets.UTF_8);
    }
}
