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

/**
 * The clients of a multiplexer and the queue of those waiting to be processed. Identities of
 * unregistered clients are reused.
 */
@MultiplexerOnly
public abstract class MultiplexerStateImpl implements MultiplexerState {

    private final String theName;
    private final MultiplexerRecorder theRecorder;
    private final ByteBufferPool theBufferPool;
    private final List<MultiplexerClientState> theClients = new ArrayList<>();
    private final ArrayDeque<Integer> theFreeIdentities = new ArrayDeque<>();
    private final Clients theClientView = new Clients();
    private ArrayDeque<MultiplexerClientState> theQueued = new ArrayDeque<>();
    private ArrayDeque<MultiplexerClientState> theProcessing = new ArrayDeque<>();
    private final BitSet theQueuedIdentities = new BitSet();
    private long theNextDelayedClientTime = Long.MAX_VALUE;

    /**
     * Constructor.
     *
     * @param name the name of the multiplexer
     * @param recorder the recorder of the multiplexer's progress
     */
    protected MultiplexerStateImpl(String name, MultiplexerRecorder recorder) {
        theName = name;
        theRecorder = recorder;
        theBufferPool = new ThreadSafeBufferPool(4, 32, 1 << 20, 0, 1024, name);
    }

    @Override
    public final String getMultiplexerName() {
        return theName;
    }

    @Override
    public final MultiplexerRecorder getMultiplexerRecorder() {
        return theRecorder;
    }

    @Override
    public final ByteBufferPool getByteBufferPool() {
        return theBufferPool;
    }

    @Override
    public int register(MultiplexerClientState client) {
        final int identity;
        if (theFreeIdentities.isEmpty()) {
            identity = theClients.size();
            theClients.add(client);
        }
        else {
            identity = theFreeIdentities.pop();
            theClients.set(identity, client);
        }
        client.setIdentity(identity);
        return identity;
    }

    @Override
    public void unregister(int identity) {
        final MultiplexerClientState client = getClient(identity);
        if (client != null) {
            client.setIdentity(-1);
            theClients.set(identity, null);
            theQueuedIdentities.clear(identity);
            theFreeIdentities.push(identity);
        }
    }

    /**
     * @param identity a client identity
     * @return the client, or null if no client has the identity
     */
    public final MultiplexerClientState getClient(int identity) {
        return identity >= 0 && identity < theClients.size() ? theClients.get(identity) : null;
    }

    /**
     * @return the registered clients, which can also be found by identity
     */
    public final Clients clients() {
        return theClientView;
    }

    /**
     * @return the highest identity given so far, or -1 if none
     */
    public final int getPeakClientId() {
        return theClients.size() - 1;
    }

    @Override
    public void queueForProcessing(MultiplexerClientState client) {
        final int identity = client.getIdentity();
        if (identity >= 0 && !theQueuedIdentities.get(identity)) {
            theQueuedIdentities.set(identity);
            theQueued.addLast(client);
        }
    }

    /**
     * Queues clients whose delays have expired. This state delays no clients.
     *
     * @param now the current time in milliseconds
     * @return the time at which a delayed client is next due, or Long.MAX_VALUE if none
     */
    protected long queueDelayedClientsForProcessing(long now) {
        return Long.MAX_VALUE;
    }

    /**
     * @return true if clients are queued for processing
     */
    public final boolean hasQueuedClients() {
        return !theQueued.isEmpty();
    }

    /**
     * Queues the delayed clients that are due, then processes the clients queued so far.
     * Clients queued while they are processed wait for the next call.
     *
     * @param now the current time in milliseconds
     * @return the number of clients processed
     */
    public final int processQueuedClients(long now) {
        theNextDelayedClientTime = queueDelayedClientsForProcessing(now);
        final ArrayDeque<MultiplexerClientState> batch = theQueued;
        theQueued = theProcessing;
        theProcessing = batch;
        int count = 0;
        MultiplexerClientState client;
        while ((client = batch.pollFirst()) != null) {
            final int identity = client.getIdentity();
            if (identity >= 0 && theQueuedIdentities.get(identity) && getClient(identity) == client) {
                theQueuedIdentities.clear(identity);
                client.process(this, now);
                count++;
            }
        }
        return count;
    }

    /**
     * @return the time at which a delayed client is next due, as of the last processing, or
     *         Long.MAX_VALUE if none
     */
    public final long getNextDelayedClientTime() {
        return theNextDelayedClientTime;
    }

    /**
     * The registered clients of a multiplexer.
     */
    public final class Clients implements Iterable<MultiplexerClientState>, IntFunction<MultiplexerClientState> {

        private Clients() {
        }

        @Override
        public MultiplexerClientState apply(int identity) {
            return getClient(identity);
        }

        @Override
        public Iterator<MultiplexerClientState> iterator() {
            return new Iterator<>() {
                private int theNext = advance(0);

                private int advance(int from) {
                    int i = from;
                    while (i < theClients.size() && theClients.get(i) == null) {
                        i++;
                    }
                    return i;
                }

                @Override
                public boolean hasNext() {
                    return theNext < theClients.size();
                }

                @Override
                public MultiplexerClientState next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    final MultiplexerClientState result = theClients.get(theNext);
                    theNext = advance(theNext + 1);
                    return result;
                }
            };
        }
    }
}
