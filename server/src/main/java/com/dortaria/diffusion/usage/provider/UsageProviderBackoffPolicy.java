package com.dortaria.diffusion.usage.provider;

/**
 * How long a provider waits before retrying a collector, and when it
 * switches to the next.
 */
public interface UsageProviderBackoffPolicy {

    /**
     * @return the seconds to wait before retrying the current collector, or
     *         -1 to switch to the next collector
     */
    long nextBackoff();

    /**
     * Start again: a collector has connected or the provider has switched.
     */
    void reset();
}
