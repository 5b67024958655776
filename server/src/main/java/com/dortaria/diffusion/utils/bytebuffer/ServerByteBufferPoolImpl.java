/*
 * Pools byte buffers for the server, sizing the inherited thread-safe pool from system properties:
 * per-thread initial count 4, per-thread maximum 32 and minimum buffer capacity 1024 by default.
 * When the inherited ALLOCATION_TRACING flag is set, each buffer handed out by provideDirect or
 * provideHeap is mapped to a stack trace taken at that moment, and release removes the entry. On
 * dispose, every entry still present is logged before the pool is destroyed, so buffers never
 * returned can be traced to where they were taken.
 */
package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public final class ServerByteBufferPoolImpl extends ThreadSafeBufferPool implements Disposable {

    private static final int PER_THREAD_INITIAL = ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.thread.initial", 4);

    private static final int PER_THREAD_MAXIMUM = ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.thread.maximum", 32);

    private static final int MINIMUM_BUFFER_CAPACITY = ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.minimum_size", 1024);

    private static final Logger LOG = LoggerFactory.getLogger(ServerByteBufferPoolImpl.class);

    /**
     * Keyed by identity because ByteBuffer equality and hash code follow the remaining contents,
     * so distinct buffers could collide and a buffer's hash would shift as it is written. The map
     * is null whenever tracing is off, which is why every access sits behind the flag.
     */
    private final Map<ByteBuffer, Throwable> stacks = ALLOCATION_TRACING ? Collections.synchronizedMap(new IdentityHashMap<>()) : null;

    public ServerByteBufferPoolImpl() {
        super(PER_THREAD_INITIAL, PER_THREAD_MAXIMUM, PER_THREAD_MAXIMUM_CAPACITY, SHARED_MAXIMUM, MINIMUM_BUFFER_CAPACITY, "ServerBufferPool");
    }

    @Override
    public void dispose() {
        if (ALLOCATION_TRACING) {
            // A synchronized map has to be locked by hand while iterating its views, or a
            // concurrent provide or release could break the loop.
            synchronized (stacks) {
                for (final Throwable e : stacks.values()) {
                    LOG.debug("Unreleased allocation", e);
                }
            }
        }
        // Runs after the loop, so the outstanding allocations are logged before the pool is torn
        // down.
        destroy();
    }

    @Override
    public ByteBuffer provideDirect(final int capacity) {
        final ByteBuffer buff = super.provideDirect(capacity);
        if (ALLOCATION_TRACING) {
            stacks.put(buff, new Throwable().fillInStackTrace());
        }
        return buff;
    }

    @Override
    public ByteBuffer provideHeap(final int capacity) {
        final ByteBuffer buff = super.provideHeap(capacity);
        if (ALLOCATION_TRACING) {
            stacks.put(buff, new Throwable().fillInStackTrace());
        }
        return buff;
    }

    @Override
    public void release(final ByteBuffer buffer) {
        if (ALLOCATION_TRACING) {
            // A miss means the buffer is not currently traced, for example one released twice or
            // one handed out by other code; the buffer is still passed on to the pool.
            if (stacks.remove(buffer) == null) {
                LOG.debug("Could not find allocation for {}", buffer);
            }
        }
        super.release(buffer);
    }
}
