package com.dortaria.diffusion.comms.connection.server;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.server.response.ConnectionResponseSerialiser;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Simple inbound handshake base comprising a {@link CompletableFuture}
 * carrying a {@link MessageChannel} once the handshake is
 * complete (see {@link InboundHandshake#complete}).
 *
 */
public abstract class AbstractInboundHandshake
        extends InboundHandshakeCompletableFuture {

    /**
     * Thread-local output stream. This must only be used for a complete,
     * synchronous operation, as the returned stream is a thread-local
     * singleton.
     */
    private static final FastThreadLocal<IBytesOutputStreamImpl>
            THREAD_LOCAL_OUTPUT_STREAM_1 =
            FastThreadLocal.withInitial(IBytesOutputStreamImpl::new);
    private static final FastThreadLocal<IBytesOutputStreamImpl>
            THREAD_LOCAL_OUTPUT_STREAM_2 =
            FastThreadLocal.withInitial(IBytesOutputStreamImpl::new);

    private static IBytesOutputStreamImpl responseThreadLocalIBytesOutputStream() {
        // Reset clears whatever an earlier call on this thread left in the shared stream.
        IBytesOutputStreamImpl result = THREAD_LOCAL_OUTPUT_STREAM_1.get();
        result.reset();
        return result;
    }

    private static IBytesOutputStreamImpl plainResponseIBytesOutputStream() {
        IBytesOutputStreamImpl result = THREAD_LOCAL_OUTPUT_STREAM_2.get();
        result.reset();
        return result;
    }

    private static final ConnectionResponseSerialiser RESPONSE_SERIALISER =
            new ConnectionResponseSerialiser();

    private final int requestBytes;

    protected AbstractInboundHandshake(
            ByteSink channel,
            long writeTimeout,
            int requestBytes) {
        super(channel, writeTimeout);
        this.requestBytes = requestBytes;
    }

    @Override
    public final ByteBuffer formatResponse(
            final ConnectionResponse response) {
        // The response is built in the first thread-local stream; a subclass that calls
        // formatPlainResponse while filling it gets the second stream, so that call's reset does
        // not wipe what has been written here.
        IBytesOutputStream formatted = responseThreadLocalIBytesOutputStream();
        formatResponse(formatted, response);
        // The bytes are copied into a buffer of exactly the written length because the
        // thread-local stream will be reset and reused by the next call on this thread.
        final ByteBuffer bb =
                ByteBuffer.allocate(formatted.length());
        formatted.copyTo(bb);
        // Flip so the returned buffer reads from 0 to its length, e.g. 12 bytes written gives
        // position 0, limit 12.
        bb.flip();
        return bb;
    }

    /**
     * What to include in a response.
     * @param out the output to which the response is to be added
     * @param response the response that would be sent
     * @see #complete(ConnectionResponse, MessageChannel, int)
     */
    protected abstract void formatResponse(
            IBytesOutputStream out, ConnectionResponse response);

    /**
     * Write the represented response into bytes that can be included in a
     * response.
     * @param response the response
     * @return the bytes to be output
     * @throws IOException if the response cannot be serialised
     */
    protected static final IBytesOutputStream formatPlainResponse(
            ConnectionResponse response) throws IOException {
        // The returned stream is a thread-local singleton, so the caller must finish with it
        // before formatPlainResponse is called again on the same thread.
        IBytesOutputStream out = plainResponseIBytesOutputStream();
        RESPONSE_SERIALISER.write(out, response);
        return out;
    }

    @Override
    public final int getRequestBytes() {
        return requestBytes;
    }
}
