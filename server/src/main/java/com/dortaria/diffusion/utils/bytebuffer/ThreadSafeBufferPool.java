package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * A buffer pool that keeps released buffers in a small cache per thread, and the overflow in a
 * shared bounded cache. Buffers larger than the maximum pooled capacity are not kept.
 */
@ThreadSafe
public class ThreadSafeBufferPool implements ByteBufferPool {

    /**
     * Whether pools record where each buffer was provided.
     */
    protected static final boolean ALLOCATION_TRACING =
        ConfigurationUtils.getBooleanSystemProperty("diffusion.buffers.trace");

    /**
     * The default largest capacity of a buffer kept in a thread's cache.
     */
    protected static final int PER_THREAD_MAXIMUM_CAPACITY =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.thread.maximum_capacity", 1 << 20);

    /**
     * The default number of buffers kept in the shared cache.
     */
    protected static final int SHARED_MAXIMUM =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.shared.maximum", 256);

    private final int thePerThreadMaximum;
    private final int theMaximumCapacity;
    private final int theSharedMaximum;
    private final int theMinimumCapacity;
    private final String theName;
    private final ThreadLocal<Queue<ByteBuffer>> theDirect;
    private final ThreadLocal<Queue<ByteBuffer>> theHeap;
    private final Queue<ByteBuffer> theSharedDirect = new ConcurrentLinkedQueue<>();
    private final Queue<ByteBuffer> theSharedHeap = new ConcurrentLinkedQueue<>();
    private final AtomicInteger theSharedCount = new AtomicInteger();

    /**
     * Constructor.
     *
     * @param perThreadInitial the initial room in each thread's cache
     * @param perThreadMaximum the number of buffers kept in each thread's cache
     * @param maximumCapacity the largest capacity of a buffer that is kept
     * @param sharedMaximum the number of buffers kept in the shared cache
     * @param minimumCapacity the smallest capacity of a buffer that is allocated
     * @param name the name of the pool
     */
    public ThreadSafeBufferPool(
        int perThreadInitial,
        int perThreadMaximum,
        int maximumCapacity,
        int sharedMaximum,
        int minimumCapacity,
        String name) {
        thePerThreadMaximum = perThreadMaximum;
        theMaximumCapacity = maximumCapacity;
        theSharedMaximum = sharedMaximum;
        theMinimumCapacity = minimumCapacity;
        theName = name;
        theDirect = ThreadLocal.withInitial(() -> new ArrayDeque<>(perThreadInitial));
        theHeap = ThreadLocal.withInitial(() -> new ArrayDeque<>(perThreadInitial));
    }

    @Override
    public ByteBuffer provideDirect(int capacity) {
        return provide(capacity, true);
    }

    @Override
    public ByteBuffer provideHeap(int capacity) {
        return provide(capacity, false);
    }

    private ByteBuffer provide(int capacity, boolean direct) {
        ByteBuffer result = take((direct ? theDirect : theHeap).get(), capacity);
        if (result == null) {
            final Queue<ByteBuffer> shared = direct ? theSharedDirect : theSharedHeap;
            // The shared cache's iterator could give one buffer to two threads, so its takes are
            // serialised; a thread's own cache needs no lock.
            synchronized (shared) {
                result = take(shared, capacity);
            }
            if (result != null) {
                theSharedCount.decrementAndGet();
            }
        }
        if (result == null) {
            final int size = Math.max(capacity, theMinimumCapacity);
            result = direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
        }
        result.clear().limit(capacity);
        return result;
    }

    private static ByteBuffer take(Queue<ByteBuffer> queue, int capacity) {
        final Iterator<ByteBuffer> it = queue.iterator();
        while (it.hasNext()) {
            final ByteBuffer buffer = it.next();
            if (buffer.capacity() >= capacity) {
                it.remove();
                return buffer;
            }
        }
        return null;
    }

    @Override
    public void release(ByteBuffer buffer) {
        if (buffer.capacity() > theMaximumCapacity) {
            return;
        }
        buffer.clear();
        final Queue<ByteBuffer> local = (buffer.isDirect() ? theDirect : theHeap).get();
        if (local.size() < thePerThreadMaximum) {
            local.add(buffer);
        }
        else if (theSharedCount.incrementAndGet() <= theSharedMaximum) {
            (buffer.isDirect() ? theSharedDirect : theSharedHeap).add(buffer);
        }
        else {
            theSharedCount.decrementAndGet();
        }
    }

    /**
     * Drops the buffers of the shared cache and of the calling thread's cache.
     */
    protected void destroy() {
        theSharedDirect.clear();
        theSharedHeap.clear();
        theSharedCount.set(0);
        theDirect.remove();
        theHeap.remove();
    }

    @Override
    public String toString() {
        return theName;
    }
}
