package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SelectorThreadPoolConfig;
import com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/** A mutable configuration for selector thread pools. */
@NotThreadSafe
public final class SelectorThreadPoolsConfigImpl extends ConfigImpl implements SelectorThreadPoolsConfig {
    /**
     * The map of thread pool name -> thread pool configuration.
     */
    private final ConcurrentHashMap<String, SelectorThreadPoolConfigImpl> map;

    /**
     * The name of the default pool. Initially this is the name of the
     * default pool added by the constructor.
     */
    private String theDefaultPoolName;

    /**
     * Set by {@link #addPool} upon modifications to the map.
     */
    private boolean anyInsertion;

    /** Constructor. */
    public SelectorThreadPoolsConfigImpl() {
        // A pool named "SelectorThreadPool" of size 1 is present from the start. This means
        // getDefaultPool names an existing pool even if addPool is never called.
        map = new ConcurrentHashMap<>();
        theDefaultPoolName = "SelectorThreadPool";
        anyInsertion = false;

        // Add a default pool, in case no others introduced.
        try {
            map.put("SelectorThreadPool",
                new SelectorThreadPoolConfigImpl(
                    "SelectorThreadPool",
                    1));
        }
        catch (ConfigException e) {
            // There shouldn't be problems with default name + size
            throw new IllegalStateException("Unable to construct the default selector thread pool config.");
        }
    }

    @Override
    public void setDefaultSelectorThreadPool(String defaultPoolName) throws ConfigException {
        failIfLocked();
        final String poolName = checkAndTrim("Default selector thread pool definition name", defaultPoolName);
        // The named pool must already exist. A default set before the first addPool is overwritten
        // by that call, because the first insertion always makes the added pool the default.
        if (getPool(poolName) == null) {
            throw new ConfigException("Thread Pool Definition " + poolName + " does not exist");
        }
        theDefaultPoolName = poolName;
    }

    @Override
    public SelectorThreadPoolConfig addPool(String name, int size) throws ConfigException {
        failIfLocked();
        final SelectorThreadPoolConfigImpl pool = new SelectorThreadPoolConfigImpl(name, size);
        // Re-adding a pool equal to the one already stored is accepted without change. The
        // returned object is then the new instance, while the map keeps the earlier one.
        if (!anyInsertion) {
            map.remove("SelectorThreadPool");
        }
        final SelectorThreadPoolConfigImpl existing = map.putIfAbsent(name, pool);

        if (existing != null && !existing.equals(pool)) {
            throw new ConfigException("Duplicate selector thread pool " + name);
        }

        // Only the first successful addPool does this. It makes the added pool the default and
        // drops the built-in pool unless it has the same name. For example, addPool("A", 2) leaves
        // the map holding only "A", with "A" as the default. Later additions leave the default
        // alone.
        if (!anyInsertion) {
            anyInsertion = true;
            theDefaultPoolName = name;
            if (!name.equals("SelectorThreadPool")) {
                map.remove("SelectorThreadPool");
            }
        }

        return pool;
    }

    @Override
    public String getDefaultPool() {
        return theDefaultPoolName;
    }

    @Override
    public SelectorThreadPoolConfig getPool(String poolName) {
        return map.get(poolName);
    }

    @Override
    public void setLocked(boolean locked) {
        // Inject the locked state into child items. Ordering, while important, is ok since new additions can't take
        // place when this object is locked.
        super.setLocked(locked);
        // Each pool is locked along with this object, so its own setters also refuse changes once
        // this object is locked.
        for (final SelectorThreadPoolConfigImpl pool : map.values()) {
            pool.setLocked(locked);
        }
    }

    /**
     * Return the total number of selector threads across all selector thread pools, intended for
     * internal "tuning" features such as a dynamic maximum selector thread pool size.
     * This total is not intended to be used as an administrative maximum value beyond which an
     * administrator may not configure the number of threads.
     *
     * @return the number of selector threads across all selector thread pools.
     */
    @Override
    public int getSelectorThreadCount() {
        // Adds the sizes of all pools. For example, pools of sizes 2 and 3 give 5, and the
        // built-in pool alone gives 1.
        return map.values().stream().mapToInt(SelectorThreadPoolConfigImpl::getSize).sum();
    }

    /**
     * For internal use of Diffusion tuning features.
     *
     * Replaces every configured pool with one of the same name and the given size.
     *
     * @param size number of threads to assign to each pool
     * @throws ConfigException if the size is invalid.
     */
    void setMaximumSize(int size) throws ConfigException {
        // All replacements are built before the map is touched. If the size is rejected by the
        // pool constructor, the existing pools stay as they were. Names are kept, so the default
        // pool name still refers to a present pool afterwards.
        List<SelectorThreadPoolConfigImpl> constrainedConfigurations = map.values().stream()
            .map(LambdaCheckedExceptionWorkarounds.rethrowFunction(old ->
                new SelectorThreadPoolConfigImpl(old.getName(), size)))
            .collect(Collectors.toList());

        map.clear();
        constrainedConfigurations.forEach(c -> {
                SelectorThreadPoolConfigImpl impl = map.put(c.getName(), c);
            });
    }
}
