package com.dortaria.diffusion.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.io.http.ParseHTTPException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The head of an HTTP request, as read from a connection's input, whole or in pieces.
 */
class HTTPHeadersTest {

    private static final String HEAD = "GET /diffusion HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
        + "Sec-WebSocket-Protocol: a\r\nsec-websocket-protocol: b\r\n\r\n";

    @Test
    void headIsParsedAndTheBodyLeftInTheBuffer() throws Exception {
        final ByteBuffer buffer = ByteBuffer.wrap((HEAD + "body").getBytes(StandardCharsets.ISO_8859_1));

        final HTTPHeaders headers = HTTPHeaders.parseBuffer(buffer);

        assertEquals("GET /diffusion HTTP/1.1", headers.getFirstLine());
        assertEquals("localhost", headers.find("host"));
        assertEquals("a, b", headers.find("sec-websocket-protocol"));
        assertTrue(headers.hasHeaderMatching("upgrade", "websocket"::equalsIgnoreCase));
        assertEquals(HEAD.length(), headers.size());
        assertEquals("body", StandardCharsets.ISO_8859_1.decode(buffer).toString());
    }

    @Test
    void incompleteHeadIsKeptForTheNextAttempt() throws Exception {
        final byte[] bytes = HEAD.getBytes(StandardCharsets.ISO_8859_1);
        final ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.put(bytes, 0, bytes.length - 1).flip();

        assertNull(HTTPHeaders.parseBuffer(buffer));
        buffer.position(0).limit(bytes.length);
        buffer.put(bytes.length - 1, bytes[bytes.length - 1]);

        assertEquals("localhost", HTTPHeaders.parseBuffer(buffer).find("host"));
    }

    @Test
    void malformedOrOverlongHeadIsRefused() {
        assertThrows(ParseHTTPException.class, () -> HTTPHeaders.parseBuffer(
            ByteBuffer.wrap("GET / HTTP/1.1\r\nno colon\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1))));
        assertThrows(ParseHTTPException.class, () -> HTTPHeaders.parseBuffer(ByteBuffer.wrap(new byte[70000])));
    }
}
