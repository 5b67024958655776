package com.dortaria.diffusion.api.config;

/**
 * A named definition of a session's outbound message queue.
 */
public interface QueueConfig extends Config {

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the maximum depth.
     *
     * @return the maximum depth
     */
    int getMaximumDepth();

    /**
     * Sets the maximum depth.
     *
     * @param maximumDepth the maximum depth
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setMaximumDepth(int maximumDepth) throws ConfigException;

    /**
     * Returns the maximum bytes, in bytes.
     *
     * @return the maximum bytes in bytes
     */
    long getMaximumBytes();

    /**
     * Sets the maximum bytes, in bytes.
     *
     * @param maximumBytes the maximum bytes in bytes
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setMaximumBytes(long maximumBytes) throws ConfigException;

    /**
     * Returns the conflates flag.
     *
     * @return the conflates flag
     */
    boolean isConflates();

    /**
     * Sets the conflates flag.
     *
     * @param conflates the conflates flag
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setConflates(boolean conflates) throws ConfigException;

    /**
     * Returns the lower threshold.
     *
     * @return the lower threshold
     */
    int getLowerThreshold();

    /**
     * Sets the lower threshold.
     *
     * @param lowerThreshold the lower threshold
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setLowerThreshold(int lowerThreshold) throws ConfigException;

    /**
     * Returns the upper threshold.
     *
     * @return the upper threshold
     */
    int getUpperThreshold();

    /**
     * Sets the upper threshold.
     *
     * @param upperThreshold the upper threshold
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setUpperThreshold(int upperThreshold) throws ConfigException;
}
