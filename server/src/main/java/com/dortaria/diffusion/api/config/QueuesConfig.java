package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * The queue definitions that connectors refer to by name.
 */
public interface QueuesConfig extends Config {

    /**
     * Returns the default queue.
     *
     * @return the default queue
     */
    String getDefaultQueue();

    /**
     * Sets the default queue.
     *
     * @param defaultQueue the default queue
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setDefaultQueue(String defaultQueue) throws ConfigException;

    /**
     * Returns the queue definitions in the order they were added.
     *
     * @return the queue definitions
     */
    List<QueueConfig> getQueues();

    /**
     * Returns a queue definition by name.
     *
     * @param name the queue name
     * @return the definition, or null if there is none of that name
     */
    QueueConfig getQueue(String name);

    /**
     * Adds a queue definition.
     *
     * @param name the queue name
     * @return the new definition
     * @throws ConfigException if the configuration is locked or the name is blank or already used
     */
    QueueConfig addQueue(String name) throws ConfigException;
}
