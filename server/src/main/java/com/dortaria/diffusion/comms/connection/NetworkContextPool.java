package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.io.nio.NetworkContext;

/**
 * Shares connections among the selectors of a pool.
 */
@FunctionalInterface
public interface NetworkContextPool {

    /**
     * @return the context of the selector for the next connection
     */
    NetworkContext next();
}
