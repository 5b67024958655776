package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The constants of the WebSocket opening handshake (RFC 6455).
 */
public final class WebSocketConstants {

    /** The status line of the response that switches to WebSocket. */
    public static final byte[] WEB_SOCKET_HTTP_RESPONSE_V10_CRLF_BYTES =
        ascii("HTTP/1.1 101 Switching Protocols\r\n");

    /** The Upgrade header line. */
    public static final byte[] UPGRADE_CRLF_BYTES = ascii("Upgrade: websocket\r\n");

    /** The Connection header line. */
    public static final byte[] CONNECTION_CRLF_BYTES = ascii("Connection: Upgrade\r\n");

    /** The start of the accept header line; the accept value and CRLF follow. */
    public static final byte[] WEBSOCKET_ACCEPT_BYTES = ascii("Sec-WebSocket-Accept: ");

    /** The GUID appended to the client's key to make the accept value. */
    public static final byte[] WEBSOCKET_GUID_BYTES = ascii("258EAFA5-E914-47DA-95CA-C5AB0DC85B11");

    /** A SHA-1 digest for each thread. */
    public static final FastThreadLocal<MessageDigest> HTTP_SHA1 = FastThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    });

    private WebSocketConstants() {
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
