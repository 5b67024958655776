/*
 * Builds WebSocket frame payloads by hand and feeds them to a WebSocketMessageDeserialiser over a
 * MessageFromClientParser. A zlib-flagged topic delta must come back decompressed with its type
 * and topic id. Empty, truncated, corrupt and type-99 frames must throw ParseMessageException.
 * Unencoded type bytes must read back unchanged.
 */
package com.dortaria.diffusion.messagechannel.ws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Client messages read from WebSocket frames by {@link WebSocketMessageDeserialiser}.
 */
class WebSocketMessageDeserialiserTest {

    private final WebSocketMessageDeserialiser deserialiser =
        new WebSocketMessageDeserialiser(new MessageFromClientParser());

    @Test
    void compressedTopicDeltaIsDecompressed() throws Exception {
        final byte[] delta = "delta delta delta delta delta delta".getBytes(UTF_8);
        final byte[] compressed = ZlibCompression.forThread().compress(6, delta, 0, delta.length).toByteArray();
        // Five header bytes: one type byte carrying the zlib flag, then the four-byte topic id 42,
        // followed by the compressed body.
        final ByteBuffer frame = ByteBuffer.allocate(5 + compressed.length)
            .put(MessageEncoding.ZLIB.encodeWithMessageTypeByte((byte) 5))
            .putInt(42)
            .put(compressed)
            .flip();

        final ClientTopicMessage message = (ClientTopicMessage) deserialiser.deserialise(frame);

        assertEquals(5, message.getMessageType());
        assertEquals(42, message.getTopicId());
        assertArrayEquals(delta, message.getBody().toByteArray());
    }

    @Test
    void emptyShortOrCorruptFramesAreRejected() {
        assertThrows(ParseMessageException.class, () -> deserialiser.deserialise(ByteBuffer.allocate(0)));
        // Only two bytes follow type 4, short of the four that the topic id takes in the frame
        // above.
        assertThrows(ParseMessageException.class, () -> deserialiser.deserialise(ByteBuffer.wrap(new byte[] {4, 0, 0})));
        // A zlib-flagged header for topic 1, followed by a body that cannot be decompressed.
        assertThrows(ParseMessageException.class, () -> deserialiser.deserialise(ByteBuffer.wrap(
            new byte[] {MessageEncoding.ZLIB.encodeWithMessageTypeByte((byte) 4), 0, 0, 0, 1, 9, 9, 9})));
        assertThrows(ParseMessageException.class, () -> deserialiser.deserialise(ByteBuffer.wrap(new byte[] {99})));
    }

    @Test
    void uncompressedTypesKeepTheirByte() throws ParseMessageException {
        // Each listed type, having no encoding flag, maps to NO_ENCODING, and its message type
        // equals the byte itself.
        for (byte type : new byte[] {4, 5, AbortNotificationMessage.TYPE, CloseRequestMessage.TYPE, 36, 37, 38}) {
            assertEquals(MessageEncoding.NO_ENCODING, MessageEncoding.fromMessageTypeByte(type), "type " + type);
            assertEquals(type, MessageEncoding.messageType(type), "type " + type);
        }
        // A lone close-request byte yields the shared INSTANCE rather than a new message.
        assertSame(CloseRequestMessage.INSTANCE, deserialiser.deserialise(ByteBuffer.wrap(new byte[] {CloseRequestMessage.TYPE})));
    }
}
