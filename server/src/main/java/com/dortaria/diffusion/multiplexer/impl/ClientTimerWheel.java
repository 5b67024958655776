package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.BitSet;
import java.util.function.IntFunction;

import net.jcip.annotations.NotThreadSafe;

/**
 * Holds client identities for a short delay, in slots of one millisecond, and hands them back
 * once their time has come.
 */
@NotThreadSafe
@MultiplexerOnly
public final class ClientTimerWheel {

    /**
     * A wheel that holds nothing.
     */
    public static final ClientTimerWheel EMPTY = new ClientTimerWheel(0, 0L);

    /**
     * Told of each client whose delay has passed.
     *
     * @param <C> the type of client
     */
    @FunctionalInterface
    public interface ExpiryCallback<C> {

        /**
         * The delay of a client has passed.
         *
         * @param identity the identity of the client
         * @param client the client
         */
        void expired(int identity, C client);
    }

    private final BitSet[] slots;
    private final int mask;
    private final int maximumDelay;
    private final BitSet scheduled = new BitSet();
    private long currentTime;

    /**
     * Constructor.
     *
     * @param maximumDelay the longest delay in milliseconds
     * @param now the time in milliseconds
     */
    public ClientTimerWheel(int maximumDelay, long now) {
        this.maximumDelay = Math.max(0, maximumDelay);
        final int size = DiffusionMath.findNextPowerOfTwo(this.maximumDelay + 1);
        slots = new BitSet[size];
        for (int i = 0; i < size; i++) {
            slots[i] = new BitSet();
        }
        mask = size - 1;
        currentTime = now;
    }

    /**
     * Holds a client. A client already held keeps its first time.
     *
     * @param identity the identity of the client
     * @param delay the delay in milliseconds, at most the maximum delay
     */
    public void add(int identity, int delay) {
        if (this == EMPTY || scheduled.get(identity)) {
            return;
        }
        scheduled.set(identity);
        slots[(int) ((currentTime + Math.min(Math.max(delay, 1), maximumDelay)) & mask)].set(identity);
    }

    /**
     * Hands back the clients whose delay has passed.
     *
     * @param now the time in milliseconds
     * @param clients looks up a client by identity; null if it is no longer registered
     * @param callback told of each client still registered
     * @param <C> the type of client
     * @return the time at which the next client is due, or {@link Long#MAX_VALUE} if none is held
     */
    public <C> long drainExpired(long now, IntFunction<? extends C> clients, ExpiryCallback<C> callback) {
        if (scheduled.isEmpty()) {
            currentTime = Math.max(currentTime, now);
            return Long.MAX_VALUE;
        }
        final long steps = Math.min(now - currentTime, slots.length);
        for (long t = 1; t <= steps; t++) {
            final BitSet slot = slots[(int) ((currentTime + t) & mask)];
            for (int id = slot.nextSetBit(0); id >= 0; id = slot.nextSetBit(id + 1)) {
                scheduled.clear(id);
                final C client = clients.apply(id);
                if (client != null) {
                    callback.expired(id, client);
                }
            }
            slot.clear();
        }
        currentTime = Math.max(currentTime, now);
        for (int t = 1; t < slots.length; t++) {
            if (!slots[(int) ((currentTime + t) & mask)].isEmpty()) {
                return currentTime + t;
            }
        }
        return Long.MAX_VALUE;
    }
}
