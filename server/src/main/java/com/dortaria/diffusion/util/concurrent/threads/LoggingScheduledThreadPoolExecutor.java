package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scheduled thread pool that logs the exceptions that its tasks throw, which would otherwise be
 * kept silently in their futures.
 */
public final class LoggingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingScheduledThreadPoolExecutor.class);

    private final String theName;

    /**
     * Constructor.
     *
     * @param name the pool name, for logging
     * @param size the number of core threads
     * @param threadFactory creates the threads
     */
    public LoggingScheduledThreadPoolExecutor(String name, int size, ThreadFactory threadFactory) {
        super(size, threadFactory);
        theName = name;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        Throwable failure = t;
        if (failure == null && r instanceof Future && ((Future<?>) r).isDone()) {
            try {
                ((Future<?>) r).get();
            }
            catch (CancellationException e) {
                // Cancelled tasks are not failures.
            }
            catch (ExecutionException e) {
                failure = e.getCause();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (failure != null) {
            LOG.error("Task failed in thread pool {}", theName, failure);
        }
    }

    @Override
    public String toString() {
        return theName + super.toString();
    }
}
