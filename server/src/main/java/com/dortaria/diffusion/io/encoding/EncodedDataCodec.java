package com.dortaria.diffusion.io.encoding;

import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * The encoding of values in the server's binary messages.
 * <p>
 * Integers are written as variable-length quantities: seven bits a byte, least significant group
 * first, the top bit set on every byte but the last; a negative int32 takes five bytes. A string
 * or byte array is its length as int32 followed by its bytes (UTF-8 for strings). A collection is
 * its size as int32 followed by its elements; a map is its size followed by key-value pairs. A
 * boolean is one byte, 0 or 1.
 */
public final class EncodedDataCodec {

    /**
     * The most elements or bytes that a read allocates room for before they arrive, so that a
     * corrupt length cannot take all memory.
     */
    private static final int MAX_INITIAL_CAPACITY = 1024;

    private EncodedDataCodec() {
    }

    /**
     * Thrown when a stream ends before a value is complete.
     */
    public static final class StreamExhaustedException extends EOFException {
        private static final long serialVersionUID = 1L;

        /**
         * Constructor.
         */
        public StreamExhaustedException() {
            super("Stream ended before the value was complete");
        }
    }

    /**
     * @param in the stream
     * @return the next byte
     * @throws IOException if the stream fails or has ended
     */
    public static byte readByte(InputStream in) throws IOException {
        final int b = in.read();
        if (b < 0) {
            throw new StreamExhaustedException();
        }
        return (byte) b;
    }

    /**
     * @param out the stream
     * @param value the byte
     * @throws IOException if the stream fails
     */
    public static void writeByte(OutputStream out, byte value) throws IOException {
        out.write(value);
    }

    /**
     * @param in the stream
     * @return the boolean
     * @throws IOException if the stream fails or has ended
     */
    public static boolean readBoolean(InputStream in) throws IOException {
        return readByte(in) != 0;
    }

    /**
     * @param out the stream
     * @param value the boolean
     * @throws IOException if the stream fails
     */
    public static void writeBoolean(OutputStream out, boolean value) throws IOException {
        out.write(value ? 1 : 0);
    }

    /**
     * @param in the stream
     * @return the int32
     * @throws IOException if the stream fails, has ended or holds more than five bytes
     */
    public static int readInt32(InputStream in) throws IOException {
        return (int) readVarint(in, 5);
    }

    /**
     * Reads an int32 from a buffer, moving its position past it.
     *
     * @param buffer the buffer
     * @return the int32
     * @throws java.nio.BufferUnderflowException if the buffer ends first
     */
    public static int readInt32(ByteBuffer buffer) {
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            final byte b = buffer.get();
            result |= (b & 0x7F) << shift;
            if (b >= 0) {
                return result;
            }
        }
        throw new IllegalArgumentException("Malformed int32");
    }

    /**
     * @param out the stream
     * @param value the int32
     * @throws IOException if the stream fails
     */
    public static void writeInt32(OutputStream out, int value) throws IOException {
        writeVarint(out, value & 0xFFFFFFFFL);
    }

    /**
     * @param value an int32
     * @return the number of bytes it is written as
     */
    public static int lengthOfEncodedInt32(int value) {
        return lengthOfVarint(value & 0xFFFFFFFFL);
    }

    /**
     * @param in the stream
     * @return the int64
     * @throws IOException if the stream fails, has ended or holds more than ten bytes
     */
    public static long readInt64(InputStream in) throws IOException {
        return readVarint(in, 10);
    }

    /**
     * @param out the stream
     * @param value the int64
     * @throws IOException if the stream fails
     */
    public static void writeInt64(OutputStream out, long value) throws IOException {
        writeVarint(out, value);
    }

    /**
     * @param value an int64
     * @return the number of bytes it is written as
     */
    public static int lengthOfEncodedInt64(long value) {
        return lengthOfVarint(value);
    }

    private static long readVarint(InputStream in, int maxBytes) throws IOException {
        long result = 0;
        for (int i = 0; i < maxBytes; ++i) {
            final byte b = readByte(in);
            result |= (long) (b & 0x7F) << (7 * i);
            if (b >= 0) {
                return result;
            }
        }
        throw new IOException("Malformed variable-length integer");
    }

    private static void writeVarint(OutputStream out, long value) throws IOException {
        long v = value;
        while ((v & ~0x7FL) != 0) {
            out.write((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write((int) v);
    }

    private static int lengthOfVarint(long value) {
        final int bits = 64 - Long.numberOfLeadingZeros(value);
        return bits == 0 ? 1 : (bits + 6) / 7;
    }

    /**
     * @param in the stream
     * @return the byte array
     * @throws IOException if the stream fails or has ended
     */
    public static byte[] readByteArray(InputStream in) throws IOException {
        final int length = readLength(in);
        byte[] result = new byte[Math.min(length, MAX_INITIAL_CAPACITY)];
        int n = 0;
        while (n < length) {
            if (n == result.length) {
                result = Arrays.copyOf(result, (int) Math.min(length, 2L * n));
            }
            final int r = in.read(result, n, result.length - n);
            if (r < 0) {
                throw new StreamExhaustedException();
            }
            n += r;
        }
        return result;
    }

    /**
     * @param out the stream
     * @param value the byte array
     * @throws IOException if the stream fails
     */
    public static void writeByteArray(OutputStream out, byte[] value) throws IOException {
        writeInt32(out, value.length);
        out.write(value);
    }

    /**
     * @param in the stream
     * @return the string
     * @throws IOException if the stream fails or has ended
     */
    public static String readString(InputStream in) throws IOException {
        return new String(readByteArray(in), StandardCharsets.UTF_8);
    }

    /**
     * @param out the stream
     * @param value the string
     * @throws IOException if the stream fails
     */
    public static void writeString(OutputStream out, String value) throws IOException {
        writeByteArray(out, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param in the stream
     * @return the strings
     * @throws IOException if the stream fails or has ended
     */
    public static List<String> readStrings(InputStream in) throws IOException {
        return readList(in, EncodedDataCodec::readString);
    }

    /**
     * @param out the stream
     * @param values the strings
     * @throws IOException if the stream fails
     */
    public static void writeStrings(OutputStream out, Collection<String> values) throws IOException {
        writeCollection(out, EncodedDataCodec::writeString, values);
    }

    /**
     * @param in the stream
     * @return the map
     * @throws IOException if the stream fails or has ended
     */
    public static Map<String, String> readStringMap(InputStream in) throws IOException {
        final int size = readLength(in);
        final Map<String, String> result = new HashMap<>(Math.max(16, Math.min(size, MAX_INITIAL_CAPACITY) * 2));
        for (int i = 0; i < size; ++i) {
            result.put(readString(in), readString(in));
        }
        return result;
    }

    /**
     * @param out the stream
     * @param map the map
     * @throws IOException if the stream fails
     */
    public static void writeStringMap(OutputStream out, Map<String, String> map) throws IOException {
        writeMap(out, EncodedDataCodec::writeString, EncodedDataCodec::writeString, map);
    }

    /**
     * @param out the stream
     * @param keyWriter writes a key
     * @param valueWriter writes a value
     * @param map the map
     * @param <K> the key type
     * @param <V> the value type
     * @throws IOException if the stream fails
     */
    public static <K, V> void writeMap(
        OutputStream out,
        WriteSerialiser<? super K> keyWriter,
        WriteSerialiser<? super V> valueWriter,
        Map<K, V> map) throws IOException {

        writeInt32(out, map.size());
        for (Map.Entry<K, V> e : map.entrySet()) {
            keyWriter.write(out, e.getKey());
            valueWriter.write(out, e.getValue());
        }
    }

    /**
     * @param out the stream
     * @param writer writes an element
     * @param values the elements
     * @param <T> the element type
     * @throws IOException if the stream fails
     */
    public static <T> void writeCollection(
        OutputStream out,
        WriteSerialiser<? super T> writer,
        Collection<? extends T> values) throws IOException {

        writeInt32(out, values.size());
        for (T value : values) {
            writer.write(out, value);
        }
    }

    /**
     * @param in the stream
     * @param reader reads an element
     * @param <T> the element type
     * @return the elements
     * @throws IOException if the stream fails or has ended
     */
    public static <T> List<T> readList(InputStream in, ReadSerialiser<? extends T> reader) throws IOException {
        return readCollection(in, ArrayList::new, reader);
    }

    /**
     * @param in the stream
     * @param factory makes an empty collection, given the size
     * @param reader reads an element
     * @param <T> the element type
     * @param <C> the collection type
     * @return the collection
     * @throws IOException if the stream fails or has ended
     */
    public static <T, C extends Collection<T>> C readCollection(
        InputStream in,
        IntFunction<C> factory,
        ReadSerialiser<? extends T> reader) throws IOException {

        final int size = readLength(in);
        final C result = factory.apply(Math.min(size, MAX_INITIAL_CAPACITY));
        for (int i = 0; i < size; ++i) {
            result.add(reader.read(in));
        }
        return result;
    }

    private static int readLength(InputStream in) throws IOException {
        final int length = readInt32(in);
        if (length < 0) {
            throw new IOException("Negative length " + length);
        }
        return length;
    }
}
