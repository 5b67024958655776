package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * The WebSocket handshake for Protocol Version 9.
 *
 */
@Immutable
public final class Protocol9WebSocketInboundHandshake extends AbstractWebSocketInboundHandshake {
    /**
     * This is the key as presented in the request, echoed through formatUpgradeResponse.
     */
    private final String webSocketKey;
    private final boolean isCookieDisabled;

    /**
     * Constructor.
     *
     * @param channel the channel on which the handshake is being done
     * @param webSocketKey the key as presented in the request
     * @param isCookieDisabled true if cookies are disabled for this connector
     * @param writeTimeout the time to wait before terminating a response write
     * @param requestBytes the number of bytes in the request
     */
    public Protocol9WebSocketInboundHandshake(
        ByteSink channel,
        String webSocketKey,
        boolean isCookieDisabled,
        long writeTimeout,
        int requestBytes) {

        super(channel, writeTimeout, requestBytes);
        this.webSocketKey = webSocketKey;
        this.isCookieDisabled = isCookieDisabled;
    }

    @Override
    protected void formatResponse(IBytesOutputStream out, ConnectionResponse response) {
        try {
            // successful handshake response headers
            final SessionId sessionId = response.getSessionId();
            // The session id goes into the upgrade headers only when the response has one and
            // cookies are enabled. Otherwise null is passed.
            if (sessionId != null && !isCookieDisabled) {
                ServerHTTPConstants.formatUpgradeResponse(out, webSocketKey, response.getSessionId());
            } else {
                ServerHTTPConstants.formatUpgradeResponse(out, webSocketKey, null);
            }

            // WebSocket binary frame header
            out.write(0x82);
            // The response is buffered separately so the frame length can be written ahead of the
            // payload.
            final IBytesOutputStream responseBytes = formatPlainResponse(response);
            writeWSFrameLength(out, responseBytes.length());
            responseBytes.copyTo(out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

}
