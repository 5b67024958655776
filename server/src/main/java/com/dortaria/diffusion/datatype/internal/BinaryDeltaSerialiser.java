package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.bytes.IBytesOutputStream;

/**
 * Writes binary delta instructions. A delta is a sequence of CBOR items: a match is two unsigned
 * integers, the start and length of a run of the old value to copy; an insert is a byte string
 * of new bytes. A delta with no items makes no change.
 */
public final class BinaryDeltaSerialiser {

    /** CBOR major type of unsigned integers. */
    static final int UNSIGNED = 0;
    /** CBOR major type of byte strings. */
    static final int BYTE_STRING = 2;

    private BinaryDeltaSerialiser() {
    }

    /**
     * Writes a match instruction.
     *
     * @param out the stream
     * @param start the start of the run in the old value
     * @param length the length of the run
     */
    public static void writeMatch(IBytesOutputStream out, int start, int length) {
        writeHeader(out, UNSIGNED, start);
        writeHeader(out, UNSIGNED, length);
    }

    /**
     * Writes an insert instruction.
     *
     * @param out the stream
     * @param bytes the bytes to insert
     * @param offset the offset of the first byte
     * @param length the number of bytes
     */
    public static void writeInsert(IBytesOutputStream out, byte[] bytes, int offset, int length) {
        writeInsertLength(out, length);
        out.write(bytes, offset, length);
    }

    /**
     * Writes the header of an insert instruction. The caller writes the inserted bytes next.
     *
     * @param out the stream
     * @param length the number of bytes that will be inserted
     */
    public static void writeInsertLength(IBytesOutputStream out, int length) {
        writeHeader(out, BYTE_STRING, length);
    }

    private static void writeHeader(IBytesOutputStream o, int majorType, int value) {
        final int type = majorType << 5;
        if (value < 24) {
            o.write(type | value);
        }
        else if (value < 0x100) {
            o.write(type | 24);
            o.write(value);
        }
        else if (value < 0x10000) {
            o.write(type | 25);
            o.write(value >> 8);
            o.write(value);
        }
        else {
            o.write(type | 26);
            o.write(value >> 24);
            o.write(value >> 16);
            o.write(value >> 8);
            o.write(value);
        }
    }
}
