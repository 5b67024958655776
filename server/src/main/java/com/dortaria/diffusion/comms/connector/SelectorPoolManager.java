package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.SelectorThreadPoolConfig;
import com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.NetworkStatisticsCollector;
import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Provider of a {@link NetworkContextPool}.
 *
 */
@ThreadSafe
public final class SelectorPoolManager implements NetworkContextPool, Disposable {

    /**
     * Configuration defining the required selector pools
     */
    private final SelectorThreadPoolsConfig config;

    /**
     * Factory to create {@link UnifiedSelector} instances
     */
    private final UnifiedSelectorFactory selectorFactory;

    /**
     * Pool of byte buffers shared by those {@link UnifiedSelector} instances
     */
    private final ByteBufferPool bufferPool;

    /**
     * Network statistics shared by those {@link UnifiedSelector} instances
     */
    private final NetworkStatisticsCollector networkStatistics;

    /**
     * Currently loaded selector pools
     */
    @GuardedBy("map") private final Map<String, UnifiedSelectorPoolImpl> map = new HashMap<>();

    /**
     * All the Unified Selectors created (for orderly shutdown)
     */
    @GuardedBy("map") private final List<UnifiedSelector> allSelectors = new ArrayList<>();

    /**
     * The pool used unless otherwise specified
     */
    @GuardedBy("this") private UnifiedSelectorPoolImpl defaultSelectorPool;

    /**
     * Create a {@link SelectorPoolManager}.
     */
    public SelectorPoolManager(
        SelectorThreadPoolsConfig config,
        UnifiedSelectorFactory selectorFactory,
        ByteBufferPool bufferPool,
        NetworkStatisticsCollector networkStatistics) {

        this.config = config;
        this.selectorFactory = selectorFactory;
        this.bufferPool = bufferPool;
        this.networkStatistics = networkStatistics;
    }

    NetworkContextPool getDefaultPool() throws APIException {
        synchronized (this) {
            // The default pool is created lazily, at most once. It is also cached in the map under
            // its configured name, so a connector naming that pool explicitly gets the same
            // instance.
            if (defaultSelectorPool == null) {
                defaultSelectorPool = createSelectorPool(config.getDefaultPool());
            }
            return defaultSelectorPool;
        }
    }

    /**
     * Create (if necessary) and return a {@link NetworkContextPool} for the specified pool definition.
     *
     * @return A pool created on demand associated with the specified configuration
     *
     * @throws APIException If the named pool is not defined in the {@link SelectorThreadPoolsConfig}
     */
    UnifiedSelectorPoolImpl createSelectorPool(String poolName) throws APIException {
        // Each named pool is built at most once. Later calls with the same name return the cached
        // pool, even after dispose.
        synchronized (map) {
            UnifiedSelectorPoolImpl existing = map.get(poolName);
            if (existing != null) {
                return existing;
            }

            SelectorThreadPoolConfig poolConfig = config.getPool(poolName);
            if (poolConfig == null) {
                throw new APIException("pool " + poolName + " has not been configured correctly");
            }

            List<NetworkContext> selectors = new ArrayList<>();
            // Threads are named "<pool> Thread_0", "<pool> Thread_1", and so on up to size minus
            // one.
            for (int i = 0; i < poolConfig.getSize(); i++) {
                UnifiedSelector selector = selectorFactory.createUnifiedSelector(poolName + " Thread_" + i);
                // Each selector is added to allSelectors as soon as it starts. If the factory
                // fails partway, dispose still stops the ones already started, but no pool is
                // cached, so the next call builds a fresh set.
                selector.start();
                selectors.add(new NetworkContext(selector, bufferPool, networkStatistics));
                allSelectors.add(selector);
            }

            UnifiedSelectorPoolImpl newPool = new UnifiedSelectorPoolImpl(selectors);
            map.put(poolName, newPool);
            return newPool;
        }
    }

    @Override
    public void dispose() {
        synchronized (map) {
            // Stops every selector ever created, including the default pool's. Cached pools stay
            // in the map.
            allSelectors.forEach(s -> s.stop(200000L));
        }
    }

    int numberOfPools() {
        synchronized (map) {
            return map.size();
        }
    }

    @Override
    public NetworkContext next() {
        // Lets the manager itself serve as a pool by delegating to the default pool and creating
        // it on first use. A missing default pool definition becomes IllegalStateException.
        try {
            return getDefaultPool().next();
        }
        catch (APIException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A round-robin pool of {@link NetworkContext}s.
     *
     */
    @ThreadSafe
    private static final class UnifiedSelectorPoolImpl implements NetworkContextPool {

        /**
         * Next index
         */
        private final AtomicInteger index = new AtomicInteger();

        /**
         * The selectors.
         */
        private final NetworkContext[] selectors;

        /**
         * Constructor.
         */
        UnifiedSelectorPoolImpl(List<NetworkContext> selectors) {
            // The array is a copy, so later changes to the passed list do not affect this pool.
            this.selectors = selectors.toArray(new NetworkContext[0]);
        }

        @Override
        public NetworkContext next() {
            // floorMod keeps the index non-negative once the counter wraps around
            return selectors[Math.floorMod(index.incrementAndGet(), selectors.length)];
        }
    }
}
