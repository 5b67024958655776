package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * The server thread pools.
 */
public interface ThreadsConfig extends Config {

    /**
     * Returns the inbound pool.
     *
     * @return the inbound pool
     */
    String getInboundPool();

    /**
     * Sets the inbound pool.
     *
     * @param inboundPool the inbound pool
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setInboundPool(String inboundPool) throws ConfigException;

    /**
     * Returns the background pool size.
     *
     * @return the background pool size
     */
    int getBackgroundPoolSize();

    /**
     * Sets the background pool size.
     *
     * @param backgroundPoolSize the background pool size
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setBackgroundPoolSize(int backgroundPoolSize) throws ConfigException;

    /**
     * Returns the thread pools in the order they were added.
     *
     * @return the thread pools
     */
    List<ThreadPoolConfig> getPools();

    /**
     * Returns a thread pool by name.
     *
     * @param name the pool name
     * @return the pool, or null if there is none of that name
     */
    ThreadPoolConfig getPool(String name);

    /**
     * Adds a thread pool.
     *
     * @param name the pool name
     * @return the new pool
     * @throws ConfigException if the configuration is locked or the name is blank or already used
     */
    ThreadPoolConfig addPool(String name) throws ConfigException;
}
