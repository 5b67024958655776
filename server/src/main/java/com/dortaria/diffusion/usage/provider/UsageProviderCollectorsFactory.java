package com.dortaria.diffusion.usage.provider;

import java.util.List;

/**
 * Creates the connections to a provider's collectors.
 */
public interface UsageProviderCollectorsFactory {

    /**
     * @param listener the listener to the connections
     * @param providerThread the thread on which they run
     * @return the connections, in the order of the configured collectors
     */
    List<UsageProviderCollector> createCollectors(
        UsageProviderCollectorListener listener,
        UsageProviderThread providerThread);
}
