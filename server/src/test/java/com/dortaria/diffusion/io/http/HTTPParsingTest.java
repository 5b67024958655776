/*
 * Feeds HTTP request heads and chunk-size lines to the parsers in byte buffers. An incomplete head
 * yields null, and an incomplete chunk line yields -1 without moving the buffer. Complete input is
 * parsed and the buffer is left at whatever follows. Malformed or oversized input raises
 * ParseHTTPException.
 */
package com.dortaria.diffusion.io.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.http.HTTPHeaders;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * HTTP request heads and chunk-size lines, read from a connection's input whole or in pieces.
 */
class HTTPParsingTest {

    /**
     * The two protocol headers differ only in case, which checks that lookups ignore case and that
     * repeated headers are joined.
     */
    private static final String HEAD = "GET /diffusion HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
        + "Sec-WebSocket-Protocol: a\r\nsec-websocket-protocol: b\r\n\r\n";

    private static ByteBuffer bytes(String s) {
        // ISO-8859-1 maps each char to one byte, so string lengths equal byte counts in the
        // assertions.
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void headIsParsedOnceCompleteAndTheBodyLeftInTheBuffer() throws Exception {
        // The limit stops one byte short of the end of the head, so the closing blank line is
        // incomplete and parsing returns null.
        final ByteBuffer buffer = bytes(HEAD + "body").limit(HEAD.length() - 1);
        assertNull(HTTPHeaders.parseBuffer(buffer));
        // Rewound and widened to cover the whole head plus the four body bytes.
        buffer.position(0).limit(HEAD.length() + 4);

        final HTTPHeaders headers = HTTPHeaders.parseBuffer(buffer);
        assertEquals("GET /diffusion HTTP/1.1", headers.getFirstLine());
        assertEquals("localhost", headers.find("host"));
        assertEquals("a, b", headers.find("sec-websocket-protocol"));
        assertTrue(headers.hasHeaderMatching("upgrade", "websocket"::equalsIgnoreCase));
        // The size is the head's length in bytes, including the blank line that ends it.
        assertEquals(HEAD.length(), headers.size());
        // The buffer is left positioned at the body.
        assertEquals("body", StandardCharsets.ISO_8859_1.decode(buffer).toString());

        assertThrows(ParseHTTPException.class, () -> HTTPHeaders.parseBuffer(bytes("GET / HTTP/1.1\r\nno colon\r\n\r\n")));
        // 70000 zero bytes never form a complete head, and input this large is refused instead of
        // being waited on.
        assertThrows(ParseHTTPException.class, () -> HTTPHeaders.parseBuffer(ByteBuffer.wrap(new byte[70000])));
    }

    @Test
    void chunkSizeLinesAreReadOnceCompleteAndMalformedLinesRefused() throws Exception {
        final ByteBuffer buffer = bytes("1a;name=value\r\nabc");
        // Hex 1a is 26. The extension after the semicolon is skipped, and the buffer is left just
        // past CRLF, at the chunk data.
        assertEquals(26, ChunkUtils.readChunkSize(buffer));
        assertEquals('a', buffer.get());
        // Seven F digits give 0xFFFFFFF, whereas the eight-digit 10000000 below is refused.
        assertEquals(0xFFFFFFF, ChunkUtils.readChunkSize(bytes("FFFFFFF\r\n")));

        for (String partial : new String[] {"1a", "1a\r", "1a;ext"}) {
            final ByteBuffer incomplete = bytes(partial);
            assertEquals(-1, ChunkUtils.readChunkSize(incomplete), partial);
            assertEquals(0, incomplete.position(), partial);
        }
        // An empty size, a non-hex digit, CR followed by something other than LF, and an
        // eight-digit size.
        for (String bad : new String[] {"\r\n", "1g\r\n", "1a\rx", "10000000\r\n"}) {
            assertThrows(ParseHTTPException.class, () -> ChunkUtils.readChunkSize(bytes(bad)), bad);
        }
    }
}
