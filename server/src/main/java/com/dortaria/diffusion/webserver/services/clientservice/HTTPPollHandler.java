package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.client.info.ClientInfoSource;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.bytebuffer.ConstantByteBufferSupplier;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Handle poll requests from a client.
 *
 */
@Immutable
final class HTTPPollHandler extends AbstractHTTPHandler {

    private static final Logger LOG = I18nLogger.getLogger(HTTPPollHandler.class);

    private final ClientServiceConfig configuration;
    private final ClientInfoSource accessClientInfo;

    /**
     * Construct.
     *
     * @param configuration for the handler
     * @param accessClientInfo to access client info
     */
    HTTPPollHandler(ClientServiceConfig configuration, ClientInfoSource accessClientInfo) {
        this.configuration = configuration;
        this.accessClientInfo = accessClientInfo;
    }

    @Override
    public ReadControlSource.ReadControl processRequest(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request) throws IOException {

        // Only requests with header "m" equal to "1" are polls; anything else passes on.
        if (!"1".equals(request.getHeader("m"))) {
            return null;
        }

        // Set before the token is parsed, so the context applies even if parsing throws.
        connectionHandler.setContext(HTTPConnectionContext.HandlerContext.POLL_REQUEST);

        final SessionToken token = parseSessionToken(request);
        final InternalClient client = getClient(connectionHandler, token);

        LOG.trace("{}: poll request for client '{}'", configuration, client);

        if (client == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("WEBSERVER_NEW_SESSION_IN_POLL_METHOD",
                    request.getHeader("c"),
                    request.getRemoteAddress());
            }

            // The version is parsed only for an unknown client; a value that cannot be parsed
            // throws ParseHTTPException.
            final ProtocolVersion version = parseProtocol(request.getHeader("v"));

            // if this was not a session identifier we might have sent then
            // return expected abort
            if (accessClientInfo.getClientInfo(token) == null
                && !version.isEarlierThan(ProtocolVersion.PROTOCOL_12_VERSION)
            ) {

                // A token with no client info, from protocol 12 or later, gets the base64 abort.
                // The context is then reset to NO_REQUEST.
                writeBase64AbortedResponse(request);
                connectionHandler.setContext(HTTPConnectionContext.HandlerContext.NO_REQUEST);
            } else {
                // Reached when the token has client info, or the client predates protocol 12.
                final ByteBuffer response = request.getUnknownSessionResponse();
                try {
                    request.writeResponse(response);
                } catch (IOException ex) {
                    // Not like we can do anything about it
                    LOG.debug("Unable to send response to client", ex);
                }
            }

            return ReadControlSource.READ_CONTROL.close();
        } else {
            // If we are continuing off of the first poll, just bounce off
            // the pool
            if (connectionHandler.setClientForPollingConnection(client, client.inboundThreadAffinityKey())) {
                // ClientService rewinds the read buffer on reschedule, so this same poll request
                // is processed again later.
                return ReadControlSource.READ_CONTROL.reschedule();
            }

            // save the client and poll request
            client.setLastPollRequest(connectionHandler.getChannel(), request);
        }

        // The poll is held open; no response is written here.
        return ReadControlSource.READ_CONTROL.complete();
    }

    /**
     * Supplies a constant instance of an 'abort' response (recognized as such
     * by the client).
     */
    static final ConstantByteBufferSupplier POST_REJECT_RESPONSE = new ConstantByteBufferSupplier() {
        @Override
        protected ByteBuffer initialiseBuffer() {
            return abortResponse(null, ABORT_BODY);
        }
    };

    /**
     * An invalid Diffusion messaging protocol message is sent to the client
     * to indicate that a poll has be rejected.
     * <p>
     * The body is the single byte 28.
     */
    private static final byte[] ABORT_BODY = new byte[] {28};

    /**
     * Write an "abort" response, used when there is a problem with a request,
     * such as an expired session.
     *
     * @param request from client
     */
    static void writeAbortedResponse(InternalHTTPRequest request) {
        try {
            request.writeResponse(abortedResponse(request));
        } catch (IOException ex) {
            LOG.debug("Unable to write abort message to client", ex);
        }
    }

    /**
     * Write an "abort" response, used when there is a problem with a request,
     * such as an expired session.
     * <p>
     * Returns an instance that has been rewound, and can be directly passed to
     * {@link InternalHTTPRequest#writeResponse(ByteBuffer)}.
     *
     * @param request from client
     *
     * @return a response.
     */
    static ByteBuffer abortedResponse(InternalHTTPRequest request) {
        final String corsOrigin = request.getHeader("origin");
        if (corsOrigin == null) {
            return POST_REJECT_RESPONSE.get();
        } else {
            // With an origin, a fresh buffer is built because the origin is echoed into the
            // headers.
            return abortResponse(corsOrigin, ABORT_BODY);
        }
    }
}
