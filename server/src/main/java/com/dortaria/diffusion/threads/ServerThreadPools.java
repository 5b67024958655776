package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.util.concurrent.ExecutorService;

/**
 * The server's thread pools.
 */
public interface ServerThreadPools extends CommonThreadPools {

    /**
     * @param poolName the name of a configured inbound pool, or null for the default one
     * @return the inbound pool
     * @throws IllegalStateException if no pool of that name is configured
     */
    ExecutionPool getInboundThreadPool(String poolName);

    /**
     * @return the default inbound pool
     */
    ExecutionPool getDefaultInboundThreadPool();

    /**
     * @return the pool for file writes
     */
    ExecutorService getFileWriteThreadPool();
}
