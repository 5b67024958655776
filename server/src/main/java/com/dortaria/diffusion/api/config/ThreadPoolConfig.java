package com.dortaria.diffusion.api.config;

/**
 * A named pool of threads with a queue of waiting tasks.
 */
public interface ThreadPoolConfig extends Config {

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the size.
     *
     * @return the size
     */
    int getSize();

    /**
     * Sets the size.
     *
     * @param size the size
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setSize(int size) throws ConfigException;

    /**
     * Returns the queue size.
     *
     * @return the queue size
     */
    int getQueueSize();

    /**
     * Sets the queue size.
     *
     * @param queueSize the queue size
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setQueueSize(int queueSize) throws ConfigException;
}
