package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext.HandlerContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * Sequenced request handler for HTTP long poll.
 *
 * The request is handed to the session's message channel, which processes it in sequence on the inbound thread.
 *
 * If the session is not known or has no valid message channel then the {@link InternalHTTPRequest} is
 * responded to directly.
 */
final class HTTPSequencedRequestHandler extends AbstractHTTPHandler {

    private static final Logger LOG = I18nLogger.getLogger(HTTPSequencedRequestHandler.class);

    private final TimeoutSupervisor timeoutSupervisor;

    private final ExecutionPool inboundPool;

    HTTPSequencedRequestHandler(
        TimeoutSupervisor timeoutSupervisor,
        ExecutionPool inboundPool) {

        this.timeoutSupervisor = timeoutSupervisor;
        this.inboundPool = inboundPool;
    }

    /**
     * Only requests carrying both an "m" and an "s" header are handled. Any other request returns
     * null so another handler can take it.
     */
    @Override
    public ReadControl processRequest(
            HTTPConnectionHandler connectionHandler,
            InternalHTTPRequest request) throws IOException {

        String sequenceValue = request.getHeader("s");

        if (request.getHeader("m") != null
            && sequenceValue != null) {

            connectionHandler.setContext(HandlerContext.SEQUENCED_REQUEST);

            SessionToken token = parseSessionToken(request);
            InternalClient client = getClient(connectionHandler, token);

            LOG.trace("HTTP request for {}", client);

            // The session is unknown, so the unknown-session response is written and the
            // connection is closed.
            if (client == null) {
                LOG.trace("request for non-existent client: {}", request);

                // Received request from session that doesn't exist. Disconnect it.
                respondToUnknownOrDisconnectedSession(request);

                connectionHandler.setContext(HandlerContext.NO_REQUEST);
                return READ_CONTROL.close();
            }
            else {
                MessageChannel mc = client.getMessageChannel();
                if (mc == null) {
                    LOG.warn("HTTP_SEND_INVALID_MESSAGE_CHANNEL", client);

                    // Client has no valid message channel. Disconnect it.
                    respondToUnknownOrDisconnectedSession(request);

                    connectionHandler.setContext(HandlerContext.NO_REQUEST);
                    return READ_CONTROL.close();

                }
                else if (mc instanceof HTTPMessageChannel) {

                    // Everything seems to be in order. Prepare an empty response and write it.
                    // There may be messages waiting to be written to this client.

                    HTTPMessageChannel messageChannel = (HTTPMessageChannel) mc;

                    ByteBuffer response = request.getEmptyResponse();
                    // The size is captured before the write, so the outbound statistic records the
                    // full response however the write moves the buffer.
                    int responseSize = response.remaining();
                    request.writeResponse(response);

                    connectionHandler.setContext(HandlerContext.NO_REQUEST);

                    // The sequence is parsed only after the empty response has been written. A
                    // non-numeric "s" header therefore fails after the reply has already gone out.
                    int sequence = parsingSequenceHeader(sequenceValue);

                    // Using the client's affinity key keeps all requests for one session on the
                    // same inbound thread, so the message channel sees them in order.
                    inboundPool.execute(client.inboundThreadAffinityKey(), () -> {
                        // Handle this request on inbound thread.
                        client.updateOutboundStatistics(responseSize);
                        messageChannel.queueAndProcess(sequence, request, timeoutSupervisor);
                    });

                    // Close sessions that have refused http keep alive.
                    return
                        request.isKeepAlive()
                            ? READ_CONTROL.complete()
                            : READ_CONTROL.close();
                }
                else {
                    // No response is written here, and the method falls through to return null.
                    LOG.warn("HTTP_SEND_WRONG_MESSAGE_CHANNEL", client, mc);
                }
            }
        }

        return null;
    }

    /**
     * Respond to an unknown session.
     *
     * @param request Request to respond to
     *
     * @throws IOException If an error occurs
     */
    private static void respondToUnknownOrDisconnectedSession(InternalHTTPRequest request) throws IOException {
        ByteBuffer response = request.getUnknownSessionResponse();
        request.writeResponse(response);
    }

    /**
     * For example, "12" gives 12. An empty value, non-digits or a value outside int range give a
     * ParseHTTPException.
     */
    private static int parsingSequenceHeader(String sequenceValue) throws ParseHTTPException {
        try {
            return Integer.parseInt(sequenceValue);
        }
        catch (NumberFormatException ex) {

            throw new ParseHTTPException("Unable to get sequence number from request", ex);
        }
    }
}
