package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.util.concurrent.threads.LoggingScheduledThreadPoolExecutor;
import com.dortaria.diffusion.util.concurrent.threads.SafeScheduledExecutorService;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * The implementation of the server thread pools.
 *
 * Locking inherited from contained thread pool implementations.
 *
 */
@Immutable
public final class ServerThreadPoolManager implements ServerThreadPools, Disposable {
    private static final Logger LOG = I18nLogger.getLogger(ServerThreadPoolManager.class);

    /** File write thread pool size. */
    private static final int FILE_WRITE_POOL_SIZE =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.file_write_thread_pool.size", 2);

    private final ExecutionPoolManager executionPoolManager;

    private final ExecutionPool defaultInboundThreadPool;

    /**
     * The background thread pool that is used for all server events that do not need to be processed by
     * regular threads.
     */
    private final ScheduledExecutorService theBackgroundPool;

    /**
     * The completion thread pool for file operations.
     */
    private final ScheduledThreadPoolExecutor fileCompletionPool;

    /**
     * Safe wrapper of the file completion pool, used for file-write operations.
     */
    private final ExecutorService fileCompletionExecutor;

    /**
     * Constructor.
     *
     * @param configuration                the configuration
     * @param executionPoolManager         the {@link ExecutionPool} manager
     * @param backgroundThreadPool         the background thread pool to retrieve the {@link ScheduledExecutorService}
     */
    public ServerThreadPoolManager(
        ThreadsConfig configuration,
        ExecutionPoolManager executionPoolManager,
        BackgroundThreadPoolImpl backgroundThreadPool) {

        this.executionPoolManager = executionPoolManager;
        // The underlying executor is owned by BackgroundThreadPoolImpl and shut down there;
        // dispose here leaves it alone.
        theBackgroundPool =
            new SafeScheduledExecutorService(backgroundThreadPool.getScheduledExecutorService());
        // Created eagerly, so the constructor throws IllegalStateException if the configured
        // default inbound pool name is not defined.
        defaultInboundThreadPool = executionPoolManager.getInboundThreadPool(configuration.getInboundPool());
        fileCompletionPool =
            new LoggingScheduledThreadPoolExecutor(
                "FileCompletionThreadPool",
                FILE_WRITE_POOL_SIZE,
                new ThreadFactoryImpl("FileWriteThreadPool"));

        fileCompletionExecutor = new SafeScheduledExecutorService(fileCompletionPool);
    }

    @Override
    public void dispose() {
        // shutdown rather than shutdownNow, so file writes already queued may still complete
        // within the timeout. Inbound pools are stopped by ExecutionPoolManager, not here.
        fileCompletionPool.shutdown();
        try {
            // On timeout only a warning is logged; dispose still returns.
            if (!fileCompletionPool.awaitTermination(THREAD_JOIN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                LOG.warn("THREAD_POOL_NOT_STOPPING", "File completion thread pool", THREAD_JOIN_TIMEOUT_MS);
            }
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    @Override
    public ScheduledExecutorService getBackgroundThreadPool() {
        return theBackgroundPool;
    }

    @Override
    public ExecutionPool getInboundThreadPool(String poolName) {
        // A null name selects the default pool; any other name goes to the manager, which throws
        // if the name is not configured.
        if (poolName == null) {
            return defaultInboundThreadPool;
        }
        return executionPoolManager.getInboundThreadPool(poolName);
    }

    @Override
    public ExecutionPool getDefaultInboundThreadPool() {
        return defaultInboundThreadPool;
    }

    @Override
    public ExecutorService getFileWriteThreadPool() {
        return fileCompletionExecutor;
    }
}
