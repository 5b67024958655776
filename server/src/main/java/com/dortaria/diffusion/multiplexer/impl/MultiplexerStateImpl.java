package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import com.dortaria.diffusion.utils.bytebuffer.ThreadSafeBufferPool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.IntFunction;

import net.jcip.annotations.NotThreadSafe;

/**
 * The registered clients of a multiplexer and the queue of clients waiting to write. Identities
 * are the smallest free indexes, so they stay dense and serve as bit indexes.
 */
@NotThreadSafe
@MultiplexerOnly
public abstract class MultiplexerStateImpl implements MultiplexerState {

    private static final int BUFFER_POOL_SIZE = 16;
    private static final int MAXIMUM_POOLED_BUFFER = 1 << 20;
    private static final int MINIMUM_BUFFER = 1024;

    private final String multiplexerName;
    private final MultiplexerRecorder recorder;
    private final Clients clients = new Clients();
    private final BitSet queued = new BitSet();
    private final ArrayDeque<MultiplexerClientState> processingQueue = new ArrayDeque<>();
    private final ByteBufferPool byteBufferPool;
    private int peakClientCount;

    /**
     * Constructor.
     *
     * @param multiplexerName the name of the multiplexer
     * @param recorder counts the multiplexer's work
     */
    protected MultiplexerStateImpl(String multiplexerName, MultiplexerRecorder recorder) {
        this.multiplexerName = multiplexerName;
        this.recorder = recorder;
        byteBufferPool = new ThreadSafeBufferPool(
            BUFFER_POOL_SIZE, BUFFER_POOL_SIZE, MAXIMUM_POOLED_BUFFER, 0, MINIMUM_BUFFER, multiplexerName);
    }

    @Override
    public final String getMultiplexerName() {
        return multiplexerName;
    }

    /**
     * @return the recorder of the multiplexer's work
     */
    public final MultiplexerRecorder getMultiplexerRecorder() {
        return recorder;
    }

    @Override
    public final ByteBufferPool getByteBufferPool() {
        return byteBufferPool;
    }

    @Override
    public int register(MultiplexerClientState client) {
        final int identity = clients.add(client);
        client.setIdentity(identity);
        peakClientCount = Math.max(peakClientCount, identity + 1);
        return identity;
    }

    @Override
    public void unregister(int identity) {
        final MultiplexerClientState client = clients.remove(identity);
        queued.clear(identity);
        if (client != null) {
            client.setIdentity(-1);
        }
    }

    /**
     * @param identity an identity
     * @return the client registered with the identity, or null
     */
    public final MultiplexerClientState getClient(int identity) {
        return clients.apply(identity);
    }

    /**
     * @return the registered clients, which can also be looked up by identity
     */
    public final Clients clients() {
        return clients;
    }

    /**
     * @return one more than the highest identity ever given, a size for per-client bit sets
     */
    protected final int peakClientCount() {
        return peakClientCount;
    }

    @Override
    public void queueForProcessing(MultiplexerClientState client) {
        final int identity = client.getIdentity();
        if (identity >= 0 && !queued.get(identity)) {
            queued.set(identity);
            processingQueue.add(client);
        }
    }

    /**
     * Queues the clients whose delay has passed. The base state delays no client.
     *
     * @param now the time in milliseconds
     * @return the time at which the next delayed client is due, or {@link Long#MAX_VALUE}
     */
    protected long queueDelayedClientsForProcessing(long now) {
        return Long.MAX_VALUE;
    }

    /**
     * Lets each queued client write its queued messages. Clients queued while this runs wait for
     * the next call.
     *
     * @param now the time in milliseconds
     * @return the number of clients processed
     */
    public final int processClients(long now) {
        int count = processingQueue.size();
        int processed = 0;
        while (count-- > 0) {
            final MultiplexerClientState client = processingQueue.poll();
            final int identity = client.getIdentity();
            if (identity >= 0 && queued.get(identity)) {
                queued.clear(identity);
                recorder.clientProcessed();
                client.processMessages(this, now);
                processed++;
            }
        }
        return processed;
    }

    /**
     * The registered clients, indexed by identity.
     */
    public static final class Clients implements Iterable<MultiplexerClientState>, IntFunction<MultiplexerClientState> {
        private final List<MultiplexerClientState> byIdentity = new ArrayList<>();
        private final BitSet free = new BitSet();

        private int add(MultiplexerClientState client) {
            final int identity = free.nextSetBit(0);
            if (identity < 0) {
                byIdentity.add(client);
                return byIdentity.size() - 1;
            }
            free.clear(identity);
            byIdentity.set(identity, client);
            return identity;
        }

        private MultiplexerClientState remove(int identity) {
            if (identity < 0 || identity >= byIdentity.size() || byIdentity.get(identity) == null) {
                return null;
            }
            free.set(identity);
            return byIdentity.set(identity, null);
        }

        @Override
        public MultiplexerClientState apply(int identity) {
            return identity >= 0 && identity < byIdentity.size() ? byIdentity.get(identity) : null;
        }

        /**
         * @return the number of registered clients
         */
        public int size() {
            return byIdentity.size() - free.cardinality();
        }

        @Override
        public Iterator<MultiplexerClientState> iterator() {
            return new Iterator<MultiplexerClientState>() {
                private int next = advance(0);

                private int advance(int from) {
                    int i = from;
                    while (i < byIdentity.size() && byIdentity.get(i) == null) {
                        i++;
                    }
                    return i;
                }

                @Override
                public boolean hasNext() {
                    return next < byIdentity.size();
                }

                @Override
                public MultiplexerClientState next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    final MultiplexerClientState result = byIdentity.get(next);
                    next = advance(next + 1);
                    return result;
                }
            };
        }
    }
}
