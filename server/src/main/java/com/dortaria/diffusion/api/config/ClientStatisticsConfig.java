package com.dortaria.diffusion.api.config;

/**
 * How often session counts are logged and reset.
 */
public interface ClientStatisticsConfig extends Config {

    /**
     * Returns the output frequency.
     *
     * @return the output frequency
     */
    long getOutputFrequency();

    /**
     * Sets the output frequency.
     *
     * @param outputFrequency the output frequency
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setOutputFrequency(long outputFrequency) throws ConfigException;

    /**
     * Returns the reset frequency.
     *
     * @return the reset frequency
     */
    long getResetFrequency();

    /**
     * Sets the reset frequency.
     *
     * @param resetFrequency the reset frequency
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setResetFrequency(long resetFrequency) throws ConfigException;
}
