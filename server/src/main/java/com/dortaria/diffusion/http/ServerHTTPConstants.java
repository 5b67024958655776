package com.dortaria.diffusion.http;

import com.dortaria.diffusion.comms.websocket.WebSocketConstants;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Server specific HTTP related constants.
 *
 */
public final class ServerHTTPConstants {
    // HTTP version numbers
    /**
     * HTTP version 1.0.
     */
    public static final String HTTP_1_0_VERSION = "HTTP/1.0";
    /**
     * Default HTTP versions = 1.1.
     */
    public static final String HTTP_VERSION = "HTTP/1.1";

    // Headers in the HTTP request sent by the browser
    /**
     * Accept encoding Header name.
     */
    public static final String ACCEPT_ENCODING = "accept-encoding";

    private ServerHTTPConstants() {
        // Non-Instantiatable
    }

    /**
     * Response formatted in binary.
     */
    public static final byte[] HTTP_200_RESPONSE_CRLF_BYTES =
        CharsetUtils.stringToASCII(HTTP_VERSION + " 200 OK\r\n");

    /**
     * Header name.
     */
    public static final String CORS_REQUEST_ORIGIN = "origin";

    /**
     * Header name.
     */
    public static final String CORS_RESPONSE_ORIGIN = "Access-Control-Allow-Origin";

    /**
     * Response header formatted in binary.
     */
    public static final byte[] CORS_RESPONSE_ORIGIN_BYTES =
            CharsetUtils.stringToASCII(CORS_RESPONSE_ORIGIN + ": ");

    /**
     * Response header formatted in binary.
     */
    public static final byte[] ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES =
        CharsetUtils.stringToASCII(
            "Access-Control-Expose-Headers: diffusion-connection\r\n");

    /**
     * Content type.
     */
    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * Content type.
     */
    public static final byte[] CONTENT_TYPE_BYTES =
        CharsetUtils.stringToASCII(CONTENT_TYPE + ": ");

    /**
     * Sec-WebSocket-Protocol with MQTT value.
     */
    public static final byte[] SEC_WEBSOCKET_PROTOCOL_MQTT_HEADER_BYTES =
        CharsetUtils.stringToASCII("Sec-WebSocket-Protocol: mqtt\r\n");

    /**
     * Two CRLFs.
     */
    public static final byte[] CRLFCRLF = new byte[] {'\r', '\n', '\r', '\n'};

    /**
     * Base64 value signalling an abort.
     */
    public static final byte[] BASE64_ABORT_BYTES = CharsetUtils.stringToASCII("AAAAABw=");

    // Constant values used when setting a cookie
    private static final byte[] SET_COOKIE_HEADER =
            CharsetUtils.stringToASCII("Set-Cookie: session=");
    private static final byte[] HTTP_ONLY_CRLF_BYTES =
            CharsetUtils.stringToASCII("; HttpOnly\r\n");

    /**
     * Format the cookie header value.
     *
     * @param out the stream to receive the header
     * @param sessionId the session id
     * @throws IOException when writing fails. See {@link FastEncoder#asciiEncode(String, java.io.OutputStream)}
     */
    public static void formatCookieHeader(OutputStream out, InternalSessionId sessionId) throws IOException {
        // Writes the whole line, for example "Set-Cookie: session=<id>; HttpOnly" plus CRLF.
        // HttpOnly hides the cookie from page scripts.
        out.write(SET_COOKIE_HEADER);
        FastEncoder.asciiEncode(sessionId.toString(), out);
        out.write(HTTP_ONLY_CRLF_BYTES);
    }

    /**
     * Writes the status line and the Upgrade, Connection, accept and optional cookie headers. It
     * leaves off the blank line that ends the header block, so callers can add more headers first.
     * Write failures are rethrown as AssertionError because this method declares no checked
     * exception.
     */
    private static void formatUpgradeHeaders(
        IBytesOutputStream out,
        String webSocketKey,
        InternalSessionId sessionId) {

        try {
            out.write(WebSocketConstants.WEB_SOCKET_HTTP_RESPONSE_V10_CRLF_BYTES);
            out.write(WebSocketConstants.UPGRADE_CRLF_BYTES);
            out.write(WebSocketConstants.CONNECTION_CRLF_BYTES);

            // The accept value is Base64(SHA-1(key + GUID)) as the WebSocket handshake requires.
            // digest() resets the digest, leaving it ready for the next handshake.
            final MessageDigest messageDigest =
                WebSocketConstants.HTTP_SHA1.get();
            // The key is hashed as its ASCII text; it is never Base64-decoded first.
            messageDigest.update(CharsetUtils.stringToASCII(webSocketKey));
            messageDigest.update(WebSocketConstants.WEBSOCKET_GUID_BYTES);

            out.write(WebSocketConstants.WEBSOCKET_ACCEPT_BYTES);

            FastEncoder.asciiEncode(
                Base64.encode(messageDigest.digest()),
                out);

            // Terminates the accept header line only, not the header block.
            out.write(HTTPConstants.CRLF);
            // With a null session id no cookie is sent.
            if (sessionId != null) {
                try {
                    formatCookieHeader(out, sessionId);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Format a web socket upgrade HTTP response.
     *
     * @param out the output stream.
     * @param webSocketKey the client web socket key.
     * @param sessionId the session id (may be {@code null})
     */
    public static void formatUpgradeResponse(
        IBytesOutputStream out,
        String webSocketKey,
        InternalSessionId sessionId) {
        formatUpgradeHeaders(out, webSocketKey, sessionId);
        // This second CRLF gives the empty line that ends the headers.
        out.write(HTTPConstants.CRLF);
    }

    /**
     * Format a web socket upgrade MQTT response.
     *
     * @param out the output stream.
     * @param webSocketKey the client web socket key.
     * @param sessionId the session id (may be {@code null})
     */
    public static void formatMQTTUpgradeResponse(
            IBytesOutputStream out,
        String webSocketKey,
        InternalSessionId sessionId) {
        formatUpgradeHeaders(out, webSocketKey, sessionId);
        // The protocol header must come before the final CRLF, or the client would read it as
        // body.
        out.write(SEC_WEBSOCKET_PROTOCOL_MQTT_HEADER_BYTES);
        out.write(HTTPConstants.CRLF);
    }
}
