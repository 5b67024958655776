/*
 * Handles an HTTP request that has both "m" and "s" headers. It looks up the session named by the
 * request's token and writes an immediate empty response. It then queues the request, with its
 * parsed sequence number, to that session's HTTP message channel on the inbound pool. The
 * connection context is set to SEQUENCED_REQUEST while the request is examined and reset to
 * NO_REQUEST before an early close or once the work is queued.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * HTTP Handler for sequenced requests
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

    @Override
    public ReadControlSource.ReadControl processRequest(
            final HTTPConnectionHandler connectionHandler,
            final InternalHTTPRequest request,
            ByteBuffer buffer) throws IOException {

        final String sequenceValue = request.getHeader("s");
        // If either header is missing, null is returned before the connection context is touched.
        if (request.getHeader("m") == null || sequenceValue == null) {
            return null;
        }

        // Mark the connection as handling a sequenced request
        connectionHandler.setContext(HTTPConnectionContext.HandlerContext.SEQUENCED_REQUEST);

        final SessionToken token = parseSessionToken(request);
        // A null client means the token names no live session, so the request gets the
        // unknown-session response and the connection is closed.
        final InternalClient client = getClient(connectionHandler, token);

        LOG.trace("HTTP request for {}", client);
        if (client == null) {
            LOG.trace("request for non-existent client: {}", request);
            respondToUnknownOrDisconnectedSession(request);
            connectionHandler.setContext(HTTPConnectionContext.HandlerContext.NO_REQUEST);

            return ReadControlSource.READ_CONTROL.close();
        }

        final MessageChannel mc = client.getMessageChannel();

        // A client whose message channel is gone is treated the same as an unknown session.
        if (mc == null) {
            LOG.warn("HTTP_SEND_INVALID_MESSAGE_CHANNEL", client);
            respondToUnknownOrDisconnectedSession(request);
            connectionHandler.setContext(HTTPConnectionContext.HandlerContext.NO_REQUEST);

            return ReadControlSource.READ_CONTROL.close();
        }

        if (!(mc instanceof HTTPMessageChannel)) {
            LOG.warn("HTTP_SEND_WRONG_MESSAGE_CHANNEL", client, mc);
            // Don't interact with the HTTP response
            return null;
        }

        final HTTPMessageChannel messageChannel = (HTTPMessageChannel) mc;

        // The size is read before the buffer is written, so the outbound statistics later count
        // the empty response's size; a buffer with 120 bytes remaining adds 120.
        final ByteBuffer response = request.getEmptyResponse();
        final int responseSize = response.remaining();

        request.writeResponse(response);

        // The request itself is processed on the inbound pool from here on
        connectionHandler.setContext(HTTPConnectionContext.HandlerContext.NO_REQUEST);

        // The sequence is parsed after the empty response is sent, so a malformed "s" such as
        // "abc" throws ParseHTTPException and nothing is queued.
        final int sequence = parsingSequenceHeader(sequenceValue);

        // The task is keyed by the client's inbound affinity key, and the request is processed by
        // the channel only after this method has returned.
        inboundPool.execute(
            client.inboundThreadAffinityKey(),
            () -> {
                client.updateOutboundStatistics(responseSize);
                messageChannel.queueAndProcess(sequence, request, timeoutSupervisor);
            });

        // A keep-alive request leaves the connection open for the next request; otherwise it is
        // closed.
        return request.isKeepAlive() ? ReadControlSource.READ_CONTROL.complete()
            : ReadControlSource.READ_CONTROL.close();
    }

    private static void respondToUnknownOrDisconnectedSession(
        final InternalHTTPRequest request) throws IOException {

        final ByteBuffer response = request.getUnknownSessionResponse();
        request.writeResponse(response);
    }

    /**
     * NumberFormatException becomes ParseHTTPException; a negative value such as "-1" still parses
     * and is passed on.
     */
    private static int parsingSequenceHeader(String sequenceValue) throws ParseHTTPException {
        int sequence;
        try {
            sequence = Integer.parseInt(sequenceValue);
        } catch (NumberFormatException ex) {
            throw new ParseHTTPException("Unable to get sequence number from request", ex);
        }
        return sequence;
    }
}
