package com.dortaria.diffusion.io.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.IntFunction;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import net.jcip.annotations.GuardedBy;

/**
 * The TLS state of a {@link NetworkChannel}: the engine and the bytes received but not yet
 * decrypted.
 * <p>
 * Decryption happens on the inbound thread of the channel; encryption, of application data and
 * of handshake records alike, happens while holding the lock of the channel, so that records are
 * written in the order the engine produces them.
 */
final class TLSState {

    private final SSLEngine theEngine;

    /** Received bytes not yet unwrapped, in write mode. Used only by the inbound thread. */
    private ByteBuffer theNetIn;

    private boolean theInboundClosed;

    /**
     * Constructor.
     *
     * @param engine the engine, in server or client mode
     * @param initial bytes already received, which are copied
     */
    TLSState(SSLEngine engine, ByteBuffer initial) {
        theEngine = engine;
        theNetIn = ByteBuffer.allocate(Math.max(engine.getSession().getPacketBufferSize(), initial.remaining()));
        theNetIn.put(initial);
    }

    /**
     * Reads from the socket of the channel, if asked to, and decrypts what it can.
     *
     * @param channel the channel
     * @param readSocket whether to read from the socket first
     * @param output gives a buffer, in write mode, with room for at least the number of bytes
     *        asked for; decrypted bytes are appended to it
     * @return the number of decrypted bytes, or -1 if the connection is closed and no bytes
     *         were decrypted
     * @throws IOException if the socket fails or the TLS protocol is broken
     */
    int read(NetworkChannel channel, boolean readSocket, IntFunction<ByteBuffer> output)
        throws IOException {

        boolean eof = false;
        if (readSocket) {
            if (!theNetIn.hasRemaining()) {
                theNetIn = grow(theNetIn, theEngine.getSession().getPacketBufferSize());
            }
            final int n = channel.getSocketChannel().read(theNetIn);
            if (n < 0) {
                eof = true;
            }
            else {
                channel.getNetworkContext().getStatistics().bytesRead(n);
            }
        }

        int produced = 0;
        while (!theInboundClosed) {
            final SSLEngineResult.HandshakeStatus status = theEngine.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                runTasks();
                continue;
            }
            if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                channel.writeHandshake();
                continue;
            }

            final ByteBuffer out = output.apply(theEngine.getSession().getApplicationBufferSize());
            theNetIn.flip();
            final SSLEngineResult result;
            try {
                result = theEngine.unwrap(theNetIn, out);
            }
            finally {
                theNetIn.compact();
            }
            produced += result.bytesProduced();

            switch (result.getStatus()) {
            case CLOSED:
                theInboundClosed = true;
                if (theEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    // Answer the close_notify of the other end.
                    channel.writeHandshake();
                }
                break;
            case BUFFER_UNDERFLOW:
                if (!theNetIn.hasRemaining()) {
                    theNetIn = grow(theNetIn, theEngine.getSession().getPacketBufferSize());
                }
                return eof && produced == 0 ? -1 : produced;
            case BUFFER_OVERFLOW:
                // The output asked for is at least the application buffer size, which the
                // session may have just increased: ask again.
                continue;
            default:
                if (result.bytesConsumed() == 0 && result.bytesProduced() == 0 &&
                    result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_TASK &&
                    result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    return eof && produced == 0 ? -1 : produced;
                }
                break;
            }
        }
        return produced == 0 ? -1 : produced;
    }

    /**
     * Encrypts bytes. The caller holds the lock of the channel.
     *
     * @param source the bytes to encrypt, which may be empty to produce handshake records
     * @return the records, in read mode
     * @throws SSLException if the engine fails
     */
    @GuardedBy("channel")
    ByteBuffer wrap(ByteBuffer source) throws SSLException {
        final int packetSize = theEngine.getSession().getPacketBufferSize();
        ByteBuffer out = ByteBuffer.allocate(packetSize + source.remaining() + source.remaining() / 16);
        do {
            if (out.remaining() < packetSize) {
                out = grow(out, packetSize);
            }
            final SSLEngineResult result = theEngine.wrap(source, out);
            switch (result.getStatus()) {
            case BUFFER_OVERFLOW:
                out = grow(out, theEngine.getSession().getPacketBufferSize());
                break;
            case CLOSED:
                out.flip();
                return out;
            default:
                if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    runTasks();
                }
                if (result.bytesConsumed() == 0 && result.bytesProduced() == 0 &&
                    theEngine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    out.flip();
                    return out;
                }
                break;
            }
        } while (source.hasRemaining() ||
            theEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP);
        out.flip();
        return out;
    }

    private void runTasks() {
        Runnable task;
        while ((task = theEngine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    private static ByteBuffer grow(ByteBuffer buffer, int extra) {
        final ByteBuffer bigger = ByteBuffer.allocate(buffer.capacity() + extra);
        buffer.flip();
        bigger.put(buffer);
        return bigger;
    }
}
