package com.dortaria.diffusion.api.config;

/**
 * The pools of selector threads that connectors use.
 */
public interface SelectorThreadPoolsConfig extends Config {

    /**
     * Names the pool used by connectors that name none.
     *
     * @param defaultPoolName the pool name
     * @throws ConfigException if the configuration is locked or no pool of that name exists
     */
    void setDefaultSelectorThreadPool(String defaultPoolName) throws ConfigException;

    /**
     * Adds a pool.
     *
     * @param name the pool name
     * @param size the number of threads
     * @return the new pool
     * @throws ConfigException if the configuration is locked, or a different pool has that name
     */
    SelectorThreadPoolConfig addPool(String name, int size) throws ConfigException;

    /**
     * Returns the name of the default pool.
     *
     * @return the pool name
     */
    String getDefaultPool();

    /**
     * Returns a pool by name.
     *
     * @param poolName the pool name
     * @return the pool, or null if there is none of that name
     */
    SelectorThreadPoolConfig getPool(String poolName);

    /**
     * Returns the number of selector threads of all pools.
     *
     * @return the number of threads
     */
    int getSelectorThreadCount();
}
