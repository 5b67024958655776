package com.dortaria.diffusion.loadbalancing;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Chooses each available end point in turn.
 *
 * @param <T> the type of the end points
 */
@ThreadSafe
public final class RoundRobinLoadBalancer<T> implements LoadBalancingStrategy<T> {

    private final AtomicInteger next = new AtomicInteger();

    @Override
    public T select(EndPointBinding<T> binding) {
        final List<T> endPoints = binding.getAvailableEndPoints();
        if (endPoints.isEmpty()) {
            return null;
        }
        return endPoints.get(Math.floorMod(next.getAndIncrement(), endPoints.size()));
    }
}
