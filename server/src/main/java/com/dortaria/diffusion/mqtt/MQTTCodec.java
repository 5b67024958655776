package com.dortaria.diffusion.mqtt;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The MQTT encodings of integers, strings and binary data.
 */
public final class MQTTCodec {

    private static final int MAXIMUM_VARIABLE_BYTE_INTEGER = 268_435_455;

    private MQTTCodec() {
    }

    /**
     * Reads a variable byte integer: seven bits a byte, least significant first, at most four
     * bytes.
     *
     * @param in the input
     * @return the integer
     * @throws MQTTMalformedPacketException if the integer takes more than four bytes
     * @throws BufferUnderflowException if the input ends first
     */
    public static int readVariableByteInteger(ByteBuffer in) throws MQTTMalformedPacketException {
        int result = 0;
        for (int shift = 0; shift < 28; shift += 7) {
            final byte b = in.get();
            result |= (b & 0x7F) << shift;
            if (b >= 0) {
                return result;
            }
        }
        throw new MQTTMalformedPacketException("Malformed variable byte integer");
    }

    /**
     * @param value an integer from 0 to 268,435,455
     * @return the number of bytes it is written as
     */
    public static int variableByteIntegerLength(int value) {
        return value < 0x80 ? 1 : value < 0x4000 ? 2 : value < 0x200000 ? 3 : 4;
    }

    /**
     * @param out the output
     * @param value an integer from 0 to 268,435,455
     */
    public static void writeVariableByteInteger(ByteBuffer out, int value) {
        if (value < 0 || value > MAXIMUM_VARIABLE_BYTE_INTEGER) {
            throw new IllegalArgumentException("Variable byte integer out of range: " + value);
        }
        int v = value;
        do {
            final int digit = v & 0x7F;
            v >>>= 7;
            out.put((byte) (v > 0 ? digit | 0x80 : digit));
        } while (v > 0);
    }

    /**
     * Reads binary data: a two byte length, then the bytes.
     *
     * @param in the input
     * @return the bytes
     * @throws BufferUnderflowException if the input ends first
     */
    public static byte[] readBinary(ByteBuffer in) {
        final int length = in.getShort() & 0xFFFF;
        final byte[] result = new byte[length];
        in.get(result);
        return result;
    }

    /**
     * Reads a UTF-8 string: a two byte length, then the bytes.
     *
     * @param in the input
     * @return the string
     * @throws BufferUnderflowException if the input ends first
     */
    public static String readString(ByteBuffer in) {
        return new String(readBinary(in), StandardCharsets.UTF_8);
    }

    /**
     * @param s a string
     * @return the number of bytes of its UTF-8 encoding, without the length
     */
    public static int stringLength(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Writes a UTF-8 string: a two byte length, then the bytes.
     *
     * @param out the output
     * @param length the length, as {@link #stringLength(String)} gives
     * @param s the string
     */
    public static void writeString(ByteBuffer out, int length, String s) {
        out.putShort((short) length);
        out.put(s.getBytes(StandardCharsets.UTF_8));
    }
}
