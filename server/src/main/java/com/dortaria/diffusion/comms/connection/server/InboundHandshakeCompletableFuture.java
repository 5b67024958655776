package com.dortaria.diffusion.comms.connection.server;

import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.message.MessageChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link InboundHandshake} that completes with the message channel of the connection once the
 * session is connected, or exceptionally once the request is refused.
 */
public abstract class InboundHandshakeCompletableFuture
        extends CompletableFuture<MessageChannel>
        implements InboundHandshake {

    private static final Logger LOG = LoggerFactory.getLogger(InboundHandshakeCompletableFuture.class);

    private final ByteSink theChannel;
    private final long theWriteTimeout;

    /**
     * Constructor.
     *
     * @param channel the connection the response is written to
     * @param writeTimeout the timeout of the response write, in milliseconds
     */
    protected InboundHandshakeCompletableFuture(ByteSink channel, long writeTimeout) {
        theChannel = channel;
        theWriteTimeout = writeTimeout;
    }

    /**
     * Formats a response that refuses the connection.
     *
     * @param response the response
     * @return the bytes to write
     */
    public abstract ByteBuffer formatResponse(ConnectionResponse response);

    /**
     * Formats the response to a connected session. By default the same as
     * {@link #formatResponse(ConnectionResponse)}.
     *
     * @param response the response
     * @param maximumQueueSize the maximum size of the session's queue
     * @return the bytes to write
     */
    protected ByteBuffer formatOK(ConnectionResponse response, int maximumQueueSize) {
        return formatResponse(response);
    }

    /**
     * Formats the response to a connected session and completes the handshake with its message
     * channel. The caller writes the response.
     */
    @Override
    public final ByteBuffer complete(
        ConnectionResponse response,
        MessageChannel channel,
        int maximumQueueSize) throws IOException {

        final ByteBuffer result = formatOK(response, maximumQueueSize);
        complete(channel);
        return result;
    }

    /**
     * Writes a response that refuses or ends the request, then fails the handshake.
     */
    @Override
    public final void respond(ConnectionResponse response) {
        try {
            theChannel.write(formatResponse(response), theWriteTimeout);
        }
        catch (IOException e) {
            LOG.debug("Failed to write connection response {}", response, e);
        }
        completeExceptionally(new ConnectionException("Connection request answered with " + response.getCode()));
    }
}
