package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * The WebSocket handshake for Protocol Version 30.
 */
@Immutable
public final class Protocol30WebSocketInboundHandshake extends AbstractWebSocketInboundHandshake {

    /**
     * Constructor.
     *
     * @param channel the channel on which the handshake is being done
     * @param writeTimeout the time to wait before terminating a response write
     * @param requestBytes the number of bytes in the request
     */
    public Protocol30WebSocketInboundHandshake(ByteSink channel, long writeTimeout, int requestBytes) {
        super(channel, writeTimeout, requestBytes);
    }

    /**
     * This protocol writes no HTTP upgrade headers. The whole response is one binary WebSocket
     * frame.
     */
    @Override
    protected void formatResponse(IBytesOutputStream out, ConnectionResponse response) {
        try {
            // WebSocket binary frame header
            out.write(0x82);
            // The response is built separately so its length is known before the frame header.
            final IBytesOutputStream responseBytes = formatPlainResponse(response);
            writeWSFrameLength(out, responseBytes.length());
            responseBytes.copyTo(out);
        } catch (IOException e) {
            // An IOException is treated as impossible for this output stream.
            throw new AssertionError(e);
        }
    }

}
