package com.dortaria.diffusion.loadbalancing;

import com.dortaria.diffusion.time.SystemTime;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Chooses the same end point for as long as it is available, asking another
 * strategy for a new one when it is not. A choice is stale once an end point
 * has been added after it was made, since the new end point takes no share
 * of the load until the balancer is {@link #reset()}.
 *
 * @param <T> the type of the end points
 */
@ThreadSafe
public final class StickyLoadBalancer<T> implements LoadBalancingStrategy<T> {

    private final LoadBalancingStrategy<T> delegate;

    @GuardedBy("this")
    private T selected;

    @GuardedBy("this")
    private long selectedTime;

    @GuardedBy("this")
    private int staleCount;

    /**
     * Constructor.
     *
     * @param delegate the strategy that makes new choices
     */
    public StickyLoadBalancer(LoadBalancingStrategy<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized T select(EndPointBinding<T> binding) {
        if (selected != null && binding.isAvailable(selected)) {
            if (binding.lastAddedTime() > selectedTime) {
                staleCount++;
            }
            return selected;
        }
        selected = delegate.select(binding);
        selectedTime = SystemTime.currentTimeMillis();
        return selected;
    }

    /**
     * @return the number of stale choices made since the last reset
     */
    public synchronized int getStaleCount() {
        return staleCount;
    }

    /**
     * Forget the choice, so that the next is made afresh.
     */
    public synchronized void reset() {
        selected = null;
        staleCount = 0;
    }
}
