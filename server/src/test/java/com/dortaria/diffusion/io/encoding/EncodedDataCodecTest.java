/*
 * Writes integers, longs, a string, a byte array, a string list and a string map to one stream,
 * then reads them back in the same order. For each integer and long it checks that the bytes
 * written equal the length the codec predicts. Truncated input and an over-long integer encoding
 * must both be refused.
 */
package com.dortaria.diffusion.io.encoding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The encoding of values in the server's binary messages.
 */
class EncodedDataCodecTest {

    @Test
    void valuesRoundTripInTheLengthTheyClaim() throws Exception {
        // Values on both sides of 127 and 128 and at both extremes, negative ones included.
        final int[] ints = {0, 127, 128, Integer.MAX_VALUE, -1, Integer.MIN_VALUE};
        final long[] longs = {300, Long.MAX_VALUE, Long.MIN_VALUE};
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : ints) {
            // Bytes written for this value alone, compared below with the predicted length.
            final int before = out.size();
            EncodedDataCodec.writeInt32(out, value);
            assertEquals(EncodedDataCodec.lengthOfEncodedInt32(value), out.size() - before, "int " + value);
        }
        for (long value : longs) {
            final int before = out.size();
            EncodedDataCodec.writeInt64(out, value);
            assertEquals(EncodedDataCodec.lengthOfEncodedInt64(value), out.size() - before, "long " + value);
        }
        // The accented letter and the euro sign make the text round trip more than plain ASCII.
        EncodedDataCodec.writeString(out, "caf\u00e9 \u20ac");
        EncodedDataCodec.writeByteArray(out, new byte[] {0, -1, 2});
        EncodedDataCodec.writeStrings(out, List.of("a", "", "b"));
        // Map.of has no fixed iteration order, but map equality ignores order, so the round trip
        // check does not depend on it.
        EncodedDataCodec.writeStringMap(out, Map.of("k1", "v1", "k2", ""));

        final InputStream in = new ByteArrayInputStream(out.toByteArray());
        for (int value : ints) {
            assertEquals(value, EncodedDataCodec.readInt32(in));
        }
        for (long value : longs) {
            assertEquals(value, EncodedDataCodec.readInt64(in));
        }
        assertEquals("caf\u00e9 \u20ac", EncodedDataCodec.readString(in));
        assertArrayEquals(new byte[] {0, -1, 2}, EncodedDataCodec.readByteArray(in));
        assertEquals(List.of("a", "", "b"), EncodedDataCodec.readStrings(in));
        assertEquals(Map.of("k1", "v1", "k2", ""), EncodedDataCodec.readStringMap(in));
        // -1 shows that the reads consumed every byte that was written.
        assertEquals(-1, in.read());
    }

    @Test
    void truncatedOrOverlongInputIsRefused() {
        // A length of 5 followed by only two bytes.
        final byte[] truncated = {5, 'h', 'e'};
        assertThrows(EncodedDataCodec.StreamExhaustedException.class,
            () -> EncodedDataCodec.readString(new ByteArrayInputStream(truncated)));
        assertThrows(EncodedDataCodec.StreamExhaustedException.class,
            () -> EncodedDataCodec.readInt64(new ByteArrayInputStream(new byte[] {(byte) 0x80})));
        // The stream holds six bytes, so the refusal here comes from the encoding itself and not
        // from running out of input.
        final byte[] sixBytes = {-1, -1, -1, -1, -1, 1};
        assertThrows(IOException.class, () -> EncodedDataCodec.readInt32(new ByteArrayInputStream(sixBytes)));
    }
}
