package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.InvalidDataException;

import net.jcip.annotations.NotThreadSafe;

/**
 * Reads the instructions of a binary delta one at a time. See {@link BinaryDeltaSerialiser} for
 * the format.
 */
@NotThreadSafe
public final class BinaryDeltaParser {

    /**
     * Receives a match instruction.
     */
    @FunctionalInterface
    public interface MatchHandler {
        /**
         * @param start the start of the run in the old value
         * @param length the length of the run
         */
        void onMatch(int start, int length);
    }

    /**
     * Receives an insert instruction.
     */
    @FunctionalInterface
    public interface InsertHandler {
        /**
         * @param bytes holds the bytes to insert
         * @param offset the offset of the first byte
         * @param length the number of bytes
         */
        void onInsert(byte[] bytes, int offset, int length);
    }

    private final byte[] theBytes;
    private final int theEnd;
    private int thePosition;

    BinaryDeltaParser(byte[] bytes, int offset, int length) {
        theBytes = bytes;
        thePosition = offset;
        theEnd = offset + length;
    }

    /**
     * Reads the next instruction and passes it to a handler.
     *
     * @param matchHandler receives a match
     * @param insertHandler receives an insert
     * @return false if there was no instruction left
     * @throws InvalidDataException if the delta is malformed
     */
    public boolean next(MatchHandler matchHandler, InsertHandler insertHandler) {
        if (thePosition >= theEnd) {
            return false;
        }
        final int majorType = (theBytes[thePosition] & 0xFF) >> 5;
        if (majorType == BinaryDeltaSerialiser.UNSIGNED) {
            final int start = readHeader(BinaryDeltaSerialiser.UNSIGNED);
            matchHandler.onMatch(start, readHeader(BinaryDeltaSerialiser.UNSIGNED));
        }
        else if (majorType == BinaryDeltaSerialiser.BYTE_STRING) {
            final int length = readHeader(BinaryDeltaSerialiser.BYTE_STRING);
            if (length > theEnd - thePosition) {
                throw new InvalidDataException("Binary delta insert overruns the delta");
            }
            final int offset = thePosition;
            thePosition += length;
            insertHandler.onInsert(theBytes, offset, length);
        }
        else {
            throw new InvalidDataException("Invalid binary delta instruction");
        }
        return true;
    }

    /**
     * @return a mark of the current position
     */
    public Object mark() {
        return thePosition;
    }

    /**
     * Returns to a marked position.
     *
     * @param mark a mark returned by {@link #mark()}
     */
    public void reset(Object mark) {
        thePosition = (Integer) mark;
    }

    private int readHeader(int expectedType) {
        if (thePosition >= theEnd) {
            throw new InvalidDataException("Truncated binary delta");
        }
        final int first = theBytes[thePosition++] & 0xFF;
        if (first >> 5 != expectedType) {
            throw new InvalidDataException("Invalid binary delta instruction");
        }
        final int info = first & 0x1F;
        if (info < 24) {
            return info;
        }
        final int size = info == 24 ? 1 : info == 25 ? 2 : info == 26 ? 4 : -1;
        if (size < 0 || theEnd - thePosition < size) {
            throw new InvalidDataException("Invalid binary delta length");
        }
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = value << 8 | theBytes[thePosition++] & 0xFF;
        }
        if (value > Integer.MAX_VALUE) {
            throw new InvalidDataException("Binary delta length out of range");
        }
        return (int) value;
    }
}
