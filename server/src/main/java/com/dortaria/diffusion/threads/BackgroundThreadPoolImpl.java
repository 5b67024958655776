/*
 * Owns the server's background scheduled thread pool, sized from the threads configuration.
 * Package code reaches the pool through getScheduledExecutorService. Disposal interrupts the pool
 * and waits a bounded time for its threads to end. The constructor's ByteBufferPool argument
 * orders disposal rather than feeding construction.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.LoggingScheduledThreadPoolExecutor;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * The server background thread pool.
 *
 */
public final class BackgroundThreadPoolImpl implements Disposable {
    private static final Logger LOG = I18nLogger.getLogger(BackgroundThreadPoolImpl.class);

    private final ScheduledThreadPoolExecutor executor;

    /**
     * Constructor.
     *
     * @param configuration                to determine pool-size
     * @param dependency                   not used for construction; makes this pool depend on the
     *                                     ByteBufferPool so it gets disposed first
     */
    public BackgroundThreadPoolImpl(ThreadsConfig configuration, ByteBufferPool dependency) {
        // The pool size comes straight from getBackgroundPoolSize, and every thread is named from
        // the same label as the executor.
        executor =
            new LoggingScheduledThreadPoolExecutor(
                "BackgroundThreadPool", configuration.getBackgroundPoolSize(), new ThreadFactoryImpl("BackgroundThreadPool"));
        // After shutdown, neither remaining delayed tasks nor periodic tasks are executed
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    /**
     * Callers get this same executor instance, so shutting it down in dispose affects every
     * holder.
     */
    ScheduledExecutorService getScheduledExecutorService() {
        return executor;
    }

    @Override
    public void dispose() {
        // shutdownNow interrupts running tasks and drops the queued ones rather than running them.
        executor.shutdownNow();

        try {
            // A false result means threads are still alive after the timeout; this is logged
            // rather than waited on further.
            if (!executor.awaitTermination(CommonThreadPools.THREAD_JOIN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                LOG.warn("THREAD_POOL_NOT_STOPPING", "Background Thread Pool", CommonThreadPools.THREAD_JOIN_TIMEOUT_MS);
            }
        } catch (InterruptedException e) {
            // Interruption while waiting is rethrown unchecked, so dispose declares no checked
            // exception.
            throw new DiffusionInterruptedException(e);
        }
    }
}
