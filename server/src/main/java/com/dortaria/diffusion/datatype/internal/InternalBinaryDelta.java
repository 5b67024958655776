package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * A binary delta held in its serialised form. See {@link BinaryDeltaSerialiser} for the format.
 */
@Immutable
public final class InternalBinaryDelta implements BinaryDelta {

    /**
     * The delta that makes no change: it has no instructions.
     */
    public static final InternalBinaryDelta NO_CHANGE = new InternalBinaryDelta(IBytes.EMPTY_BYTES);

    private final IBytes theBytes;

    private InternalBinaryDelta(IBytes bytes) {
        theBytes = bytes;
    }

    /**
     * @param bytes a serialised delta
     * @return the delta; {@link #NO_CHANGE} if the bytes are empty
     * @throws InvalidDataException if the bytes are not a valid delta
     */
    static InternalBinaryDelta read(IBytes bytes) {
        if (bytes.length() == 0) {
            return NO_CHANGE;
        }
        final BinaryDeltaParser parser = new InternalBinaryDelta(bytes).createParser();
        while (parser.next((start, length) -> { }, (insert, offset, length) -> { })) {
            continue;
        }
        return new InternalBinaryDelta(bytes);
    }

    /**
     * @return a parser of the instructions, from the first
     */
    public BinaryDeltaParser createParser() {
        return new BinaryDeltaParser(theBytes.toByteArrayInternal(), 0, theBytes.length());
    }

    @Override
    public boolean hasChanges() {
        return this != NO_CHANGE;
    }

    /**
     * @return true if the delta has no match instruction, so it replaces the whole value
     */
    boolean isReplacement() {
        if (!hasChanges()) {
            return false;
        }
        final boolean[] match = new boolean[1];
        final BinaryDeltaParser parser = createParser();
        while (parser.next((start, length) -> match[0] = true, (insert, offset, length) -> { })) {
            continue;
        }
        return !match[0];
    }

    /**
     * @return the serialised form
     */
    public IBytes toIBytes() {
        return theBytes;
    }

    /**
     * @return the length of the serialised form
     */
    public int length() {
        return theBytes.length();
    }

    /**
     * Applies the delta to a value.
     *
     * @param value the old value
     * @return the new value
     * @throws InvalidDataException if a match lies outside the value
     */
    public IBytes apply(IBytes value) {
        if (!hasChanges()) {
            return value;
        }
        final byte[] old = value.toByteArrayInternal();
        final IBytesOutputStream out = new IBytesOutputStreamImpl(Math.max(16, value.length()));
        final BinaryDeltaParser parser = createParser();
        while (parser.next(
            (start, length) -> {
                if (start < 0 || length < 0 || start + length > value.length()) {
                    throw new InvalidDataException(
                        "Binary delta match " + start + "+" + length + " is outside the value of length " +
                            value.length());
                }
                out.write(old, start, length);
            },
            out::write)) {
            continue;
        }
        return out.toIBytes();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj ||
            obj instanceof InternalBinaryDelta && theBytes.equalBytes(((InternalBinaryDelta) obj).theBytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(theBytes.toByteArrayInternal());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BinaryDelta[");
        final BinaryDeltaParser parser = createParser();
        while (parser.next(
            (start, length) -> sb.append("match(").append(start).append(',').append(length).append(')'),
            (insert, offset, length) -> sb.append("insert(").append(length).append(')'))) {
            continue;
        }
        return sb.append(']').toString();
    }
}
