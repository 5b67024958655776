package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPoolImpl;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Manager for all {@link ExecutionPool}s.
 */
@ThreadSafe
public final class ExecutionPoolManager implements Disposable {

    /**
     * Pools registered, by name.
     */
    @GuardedBy("this")
    private final Map<String, ExecutionPoolImpl> pools = new HashMap<>();

    /**
     * The configuration.
     */
    private final ThreadsConfig configuration;

    /**
     * The background scheduled executor passed to the pool threads.
     */
    private final ScheduledExecutorService backgroundExecutor;

    /**
     * Constructor.
     *
     * @param configuration                    mandatory configuration
     * @param backgroundThreadPool             the background thread pool
     */
    public ExecutionPoolManager(ThreadsConfig configuration, BackgroundThreadPoolImpl backgroundThreadPool) {
        this.configuration = configuration;
        backgroundExecutor = backgroundThreadPool.getScheduledExecutorService();
    }

    /**
     * Create or retrieve an inbound thread pool.
     *
     * @param name of the inbound thread pool
     * @return the {@link ExecutionPool}, creating if required.
     * @exception           IllegalStateException if the pool is not configured
     */
    @SuppressWarnings("PMD.UnnecessaryLocalBeforeReturn")
    public synchronized ExecutionPool getInboundThreadPool(String name) {
        // Pools are cached by name, so every call for a name returns the same started pool;
        // synchronization stops two callers from both creating it.
        ExecutionPool result = pools.get(name);
        if (result != null) {
            return result;
        }

        // Only names present in the configuration can create a pool; an unknown name throws rather
        // than getting a default pool.
        final ThreadPoolConfig poolConfiguration = configuration.getPool(name);
        if (poolConfiguration == null) {
            // Fail-fast
            throw new IllegalStateException("Inbound pool " + name + " not defined");
        }

        final ExecutionPoolImpl pool =
            new ExecutionPoolImpl(
                name,
                new ThreadFactoryImpl(name, TimeoutWheelThread::new),
                poolConfiguration.getSize(),
                poolConfiguration.getQueueSize());

        // Registered before start, so if start throws the pool is still in the map and dispose
        // will call stop on it.
        pools.put(name, pool);

        // postStart must follow start because the threads exist only then; the factory builds
        // TimeoutWheelThread instances, which the casts here and in dispose rely on.
        pool.start();

        // Complete the start-up of each pool thread
        pool.forEachThread((e, t) -> ((TimeoutWheelThread) t).postStart(backgroundExecutor, e));

        return pool;
    }

    /**
     * Stop all thread pools that are running.
     */
    @Override
    public synchronized void dispose() {
        // Each thread gets preStop before its pool stops, mirroring postStart. Clearing the map
        // afterwards means a later lookup would create and start a fresh pool.
        for (ExecutionPoolImpl pool : pools.values()) {
            pool.forEachThread((e, t) -> ((TimeoutWheelThread) t).preStop());
            pool.stop();
        }

        pools.clear();
    }
}
