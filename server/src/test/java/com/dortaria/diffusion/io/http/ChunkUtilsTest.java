package com.dortaria.diffusion.io.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Chunk-size lines of HTTP chunked transfer encoding.
 */
class ChunkUtilsTest {

    private static ByteBuffer bytes(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void sizeLinesAreReadWithExtensionsAndThePositionMovesPastThem() throws Exception {
        final ByteBuffer buffer = bytes("1a;name=value\r\nabcdefghijklmnopqrstuvwxyz\r\n0\r\n");

        assertEquals(26, ChunkUtils.readChunkSize(buffer));
        assertEquals('a', buffer.get(buffer.position()));
        buffer.position(buffer.position() + 28);
        assertEquals(0, ChunkUtils.readChunkSize(buffer));
        assertEquals(0, buffer.remaining());
        assertEquals(0xFFFFFFF, ChunkUtils.readChunkSize(bytes("FFFFFFF\r\n")));
    }

    @Test
    void incompleteLineLeavesThePositionAndMalformedLineIsRefused() {
        for (String partial : new String[] {"1a", "1a\r", "1a;ext"}) {
            final ByteBuffer buffer = bytes(partial);
            assertEquals(-1, assertDoesNotThrow(buffer), partial);
            assertEquals(0, buffer.position(), partial);
        }
        for (String bad : new String[] {"\r\n", "1g\r\n", "1a\rx", "10000000\r\n"}) {
            assertThrows(ParseHTTPException.class, () -> ChunkUtils.readChunkSize(bytes(bad)), bad);
        }
    }

    private static int assertDoesNotThrow(ByteBuffer buffer) {
        return org.junit.jupiter.api.Assertions.assertDoesNotThrow(() -> ChunkUtils.readChunkSize(buffer));
    }
}
