/*
 * Supplies byte buffers to server code through a thread-safe pool whose limits come from system
 * properties, and can record where each buffer was taken. With tracing on, provide stores a
 * stack-capturing Throwable per buffer, release removes it, and dispose logs every entry still
 * held before destroying the pool.
 */
package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.repackaged.picocontainer.Disposable;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffer pool implementation for use on the server.
 *
 * <p>When allocation tracing is enabled, the stack of each allocation is
 * recorded and unreleased allocations are logged on disposal.
 */
@ThreadSafe
public final class ServerByteBufferPoolImpl extends
    ThreadSafeBufferPool implements Disposable {

    /**
     * Read once at class load; with no properties set, each thread starts with 4 buffers and keeps
     * at most 32, and the shared pool holds at most 128.
     */
    private static final int PER_THREAD_INITIAL = Integer.getInteger("diffusion.buffers.thread.initial", 4);
    private static final int PER_THREAD_MAXIMUM = Integer.getInteger("diffusion.buffers.thread.maximum", 32);
    private static final int SHARED_MAXIMUM = Integer.getInteger("diffusion.buffers.shared.maximum", 128);
    /**
     * When false, stacks stays null and every tracing branch below is skipped.
     */
    private static final boolean ALLOCATION_TRACING =
        Boolean.getBoolean("diffusion.buffers.server.allocation_tracing");
    private static final int MINIMUM_BUFFER_SIZE = Integer.getInteger("diffusion.buffers.minimum_size", 1024);

    /**
     * Constructor.
     */
    public ServerByteBufferPoolImpl() {
        super(
            PER_THREAD_INITIAL,
            PER_THREAD_MAXIMUM,
            SHARED_MAXIMUM,
            MINIMUM_BUFFER_SIZE,
            "ServerBufferPool");
    }

    @Override
    public void dispose() {
        if (ALLOCATION_TRACING) {
            // Iterating a view of a synchronized map needs the map's lock held, so concurrent
            // provide or release calls cannot change it mid-loop.
            synchronized (stacks) {
                for (Throwable t : stacks.values()) {
                    LOG.warn("Unreleased allocation", t);
                }
            }
        }

        // Runs whether or not tracing is enabled.
        destroy();
    }

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServerByteBufferPoolImpl.class);

    /**
     * Allocation stacks, if enabled.
     */
    private final Map<ByteBuffer, Throwable> stacks = ALLOCATION_TRACING ? Collections
        .synchronizedMap(new IdentityHashMap<ByteBuffer, Throwable>()) : null;

    @Override
    public ByteBuffer provide(int size) {
        ByteBuffer buff = super.provide(size);

        if (ALLOCATION_TRACING) {
            // The map compares keys by reference, so two distinct buffers with equal contents keep
            // separate entries.
            stacks.put(buff, new Throwable().fillInStackTrace());
        }

        return buff;
    }

    @Override
    public void release(ByteBuffer buff) {
        // The tracing flag is tested first so a null map is never touched; a buffer with no
        // recorded allocation is only warned about when it is direct.
        if (ALLOCATION_TRACING && stacks.remove(buff) == null) {
            if (buff.isDirect()) {
                LOG.warn("Could not find allocation for {}", buff);
            }
        }

        super.release(buff);
    }
}
