package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.server.AbstractInboundHandshake;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;

/**
 * The common code for the WebSocket handshake.
 */
public abstract class AbstractWebSocketInboundHandshake extends AbstractInboundHandshake {

    /**
     * Constructor.
     *
     * @param channel the channel on which the handshake is being done
     * @param writeTimeout the time to wait before terminating a response write
     * @param requestBytes the number of bytes in the request
     */
    protected AbstractWebSocketInboundHandshake(ByteSink channel, long writeTimeout, int requestBytes) {
        super(channel, writeTimeout, requestBytes);
    }

    /**
     * Writes the WebSocket frame length.
     *
     * @param out the stream to which to write
     * @param length the length value
     * @throws IOException if the stream cannot be written
     */
    protected static void writeWSFrameLength(OutputStream out, int length) throws IOException {

        // WebSocket payload length encoding. Below 126 it takes one byte. Up to 65535 it is marker
        // 126 plus 16 bits big-endian. Otherwise it is marker 127 plus 64 bits, whose top four
        // bytes are zero because an int cannot exceed 31 bits. For example, 300 is written as 126,
        // 0x01, 0x2C.
        if (length < 126) {
            out.write((byte) length);
        } else if (length < 0x10000) {
            out.write(126);
            // The short cast keeps the low 16 bits, so 32768 to 65535 still write the right bytes.
            IOUtils.writeShortBigEndian(out, (short) length);
        } else {
            out.write(127);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            IOUtils.writeIntBigEndian(out, length);
        }
    }

    /**
     * The cast goes through the raw type because the compiler cannot relate this handshake's
     * future type to ReadChannelHandler. It is unchecked.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public final ReadControlSource.ReadControl thenResumeRead() {
        // This handshake completes with the handler to switch to once reading resumes
        final CompletableFuture<? extends ReadChannelHandler> rchFuture =
            (CompletableFuture<? extends ReadChannelHandler>) (CompletableFuture) this;
        return ReadControlSource.READ_CONTROL.suspendedSwitchHandler(rchFuture);
    }

}
