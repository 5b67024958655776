package com.dortaria.diffusion.message;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.content.encoding.ZlibCompression;

import org.junit.jupiter.api.Test;

/**
 * The encoding flag that {@link MessageEncoding} sets in a message type byte, read back as the
 * parsers read it.
 */
class MessageEncodingTest {

    @Test
    void compressedDeltaIsReadBackAsItsTypeAndBody() throws Exception {
        final byte[] delta = "a delta a delta a delta a delta a delta".getBytes(UTF_8);
        final byte typeByte = MessageEncoding.ZLIB.encodeWithMessageTypeByte((byte) 5);
        final byte[] body = ZlibCompression.forThread().compress(9, delta, 0, delta.length).toByteArray();

        assertEquals(MessageEncoding.ZLIB, MessageEncoding.fromMessageTypeByte(typeByte));
        assertEquals(5, MessageEncoding.messageType(typeByte));
        assertArrayEquals(delta, ZlibCompression.forThread().decompress(body, 0, body.length).toByteArray());
    }

    @Test
    void plainTypesKeepTheirByte() {
        for (byte type : new byte[] {4, 5}) {
            assertEquals(type, MessageEncoding.NO_ENCODING.encodeWithMessageTypeByte(type));
            assertEquals(MessageEncoding.NO_ENCODING, MessageEncoding.fromMessageTypeByte(type));
            assertEquals(type, MessageEncoding.messageType(type));
        }
        // Encoding a byte that is already flagged replaces the flag.
        assertEquals(4, MessageEncoding.NO_ENCODING.encodeWithMessageTypeByte(
            MessageEncoding.ZLIB.encodeWithMessageTypeByte((byte) 4)));
    }
}
