/*
 * Holds the thread settings: named pools in the order they were added, the name of the pool that
 * serves inbound work, and a background pool size. The inbound pool has to name a pool that
 * already exists, so addPool must come before setInboundPool. setLocked locks the pools together
 * with this object.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link ThreadsConfig}.
 */
public final class ThreadsConfigImpl extends ConfigImpl implements ThreadsConfig {

    /**
     * This stays null until setInboundPool succeeds.
     */
    private String inboundPool;

    private int backgroundPoolSize = 10;

    /**
     * The pools are keyed by trimmed name, and the LinkedHashMap keeps insertion order for
     * getPools.
     */
    private final Map<String, ThreadPoolConfigImpl> pools = new LinkedHashMap<>();

    @Override
    public String getInboundPool() {
        return inboundPool;
    }

    @Override
    public void setInboundPool(String inboundPool) throws ConfigException {
        failIfLocked();
        this.inboundPool = checkPool(inboundPool);
    }

    @Override
    public int getBackgroundPoolSize() {
        return backgroundPoolSize;
    }

    @Override
    public void setBackgroundPoolSize(int backgroundPoolSize) throws ConfigException {
        failIfLocked();
        this.backgroundPoolSize = checkRange("Background thread pool size", backgroundPoolSize, 1, Integer.MAX_VALUE);
    }

    @Override
    public List<ThreadPoolConfig> getPools() {
        // A copy is returned, so the caller can change the list without changing the pools held
        // here.
        return new ArrayList<>(pools.values());
    }

    @Override
    public ThreadPoolConfig getPool(String poolName) {
        return pools.get(poolName);
    }

    @Override
    public ThreadPoolConfig addPool(String poolName) throws ConfigException {
        failIfLocked();
        final ThreadPoolConfigImpl pool = new ThreadPoolConfigImpl(poolName);
        // The check uses the trimmed name, so " a " and "a" count as duplicates. A duplicate is
        // rejected and the existing pool stays as it was.
        if (pools.putIfAbsent(pool.getName(), pool) != null) {
            throw new ConfigException("Thread pool " + poolName + " is already defined");
        }
        return pool;
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // The lock is passed to every pool, so a pool's setSize and setQueueSize fail while this
        // config is locked.
        pools.values().forEach(pool -> pool.setLocked(locked));
    }

    private String checkPool(String poolName) throws ConfigException {
        final String trimmed = checkAndTrim("Inbound thread pool name", poolName);
        // The lookup uses the trimmed name, so " fast " matches a pool added as "fast" and "fast"
        // is stored.
        if (!pools.containsKey(trimmed)) {
            throw new ConfigException("Thread pool " + trimmed + " is not defined");
        }
        return trimmed;
    }
}
