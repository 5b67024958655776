package com.dortaria.diffusion.usage.provider;

/**
 * Listens to the connections to the collectors.
 */
public interface UsageProviderCollectorListener {

    /**
     * A collector has connected.
     *
     * @param index the index of the collector
     */
    void collectorActive(int index);

    /**
     * The connection to a collector has been lost.
     *
     * @param index the index of the collector
     * @param message why it was lost
     */
    void collectorLost(int index, String message);
}
