package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenImpl;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.bytebuffer.ConstantByteBufferSupplier;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Contains useful code used by handlers
 *
 */
@Immutable
abstract class AbstractHTTPHandler implements HTTPHandler {

    private static final Logger LOG = I18nLogger.getLogger(HTTPHandler.class);


    /**
     * Append headers expected by client to a response buffer.
     *
     * @param buffer to append to
     * @param corsOrigin as cors origin value to return
     */
    static void writeResponsePreamble(ByteBuffer buffer, String corsOrigin) {
        // Writes headers in the same order and set that responsePreambleLength counts. The buffer
        // in abortResponse is sized exactly from that count, so a header added here without adding
        // it there overflows the buffer.
        buffer.put(ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);
        buffer.put(HTTPConstants.CACHE_CONTROL_CRLF_BYTES);
        buffer.put(HTTPConstants.TEXT_PLAIN_CHARSET_CRLF_BYTES);
        if (corsOrigin != null) {
            buffer.put(ServerHTTPConstants.CORS_RESPONSE_ORIGIN_BYTES);
            FastEncoder.asciiEncode(corsOrigin, buffer);
            buffer.put(HTTPConstants.CRLF);
        }
        buffer.put(ServerHTTPConstants.ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES);
        // The Content-Length name is written with no value; the caller must append the digits and
        // then CRLFCRLF.
        buffer.put(HTTPConstants.CONTENT_LENGTH_BYTES);
    }

    /**
     * Find the length needed to store a response preamble.
     *
     * @param corsOrigin in a response
     * @return the length a response will be.
     */
    private static int responsePreambleLength(String corsOrigin) {
        // Must stay in step with writeResponsePreamble. The origin header only counts when an
        // origin is given, matching the null check there.
        final int corsOriginHeaderLen = corsOrigin == null ? 0 :
            ServerHTTPConstants.CORS_RESPONSE_ORIGIN_BYTES.length +
            corsOrigin.length() +
            HTTPConstants.CRLF.length;
        return ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES.length +
        HTTPConstants.CACHE_CONTROL_CRLF_BYTES.length +
        HTTPConstants.TEXT_PLAIN_CHARSET_CRLF_BYTES.length +
        corsOriginHeaderLen +
        ServerHTTPConstants.ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES.length +
        HTTPConstants.CONTENT_LENGTH_BYTES.length;
    }

    /**
     * Write an "abort" response, used when there is a problem with a request,
     * such as an expired session.
     *
     * @param corsOrigin which would be returned
     * @param body of response
     *
     * @return a buffer containing the bytes to send. Constant buffers are
     * not returned, as that would imply sending those may disturb their
     * position & limit, which would get messy fast!
     */
    static ByteBuffer abortResponse(String corsOrigin, byte[] body) {
        // The length is rendered as ASCII digits, so a 1-byte body gives "1" (1 byte) and a
        // 120-byte body gives "120" (3 bytes).
        final byte[] contentLength =
                CharsetUtils.stringToASCII(Integer.toString(body.length));

        // Allocated to the exact total with no spare room; any mismatch with the preamble length
        // throws on a put.
        final ByteBuffer buffer = ByteBuffer.allocate(
                responsePreambleLength(corsOrigin) + contentLength.length +
                ServerHTTPConstants.CRLFCRLF.length + body.length);
        writeResponsePreamble(buffer, corsOrigin);
        buffer.put(contentLength);
        buffer.put(ServerHTTPConstants.CRLFCRLF);
        buffer.put(body);
        // Flip leaves position 0 and limit at the end of the body, ready to be written.
        buffer.flip();
        return buffer;
    }

    /**
     * Supplies a constant instance of a base64 abort response so
     * it does not need to be constructed in all cases.
     */
    static final ConstantByteBufferSupplier POST_REJECT_RESPONSE_BASE64 = new ConstantByteBufferSupplier() {
        @Override
        protected ByteBuffer initialiseBuffer() {
            // Only the no-origin response can be shared, because an origin is echoed back per
            // request.
            return abortResponse(null, ServerHTTPConstants.BASE64_ABORT_BYTES);
        }
    };

    /**
     * Write an "abort" response, used when there is a problem with a request,
     * such as an expired session. Construct for base64 return values.
     *
     * @param request from client
     */
    static void writeBase64AbortedResponse(InternalHTTPRequest request) {
        try {
            // A failed write is only logged at debug; callers carry on as if it had been sent.
            request.writeResponse(base64AbortedResponse(request));
        } catch (IOException ex) {
            LOG.debug("Unable to write abort message to client", ex);
        }
    }

    /**
     * Write an "abort" response, used when there is a problem with a request,
     * such as an expired session. Construct for base64 return values.
     * <p>
     * Returns an instance that has been rewound, and can be directly passed to
     * {@link InternalHTTPRequest#writeResponse(ByteBuffer)}.
     *
     * @param request from client
     *
     * @return a response.
     */
    static ByteBuffer base64AbortedResponse(InternalHTTPRequest request) {
        final String corsOrigin = request.getHeader("origin");
        if (corsOrigin == null) {
            // No Origin header: reuse the shared response rather than building one per request.
            return POST_REJECT_RESPONSE_BASE64.get();
        } else {
            // With an Origin header a fresh buffer is built each time, since the origin value
            // varies.
            return abortResponse(corsOrigin, ServerHTTPConstants.BASE64_ABORT_BYTES);
        }
    }

    /**
     * Parse a session token from a request.
     *
     * @param request being processed
     *
     * @return the session token.
     * @throws ParseHTTPException if there is no session token.
     */
    protected final static SessionToken parseSessionToken(
        InternalHTTPRequest request) throws ParseHTTPException {
        final String stringSessionToken =
                request.getHeader("c");

        // The "c" header is required; its absence throws rather than returning null.
        if (stringSessionToken == null) {
            throw new ParseHTTPException("No session identifier in request: " + request);
        }

        return SessionTokenImpl.fromExternalString(stringSessionToken);
    }

    /**
     * Get the client given a connection, and known(!) session token.
     *
     * @param connectionHandler involved in processing request
     * @param sessionToken for the client
     *
     * @return the client.
     */
    protected final static InternalClient getClient(
        HTTPConnectionHandler connectionHandler,
        SessionToken sessionToken) {

        // HTTPPollHandler treats a null result as an unknown session.
        return connectionHandler
            .getConnector()
            .getClientManager()
            .getClientSessions()
            .getInternalClientByToken(sessionToken);
    }

    /**
     * Parse a protocol version from a request.
     *
     * @param versionText the HTTP header with the protocol version
     *
     * @return the protocol version.
     * @throws ParseHTTPException if it cannot be parsed.
     */
    protected final static ProtocolVersion parseProtocol(String versionText)
        throws ParseHTTPException {

        try {
            // Only NumberFormatException is translated into ParseHTTPException.
            return ProtocolVersion.fromASCII(versionText);
        } catch (NumberFormatException nfe) {
            throw new ParseHTTPException("No protocol version", nfe);
        }
    }
}
