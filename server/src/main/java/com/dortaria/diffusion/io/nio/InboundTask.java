package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.InterruptedByTimeoutException;
import java.nio.channels.SelectionKey;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a connection and gives its input to the current {@link ReadChannelHandler}, acting on
 * the {@link ReadControlSource.ReadControl} the handler returns. Reading and handling run on a
 * thread of the inbound pool, chosen by the handler's affinity key; while they run, the selector
 * does not watch the connection for input.
 */
@ThreadSafe
public final class InboundTask {

    private static final Logger LOG = LoggerFactory.getLogger(InboundTask.class);

    private final ExecutionPool thePool;
    private final int theInputBufferSize;
    private volatile ReadChannelHandler theHandler;
    private volatile SelectionKey theKey;
    private volatile UnifiedSelector theSelector;
    private ByteBuffer theInput;

    /**
     * Constructor.
     *
     * @param pool the pool whose threads read and handle the input
     * @param inputBufferSize the initial size of the input buffer
     * @param handler the first handler
     */
    public InboundTask(ExecutionPool pool, int inputBufferSize, ReadChannelHandler handler) {
        thePool = pool;
        theInputBufferSize = inputBufferSize;
        theHandler = handler;
    }

    /**
     * Closes the connection if it is still being set up when the connection timeout expires.
     */
    public void onConnectionTimeout() {
        final ReadChannelHandler handler = theHandler;
        if (handler.isConnectionHandler() && handler.getChannel().isOpen()) {
            handler.closeTaskOnError(new InterruptedByTimeoutException());
        }
    }

    /**
     * Called on the selector thread when the connection is ready.
     *
     * @param selector the selector
     * @param key the key of the connection
     */
    void onSelected(UnifiedSelector selector, SelectionKey key) {
        theSelector = selector;
        theKey = key;
        if (key.isWritable()) {
            theHandler.getChannel().onWritable(key);
        }
        if (key.isValid() && key.isReadable()) {
            key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
            dispatch(this::readAndHandle);
        }
    }

    /**
     * Called on the selector thread to handle input read before the connection was registered.
     *
     * @param selector the selector
     * @param key the key of the connection
     * @param initialInput the input
     */
    void handleInitialInput(UnifiedSelector selector, SelectionKey key, ByteBuffer initialInput) {
        theSelector = selector;
        theKey = key;
        dispatch(() -> {
            synchronized (this) {
                buffer(initialInput.remaining()).put(initialInput);
                theInput.flip();
                handle();
            }
        });
    }

    private void dispatch(Runnable task) {
        thePool.execute(theHandler.inboundThreadAffinityKey(), task);
    }

    private ByteBuffer buffer(int extra) {
        if (theInput == null) {
            theInput = ByteBuffer.allocate(Math.max(theInputBufferSize, extra));
        }
        else if (theInput.remaining() < extra) {
            final ByteBuffer bigger = ByteBuffer.allocate(Math.max(theInput.capacity() * 2, theInput.position() + extra));
            theInput.flip();
            bigger.put(theInput);
            theInput = bigger;
        }
        return theInput;
    }

    private synchronized void readAndHandle() {
        final ReadChannelHandler handler = theHandler;
        final NetworkChannel channel = handler.getChannel();
        try {
            final int n = channel.read(this::buffer);
            if (n < 0) {
                handler.handleEOF();
                handler.closeTask();
                return;
            }
            if (n == 0) {
                // Nothing new for the handler, such as when only TLS handshake records arrived.
                if (!channel.isOpen()) {
                    handler.closeTask();
                    return;
                }
                resumeRead();
                return;
            }
            theInput.flip();
            handle();
        }
        catch (IOException e) {
            handler.closeTaskOnError(e);
        }
    }

    /**
     * Gives the input to the handlers until one asks for more input or stops reading.
     */
    private void handle() {
        while (true) {
            final ReadChannelHandler handler = theHandler;
            final int before = theInput.position();
            final ReadControlSource.ReadControl control;
            try {
                control = handler.handleInput(theInput);
            }
            catch (IOException e) {
                handler.closeTaskOnError(e);
                return;
            }
            catch (RuntimeException e) {
                LOG.warn("{} failed to handle input", handler, e);
                handler.closeTaskOnError(new IOException(e));
                return;
            }
            switch (control.getKind()) {
            case COMPLETE:
                if (!handler.getChannel().isOpen()) {
                    // The handler closed the connection, such as on the other end's request.
                    handler.closeTask();
                    return;
                }
                if (theInput.hasRemaining() && theInput.position() != before) {
                    continue;
                }
                theInput.compact();
                resumeRead();
                return;
            case PARTIAL:
                // The handler has left the buffer ready for more input: what it needs again is
                // before the position.
                theInput.limit(theInput.capacity());
                resumeRead();
                return;
            case CLOSE:
                handler.closeTask();
                return;
            case RESCHEDULE:
                dispatch(this::rehandle);
                return;
            case RELEASE:
                release();
                return;
            case SWITCH:
                theHandler = control.getHandler();
                if (!theInput.hasRemaining()) {
                    theInput.clear();
                    resumeRead();
                    return;
                }
                continue;
            case SUSPENDED_SWITCH:
            case SUSPENDED:
                suspend(control);
                return;
            default:
                throw new IllegalStateException(control.toString());
            }
        }
    }

    private synchronized void rehandle() {
        handle();
    }

    private void suspend(ReadControlSource.ReadControl control) {
        final CompletableFuture<?> future = control.getFuture();
        final boolean switching = control.getKind() == ReadControlSource.Kind.SUSPENDED_SWITCH;
        future.whenComplete((result, e) -> {
            if (e != null) {
                theHandler.closeTask();
                return;
            }
            if (switching) {
                theHandler = (ReadChannelHandler) result;
            }
            dispatch(this::rehandle);
        });
    }

    private void resumeRead() {
        final SelectionKey key = theKey;
        final UnifiedSelector selector = theSelector;
        if (key == null || selector == null) {
            return;
        }
        selector.request(s -> {
            if (key.isValid()) {
                key.interestOps(key.interestOps() | SelectionKey.OP_READ);
            }
        });
    }

    private void release() {
        final SelectionKey key = theKey;
        final UnifiedSelector selector = theSelector;
        if (key != null && selector != null) {
            selector.request(s -> key.cancel());
        }
    }

    @Override
    public String toString() {
        return "InboundTask[" + theHandler + "]";
    }
}
