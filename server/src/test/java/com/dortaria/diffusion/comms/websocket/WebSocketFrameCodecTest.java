/*
 * Feeds client-style masked frames to a server WebSocketFrameCodec and checks what readFrame
 * returns. readFrame takes one frame from the buffer per call. It gives a data frame's payload
 * unmasked, a sentinel for a discarded control frame, null while a frame is incomplete, or for a
 * close frame whatever the callback builds from the status code.
 */
package com.dortaria.diffusion.comms.websocket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * WebSocket frames from clients, masked, as the server reads them: whole, in pieces, control
 * frames and oversized frames.
 */
class WebSocketFrameCodecTest {

    /**
     * Masking key used for every test frame.
     */
    private static final byte[] MASK = {0x37, (byte) 0xfa, 0x21, 0x3d};

    /**
     * Constructed with 1024, one below the length of the oversized frame refused in the last test.
     */
    private final WebSocketFrameCodec server = new WebSocketFrameCodec(null, 1024, false);

    /** A frame as a client sends it: final, masked, with a one-byte length. */
    private static byte[] maskedFrame(int opcode, byte[] payload) {
        // Two header bytes plus the four-byte mask come before the payload.
        final ByteBuffer frame = ByteBuffer.allocate(6 + payload.length);
        // 0x80 sets the final-frame bit on the opcode and the mask bit on the length, which fits
        // in seven bits only up to 125.
        frame.put((byte) (0x80 | opcode)).put((byte) (0x80 | payload.length)).put(MASK);
        for (int i = 0; i < payload.length; ++i) {
            // Each payload byte is XORed with mask byte i & 3, so the key repeats every four
            // bytes.
            frame.put((byte) (payload[i] ^ MASK[i & 3]));
        }
        return frame.array();
    }

    private static byte[] remaining(ByteBuffer buffer) {
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    void maskedClientFramesAreUnmaskedInTurn() throws Exception {
        final byte[] hello = "Hello".getBytes(StandardCharsets.UTF_8);
        final ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.put(maskedFrame(0x2, hello)).put(maskedFrame(0x9, new byte[] {1})).put(maskedFrame(0x2, new byte[] {9, 8}));
        buffer.flip();

        // The ping between the two data frames is consumed and reported as DISCARDED, not handed
        // to the caller.
        assertArrayEquals(hello, remaining(server.readFrame(buffer, status -> null)));
        assertSame(WebSocketFrameCodec.DISCARDED, server.readFrame(buffer, status -> null));
        assertArrayEquals(new byte[] {9, 8}, remaining(server.readFrame(buffer, status -> null)));
        assertEquals(0, buffer.remaining());
    }

    @Test
    void frameArrivingInPiecesIsReadWhenComplete() throws Exception {
        final byte[] frame = maskedFrame(0x2, "abcdef".getBytes(StandardCharsets.UTF_8));
        final ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.put(frame, 0, 4).flip();

        // Four bytes hold the header and half the mask; the codec returns null and leaves the
        // buffer positioned after them, ready for the rest to be appended and flipped again.
        assertNull(server.readFrame(buffer, status -> null));
        assertEquals(4, buffer.position());
        buffer.put(frame, 4, frame.length - 4).flip();

        assertArrayEquals("abcdef".getBytes(StandardCharsets.UTF_8), remaining(server.readFrame(buffer, status -> null)));
    }

    @Test
    void closeFrameGivesItsStatusAndOversizedFrameIsRefused() throws Exception {
        final ByteBuffer close = ByteBuffer.wrap(maskedFrame(0x8, new byte[] {0x03, (byte) 0xe9, 'x'}));
        // The callback allocates a buffer as large as the status, so the capacity shows the status
        // passed: bytes 0x03 0xe9 read big-endian give 1001, and the trailing x is the reason
        // text.
        assertEquals(1001, server.readFrame(close, status -> ByteBuffer.allocate(status)).capacity());
        final ByteBuffer empty = ByteBuffer.wrap(maskedFrame(0x8, new byte[0]));
        // A close frame with no payload reports 1005, the standard code for no status received.
        assertEquals(1005, server.readFrame(empty, status -> ByteBuffer.allocate(status)).capacity());

        // Length byte 0xfe is the mask bit plus 126, so a 16-bit length follows: 0x0401, or 1025;
        // the frame is refused from its header, before any payload is present.
        final ByteBuffer big =
            ByteBuffer.allocate(16).put(new byte[] {(byte) 0x82, (byte) 0xfe, 0x04, 0x01}).put(MASK).flip();
        assertThrows(MaxMessageSizeException.class, () -> server.readFrame(big, status -> null));
    }
}
