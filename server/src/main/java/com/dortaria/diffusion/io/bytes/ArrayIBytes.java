package com.dortaria.diffusion.io.bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * {@link IBytes} held in a range of an array.
 */
@Immutable
public class ArrayIBytes implements IBytes {

    private final byte[] theBytes;
    private final int theOffset;
    private final int theLength;

    /**
     * Constructor. The array is shared, not copied.
     *
     * @param bytes the array
     * @param offset the first byte
     * @param length the number of bytes
     */
    public ArrayIBytes(byte[] bytes, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > bytes.length) {
            throw new IndexOutOfBoundsException(offset + "+" + length + " > " + bytes.length);
        }
        theBytes = bytes;
        theOffset = offset;
        theLength = length;
    }

    /**
     * @param bytes an array, shared
     * @return the array as {@link ArrayIBytes}
     */
    public static ArrayIBytes toArrayIBytes(byte[] bytes) {
        return new WholeArrayIBytes(bytes);
    }

    /**
     * @param bytes any bytes
     * @return {@code bytes} if it is an {@link ArrayIBytes}, otherwise a copy
     */
    public static ArrayIBytes toArrayIBytes(IBytes bytes) {
        return bytes instanceof ArrayIBytes ? (ArrayIBytes) bytes : new WholeArrayIBytes(bytes.toByteArray());
    }

    /**
     * @return the backing array
     */
    public final byte[] bytes() {
        return theBytes;
    }

    /**
     * @return the position of the first byte in {@link #bytes()}
     */
    public final int offset() {
        return theOffset;
    }

    @Override
    public final int length() {
        return theLength;
    }

    @Override
    public final IBytesInputStream asInputStream() {
        return new IBytesInputStream(theBytes, theOffset, theLength);
    }

    @Override
    public final boolean contains(IBytes other, int offset) {
        if (offset < 0 || offset + other.length() > theLength) {
            return false;
        }
        final boolean array = other instanceof ArrayIBytes;
        final byte[] o = array ? ((ArrayIBytes) other).theBytes : other.toByteArrayInternal();
        final int oOffset = array ? ((ArrayIBytes) other).theOffset : 0;
        return Arrays.equals(
            theBytes, theOffset + offset, theOffset + offset + other.length(),
            o, oOffset, oOffset + other.length());
    }

    @Override
    public final void copyTo(ByteBuffer buffer) {
        buffer.put(theBytes, theOffset, theLength);
    }

    @Override
    public final void copyTo(OutputStream out) throws IOException {
        out.write(theBytes, theOffset, theLength);
    }

    @Override
    public final boolean equalBytes(IBytes other) {
        return other.length() == theLength && contains(other, 0);
    }

    @Override
    public final boolean sharesBytesWith(IBytes other) {
        return other instanceof ArrayIBytes && ((ArrayIBytes) other).theBytes == theBytes;
    }

    @Override
    public final byte[] toByteArrayInternal() {
        if (theOffset == 0 && theLength == theBytes.length) {
            return theBytes;
        }
        return toByteArray();
    }

    @Override
    public final byte[] toByteArray() {
        return Arrays.copyOfRange(theBytes, theOffset, theOffset + theLength);
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof IBytes && equalBytes((IBytes) obj);
    }

    @Override
    public final int hashCode() {
        int h = 1;
        for (int i = theOffset; i < theOffset + theLength; ++i) {
            h = 31 * h + theBytes[i];
        }
        return h;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + theLength + " bytes]";
    }
}
