package com.dortaria.diffusion.usage.provider;

/**
 * Warns when a provider has had no collector for longer than its grace
 * interval.
 */
public interface UsageProviderGraceChecker {

    /**
     * Start timing a period with no collector.
     */
    void startChecking();

    /**
     * Stop timing: a collector has connected.
     */
    void stopChecking();

    /**
     * Stop timing for good.
     */
    void close();
}
