/*
 * Builds the HTTP response to a client's connection handshake. It writes a 200 status line, a
 * session cookie when allowed, the CORS origin echoed from the request, cache and content-type
 * headers, and Content-Length, then the plain-format response body. The body is formatted into its
 * own stream first so that its length is known before the headers end. Once the response is
 * written, reading continues through a suspended-complete read control that carries this
 * handshake.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.server.AbstractInboundHandshake;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * An HTTP request handshake.
 *
 */
@Immutable
public final class HttpClientInboundHandshake
    extends AbstractInboundHandshake {

    private final InternalHTTPRequest request;
    /** Whether cookies are disabled for this server */
    private final boolean isCookieDisabled;

    /**
     * @param channel the channel for ongoing communication
     * @param request the original request
     * @param isCookieDisabled whether cookies are disabled
     * @param writeTimeout the network write timeout
     */
    public HttpClientInboundHandshake(
        NetworkChannel channel,
        InternalHTTPRequest request,
        boolean isCookieDisabled,
        long writeTimeout) {

        // The size of the original request is passed to the base handshake along with the channel
        // and write timeout.
        super(
            channel,
            writeTimeout,
            request.size());
        this.request = request;
        this.isCookieDisabled = isCookieDisabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void formatResponse(
        IBytesOutputStream bbos,
        ConnectionResponse theResponse) {
        // Everything is written to an in-memory byte stream, so the IOException is turned into an
        // AssertionError.
        try {
            // Write out the headers.
            bbos.write(
                ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);
            // Add session cookie
            InternalSessionId sessionId =
                theResponse.getSessionId();

            // A cookie is sent only when the response has a session ID and cookies are not
            // disabled for this server.
            if (sessionId != null && !this.isCookieDisabled) {
                ServerHTTPConstants.formatCookieHeader(bbos, sessionId);
            }
            String origin =
                this.request.getHeader("origin");
            if (origin != null) {
                bbos.write(ServerHTTPConstants.CORS_RESPONSE_ORIGIN_BYTES);
                FastEncoder.asciiEncode(origin, bbos);
                bbos.write(HTTPConstants.CRLF);
            }

            bbos.write(HTTPConstants.CACHE_CONTROL_CRLF_BYTES);
            bbos.write(HTTPConstants.TEXT_PLAIN_CHARSET_CRLF_BYTES);
            bbos.write(HTTPConstants.CONTENT_LENGTH_BYTES);
            // The body goes into a separate stream so that its length can be written before the
            // body itself.
            IBytesOutputStream contentBytes =
                formatPlainResponse(theResponse);
            FastEncoder.asciiEncode(Integer.toString(contentBytes.length()), bbos);
            // CRLFCRLF ends the Content-Length line and then the header block.
            bbos.write(ServerHTTPConstants.CRLFCRLF);
            contentBytes.copyTo(bbos);
        }
        catch (IOException ex) {
            // Can't happen
            throw new AssertionError(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReadControlSource.ReadControl thenResumeRead() {
        // Reading resumes in a suspended-complete state that holds this handshake.
        return ReadControlSource.READ_CONTROL.suspendedComplete(this);
    }

}
