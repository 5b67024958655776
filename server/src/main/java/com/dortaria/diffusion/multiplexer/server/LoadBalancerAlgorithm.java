package com.dortaria.diffusion.multiplexer.server;

/**
 * Chooses among a fixed set of multiplexers.
 *
 * @param <M> the multiplexer type
 */
public interface LoadBalancerAlgorithm<M> {

    /**
     * @return the next multiplexer to use
     */
    M next();
}
