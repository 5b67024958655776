package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.util.concurrent.threads.LoggingScheduledThreadPoolExecutor;
import com.dortaria.diffusion.util.concurrent.threads.SafeScheduledExecutorService;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import net.jcip.annotations.Immutable;

/**
 * Main server thread pools.
 */
@Immutable
public final class ServerThreadPoolManager implements ServerThreadPools, Disposable {

    /**
     * Number of threads in File Write thread pool.
     */
    private static final int FILE_WRITE_POOL_SIZE =
            Integer.getInteger("diffusion.file_write_thread_pool.size", 2);

    private final ExecutionPoolManager executionPoolManager;
    private final ExecutionPool defaultInboundThreadPool;

    /**
     * The background thread pool.
     */
    private final ScheduledExecutorService theBackgroundPool;

    /**
     * The thread pool that handles the threads used to complete file IO
     * operations.
     */
    private final ScheduledThreadPoolExecutor fileCompletionPool;

    /**
     * Executor for file operations.
     */
    private final ExecutorService fileCompletionExecutor;

    /**
     * @param configuration the server config
     * @param executionPoolManager pool manager
     * @param backgroundThreadPool the backing executor for the background thread pool
     */
    public ServerThreadPoolManager(
            ThreadsConfig configuration,
            ExecutionPoolManager executionPoolManager,
            BackgroundThreadPoolImpl backgroundThreadPool) {

        this.executionPoolManager = executionPoolManager;
        // Callers receive this wrapper, never the backing executor itself. This class does not
        // shut the background pool down; dispose() only touches the file pool.
        theBackgroundPool = new SafeScheduledExecutorService(backgroundThreadPool.getScheduledExecutorService());
        // The default pool is looked up once, here, so getInboundThreadPool(null) and
        // getDefaultInboundThreadPool() always return this same instance.
        defaultInboundThreadPool = executionPoolManager.getInboundThreadPool(configuration.getInboundPool());

        //file writing threads used for reply completion.
        //A shutdown is requested on the pool but
        //waiting for the thread to exit is not required.
        fileCompletionPool = new LoggingScheduledThreadPoolExecutor(
                "FileCompletionThreadPool",
                FILE_WRITE_POOL_SIZE,
                new ThreadFactoryImpl("FileWriteThreadPool"));

        // Callers receive only the wrapper. Shutdown goes to the underlying pool in dispose().
        fileCompletionExecutor = new SafeScheduledExecutorService(fileCompletionPool);
    }

    @Override
    public void dispose() {
        // Rejects new tasks and returns without waiting for the file threads to exit. The inbound
        // and background pools are supplied from outside and are not shut down here.
        fileCompletionPool.shutdown();
    }

    @Override
    public ScheduledExecutorService getBackgroundThreadPool() {
        return theBackgroundPool;
    }

    @Override
    public ExecutionPool getInboundThreadPool(String poolName) {
        // A null name selects the pool resolved at construction, with no further lookup.
        if (poolName == null) {
            return defaultInboundThreadPool;
        } else {
            return executionPoolManager.getInboundThreadPool(poolName);
        }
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
