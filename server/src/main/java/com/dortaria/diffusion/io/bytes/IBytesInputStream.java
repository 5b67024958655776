package com.dortaria.diffusion.io.bytes;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a range of an array. The reads do not throw, and the position can be marked and restored
 * any number of times.
 */
public final class IBytesInputStream extends InputStream {

    private final byte[] theBytes;
    private final int theEnd;
    private int thePosition;
    private int theMark;

    /**
     * Constructor. The array is shared, not copied.
     *
     * @param bytes the array
     * @param offset the first byte to read
     * @param length the number of bytes to read
     */
    public IBytesInputStream(byte[] bytes, int offset, int length) {
        theBytes = bytes;
        thePosition = offset;
        theMark = offset;
        theEnd = offset + length;
    }

    @Override
    public int read() {
        return thePosition < theEnd ? theBytes[thePosition++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        final int n = Math.min(len, theEnd - thePosition);
        if (n <= 0) {
            return -1;
        }
        System.arraycopy(theBytes, thePosition, b, off, n);
        thePosition += n;
        return n;
    }

    @Override
    public long skip(long n) {
        final int k = (int) Math.max(0, Math.min(n, theEnd - thePosition));
        thePosition += k;
        return k;
    }

    @Override
    public int available() {
        return theEnd - thePosition;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readLimit) {
        theMark = thePosition;
    }

    @Override
    public void reset() {
        thePosition = theMark;
    }

    @Override
    public void close() {
        // Nothing to release.
    }

    /**
     * @return a mark for {@link #resetToMark(Object)}, independent of {@link #mark(int)}
     */
    public Object recordMark() {
        return thePosition;
    }

    /**
     * Goes back to a position recorded by {@link #recordMark()}.
     *
     * @param mark the mark
     */
    public void resetToMark(Object mark) {
        thePosition = (Integer) mark;
    }

    /**
     * Compares the next bytes without reading them.
     *
     * @param bytes the bytes to compare
     * @return true if the next bytes are {@code bytes}
     */
    public boolean nextBytesEqual(byte[] bytes) {
        return bytes.length <= available()
            && Arrays.equals(theBytes, thePosition, thePosition + bytes.length, bytes, 0, bytes.length);
    }

    /**
     * Compares the next bytes of two streams without reading them.
     *
     * @param other the other stream
     * @param length the number of bytes to compare
     * @return true if both streams have the same next {@code length} bytes
     */
    public boolean nextBytesEqual(IBytesInputStream other, int length) {
        return length <= available() && length <= other.available()
            && Arrays.equals(
                theBytes, thePosition, thePosition + length,
                other.theBytes, other.thePosition, other.thePosition + length);
    }

    /**
     * @return the bytes not yet read, sharing the array; the position does not move
     */
    public IBytes toBytes() {
        return toBytes(available());
    }

    /**
     * @param length the number of bytes
     * @return the next {@code length} bytes, sharing the array; the position does not move
     */
    public IBytes toBytes(int length) {
        return new ArrayIBytes(theBytes, thePosition, Math.min(length, available()));
    }
}
