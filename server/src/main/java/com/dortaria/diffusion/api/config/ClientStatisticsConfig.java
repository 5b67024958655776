package com.dortaria.diffusion.api.config;

/**
 * How often session counts are logged and reset.
 */
public interface ClientStatisticsConfig extends Config {

    /**
     * Returns the output frequency, in milliseconds.
     *
     * @return the output frequency in milliseconds
     */
    long getOutputFrequency();

    /**
     * Sets the output frequency, in milliseconds.
     *
     * @param outputFrequency the output frequency in milliseconds
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setOutputFrequency(long outputFrequency) throws ConfigException;

    /**
     * Returns the reset frequency, in milliseconds.
     *
     * @return the reset frequency in milliseconds
     */
    long getResetFrequency();

    /**
     * Sets the reset frequency, in milliseconds.
     *
     * @param resetFrequency the reset frequency in milliseconds
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setResetFrequency(long resetFrequency) throws ConfigException;
}
