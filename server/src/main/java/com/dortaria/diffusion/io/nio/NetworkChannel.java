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

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A connection: a non-blocking socket and the {@link NetworkContext} of its selector. Bytes that
 * a non-blocking write cannot write at once are queued and written when the selector finds the
 * socket writable.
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

    @Override
    public synchronized void write(ByteBuffer buffer, long timeout) throws IOException {
        if (!thePendingWrites.isEmpty()) {
            throw new IOException("Blocking write while non-blocking writes are queued");
        }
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

        final PendingWrite write = new PendingWrite(buffer, pool, partialWriteExecutor);
        synchronized (this) {
            if (thePendingWrites.isEmpty()) {
                try {
                    if (writeSome(write)) {
                        pool.release(buffer);
                        return CompletableFuture.completedFuture(null);
                    }
                }
                catch (IOException e) {
                    pool.release(buffer);
                    return CompletableFuture.failedFuture(e);
                }
                requestWritable();
            }
            thePendingWrites.add(write);
        }
        return write.theFuture;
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
                write.thePool.release(write.theBuffer);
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
            failed.thePool.release(failed.theBuffer);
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

        PendingWrite(ByteBuffer buffer, ByteBufferPool pool, MultiplexerExecutor executor) {
            theBuffer = buffer;
            thePool = pool;
            theExecutor = executor;
        }
    }
}
