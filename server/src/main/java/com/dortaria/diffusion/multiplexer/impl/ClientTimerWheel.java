package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.time.SystemTime;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.function.IntFunction;

import net.jcip.annotations.NotThreadSafe;

/**
 * Holds back clients for a time. A client already held back is not added again until it is
 * released.
 */
@NotThreadSafe
public final class ClientTimerWheel {

    /**
     * A timer that holds no clients.
     */
    public static final ClientTimerWheel EMPTY = new ClientTimerWheel(0, 0);

    /**
     * Receives a client whose delay has expired.
     *
     * @param <T> the client type
     */
    @FunctionalInterface
    public interface ExpiryCallback<T> {
        /**
         * @param identity the client's identity
         * @param client the client
         */
        void expired(int identity, T client);
    }

    private final int theMaximumDelay;
    private final ArrayDeque<long[]> theEntries;
    private final BitSet thePending = new BitSet();

    /**
     * Constructor.
     *
     * @param maximumDelayMillis the longest delay that will be added
     * @param initialCapacity the number of clients expected to be held at once
     */
    public ClientTimerWheel(int maximumDelayMillis, int initialCapacity) {
        theMaximumDelay = maximumDelayMillis;
        theEntries = new ArrayDeque<>(Math.max(initialCapacity, 16));
    }

    /**
     * Holds a client back.
     *
     * @param identity the client's identity
     * @param delayMillis the delay, at most the maximum delay
     */
    public void add(int identity, int delayMillis) {
        if (!thePending.get(identity)) {
            thePending.set(identity);
            final long deadline = SystemTime.currentTimeMillis() + Math.min(delayMillis, theMaximumDelay);
            // Deadlines only grow when every delay is the maximum; otherwise a later entry may
            // expire first, and is found by the full scan in drainExpired.
            theEntries.addLast(new long[] {deadline, identity});
        }
    }

    /**
     * Releases the clients whose delays have expired.
     *
     * @param <T> the client type
     * @param now the current time in milliseconds
     * @param clients finds a client by identity; null if it is no longer registered
     * @param callback receives each released client
     * @return the earliest deadline still held, or Long.MAX_VALUE if none
     */
    public <T> long drainExpired(long now, IntFunction<? extends T> clients, ExpiryCallback<T> callback) {
        long next = Long.MAX_VALUE;
        final int size = theEntries.size();
        for (int i = 0; i < size; i++) {
            final long[] entry = theEntries.pollFirst();
            final int identity = (int) entry[1];
            if (entry[0] <= now) {
                thePending.clear(identity);
                final T client = clients.apply(identity);
                if (client != null) {
                    callback.expired(identity, client);
                }
            }
            else {
                next = Math.min(next, entry[0]);
                theEntries.addLast(entry);
            }
        }
        return next;
    }
}
