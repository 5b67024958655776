package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.InterruptedByTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.function.IntFunction;

import javax.net.ssl.SSLEngine;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A connection: a non-blocking socket and the {@link NetworkContext} of its selector. Bytes that
 * a non-blocking write cannot write at once are queued and written when the selector finds the
 * socket writable.
 * <p>
 * A connection may be secured with TLS ({@link #startTLS}); its reads are then decrypted and its
 * writes encrypted here, so handlers see only plain bytes.
 */
@ThreadSafe
public final class NetworkChannel implements NonBlockingWritableNetworkChannel {

    private static final long WAIT_NANOS = 100_000L;

    private final SocketChannel theChannel;
    private final NetworkContext theContext;
    private final InetSocketAddress theRemoteAddress;
    private final InetSocketAddress theLocalAddress;

    @GuardedBy("this")
    private final Deque<PendingWrite> thePendingWrites = new ArrayDeque<>();
    @GuardedBy("this")
    private Runnable theCloseAfterWrites;

    private volatile TLSState theTLS;

    /**
     * Constructor.
     *
     * @param channel the socket, not blocking
     * @param context the context of its selector
     */
    public NetworkChannel(SocketChannel channel, NetworkContext context) {
        theChannel = channel;
        theContext = context;
        theRemoteAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
        theLocalAddress = (InetSocketAddress) channel.socket().getLocalSocketAddress();
    }

    /**
     * @return the socket
     */
    public SocketChannel getSocketChannel() {
        return theChannel;
    }

    /**
     * @return the context of the selector
     */
    public NetworkContext getNetworkContext() {
        return theContext;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return theRemoteAddress;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return theLocalAddress;
    }

    @Override
    public boolean isOpen() {
        return theChannel.isOpen();
    }

    /**
     * Secures the connection with TLS. From now on the bytes read are decrypted before the
     * handler sees them, and the bytes written are encrypted.
     *
     * @param engine the engine
     * @param received the bytes of the connection received so far, from position to limit;
     *        they are consumed
     * @throws IOException if the handshake fails at once
     */
    public void startTLS(SSLEngine engine, ByteBuffer received) throws IOException {
        final TLSState tls = new TLSState(engine, received);
        synchronized (this) {
            if (theTLS != null) {
                throw new IllegalStateException("TLS already started on " + this);
            }
            theTLS = tls;
        }
        engine.beginHandshake();
        // Drive the handshake with the bytes already received: nothing can be decrypted yet.
        tls.read(this, false, n -> ByteBuffer.allocate(n));
    }

    /**
     * @return true if the connection is secured with TLS
     */
    public boolean isSecure() {
        return theTLS != null;
    }

    /**
     * Reads from the socket, decrypting if the connection is secure.
     *
     * @param output gives a buffer in write mode with room for at least the number of bytes asked
     *        for; the bytes read are appended to it
     * @return the number of bytes read, which may be 0, or -1 at the end of the stream
     * @throws IOException if the read fails
     */
    public int read(IntFunction<ByteBuffer> output) throws IOException {
        final TLSState tls = theTLS;
        if (tls == null) {
            final int n = theChannel.read(output.apply(1));
            if (n > 0) {
                theContext.getStatistics().bytesRead(n);
            }
            return n;
        }
        return tls.read(this, true, output);
    }

    /**
     * Writes the handshake records the TLS engine has to send.
     *
     * @throws IOException if the write fails
     */
    synchronized void writeHandshake() throws IOException {
        final ByteBuffer records = theTLS.wrap(ByteBuffer.allocate(0));
        if (!records.hasRemaining()) {
            return;
        }
        final PendingWrite write = new PendingWrite(records, null, Runnable::run);
        if (thePendingWrites.isEmpty()) {
            if (writeSome(write)) {
                return;
            }
            requestWritable();
        }
        thePendingWrites.add(write);
    }

    @GuardedBy("this")
    private ByteBuffer encrypt(ByteBuffer buffer) throws IOException {
        final TLSState tls = theTLS;
        if (tls == null) {
            return buffer;
        }
        final ByteBuffer records = tls.wrap(buffer);
        if (buffer.hasRemaining()) {
            throw new IOException("TLS handshake of " + this + " not complete: cannot write");
        }
        return records;
    }

    @Override
    public synchronized void write(ByteBuffer plain, long timeout) throws IOException {
        if (!thePendingWrites.isEmpty()) {
            throw new IOException("Blocking write while non-blocking writes are queued");
        }
        final ByteBuffer buffer = encrypt(plain);
        final long deadline = System.nanoTime() + timeout * 1_000_000L;
        while (buffer.hasRemaining()) {
            final int n = theChannel.write(buffer);
            theContext.getStatistics().bytesWritten(n);
            if (n == 0) {
                if (System.nanoTime() - deadline > 0) {
                    throw new InterruptedByTimeoutException();
                }
                LockSupport.parkNanos(WAIT_NANOS);
            }
        }
    }

    @Override
    public ByteBuffer bufferForWriting(ByteBufferPool pool, int size) {
        final ByteBuffer result = pool.provideDirect(size);
        result.clear();
        return result;
    }

    @Override
    public CompletableFuture<Void> nonBlockingWrite(
        ByteBuffer buffer,
        ByteBufferPool pool,
        MultiplexerExecutor partialWriteExecutor) {

        synchronized (this) {
            final PendingWrite write;
            if (theTLS == null) {
                write = new PendingWrite(buffer, pool, partialWriteExecutor);
            }
            else {
                // The plain bytes are encrypted at once, in the order of the writes, and their
                // buffer goes back to the pool.
                try {
                    write = new PendingWrite(encrypt(buffer), null, partialWriteExecutor);
                }
                catch (IOException e) {
                    return CompletableFuture.failedFuture(e);
                }
                finally {
                    pool.release(buffer);
                }
            }
            if (thePendingWrites.isEmpty()) {
                try {
                    if (writeSome(write)) {
                        write.release();
                        return CompletableFuture.completedFuture(null);
                    }
                }
                catch (IOException e) {
                    write.release();
                    return CompletableFuture.failedFuture(e);
                }
                requestWritable();
            }
            thePendingWrites.add(write);
            return write.theFuture;
        }
    }

    @Override
    public void nonBlockingCloseInbound(MultiplexerExecutor executor, Runnable onClosed) {
        synchronized (this) {
            if (!thePendingWrites.isEmpty()) {
                theCloseAfterWrites = () -> executor.execute(onClosed);
                return;
            }
        }
        close();
        executor.execute(onClosed);
    }

    /**
     * Called on the selector thread when the socket is writable: writes what is queued.
     *
     * @param key the key of the socket
     */
    synchronized void onWritable(SelectionKey key) {
        try {
            while (!thePendingWrites.isEmpty()) {
                final PendingWrite write = thePendingWrites.peek();
                if (!writeSome(write)) {
                    return;
                }
                thePendingWrites.poll();
                write.theExecutor.execute(() -> write.theFuture.complete(null));
                write.release();
            }
            if (key.isValid()) {
                key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
            }
            if (theCloseAfterWrites != null) {
                final Runnable onClosed = theCloseAfterWrites;
                theCloseAfterWrites = null;
                close();
                onClosed.run();
            }
        }
        catch (IOException e) {
            failPendingWrites(e);
            close();
            final Runnable onClosed = theCloseAfterWrites;
            theCloseAfterWrites = null;
            if (onClosed != null) {
                onClosed.run();
            }
        }
    }

    private boolean writeSome(PendingWrite write) throws IOException {
        final int n = theChannel.write(write.theBuffer);
        theContext.getStatistics().bytesWritten(n);
        return !write.theBuffer.hasRemaining();
    }

    private void requestWritable() {
        theContext.getSelector().request(s -> {
            final SelectionKey key = theChannel.keyFor(s);
            if (key != null && key.isValid()) {
                key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
            }
        });
    }

    @GuardedBy("this")
    private void failPendingWrites(IOException e) {
        PendingWrite write;
        while ((write = thePendingWrites.poll()) != null) {
            final PendingWrite failed = write;
            failed.theExecutor.execute(() -> failed.theFuture.completeExceptionally(e));
            failed.release();
        }
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(theChannel);
        synchronized (this) {
            failPendingWrites(new ClosedChannelException());
        }
    }

    @Override
    public String toString() {
        return "NetworkChannel[" + theRemoteAddress + " -> " + theLocalAddress + "]";
    }

    private static final class PendingWrite {
        private final ByteBuffer theBuffer;
        private final ByteBufferPool thePool;
        private final MultiplexerExecutor theExecutor;
        private final CompletableFuture<Void> theFuture = new CompletableFuture<>();

        /**
         * @param buffer the bytes to write
         * @param pool the pool to release the buffer to once written, or null if it has none
         * @param executor runs the completion of the write
         */
        PendingWrite(ByteBuffer buffer, ByteBufferPool pool, MultiplexerExecutor executor) {
            theBuffer = buffer;
            thePool = pool;
            theExecutor = executor;
        }

        void release() {
            if (thePool != null) {
                thePool.release(theBuffer);
            }
        }
    }
}
