package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Thread pools shared by the server's components.
 */
public interface CommonThreadPools {

    /**
     * How long to wait for a pool's threads to finish when it is stopped, in milliseconds.
     */
    long THREAD_JOIN_TIMEOUT_MS = 10_000L;

    /**
     * @return the pool for background and scheduled work
     */
    ScheduledExecutorService getBackgroundThreadPool();
}
