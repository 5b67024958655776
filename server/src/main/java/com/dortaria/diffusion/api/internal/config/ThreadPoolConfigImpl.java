/*
 * Describes one named thread pool with a size, 10 by default, and a queue size that is unbounded
 * by default. The name is fixed at construction, and both sizes can be changed only while the
 * config is unlocked.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;

/**
 * Implementation of {@link ThreadPoolConfig}.
 */
public final class ThreadPoolConfigImpl extends ConfigImpl implements ThreadPoolConfig {

    private final String name;

    private int size = 10;

    /**
     * Integer.MAX_VALUE is the default, which in effect leaves the queue unbounded.
     */
    private int queueSize = Integer.MAX_VALUE;

    /**
     * Constructor.
     *
     * @param name the pool name
     * @throws ConfigException if the name is blank
     */
    ThreadPoolConfigImpl(String name) throws ConfigException {
        // The trimmed name is the one stored, and ThreadsConfigImpl uses it as the key of its pool
        // map.
        this.name = checkAndTrim("Thread pool name", name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void setSize(int size) throws ConfigException {
        failIfLocked();
        // Any size from 1 up is accepted; zero or a negative value throws ConfigException.
        this.size = checkRange("Thread pool size", size, 1, Integer.MAX_VALUE);
    }

    @Override
    public int getQueueSize() {
        return queueSize;
    }

    @Override
    public void setQueueSize(int queueSize) throws ConfigException {
        failIfLocked();
        this.queueSize = checkRange("Thread pool queue size", queueSize, 1, Integer.MAX_VALUE);
    }
}
