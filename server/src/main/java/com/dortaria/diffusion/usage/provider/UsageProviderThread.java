package com.dortaria.diffusion.usage.provider;

import java.util.concurrent.ScheduledFuture;

/**
 * The single thread on which a provider's collector connections run.
 */
public interface UsageProviderThread {

    /**
     * @param task the task to run
     */
    void execute(Runnable task);

    /**
     * @param task the task to run
     * @param afterSeconds the delay, in seconds
     * @return the scheduled task
     */
    ScheduledFuture<?> schedule(Runnable task, long afterSeconds);

    /**
     * Stop the thread.
     */
    void close();
}
