package com.dortaria.diffusion.multiplexer.server;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Chooses multiplexers in turn.
 *
 * @param <M> the multiplexer type
 */
@ThreadSafe
final class RoundRobinAlgorithm<M> implements LoadBalancerAlgorithm<M> {

    private final M[] theElements;
    private final AtomicInteger theNext = new AtomicInteger();

    /**
     * Constructor.
     *
     * @param elements the multiplexers, at least one
     */
    RoundRobinAlgorithm(M[] elements) {
        theElements = elements;
    }

    @Override
    public M next() {
        return theElements[Math.floorMod(theNext.getAndIncrement(), theElements.length)];
    }
}
