package com.dortaria.diffusion.api.config;

/**
 * A named pool of selector threads that serve connections.
 */
public interface SelectorThreadPoolConfig extends Config {

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the size.
     *
     * @return the size
     */
    int getSize();
}
