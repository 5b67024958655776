package com.dortaria.diffusion.usage.manager;

/**
 * Takes this instance's usage snapshots as it starts, periodically, and as
 * it stops. Each may be called once only.
 */
public interface UsageManager {

    /**
     * Take the start-up snapshot and schedule the periodic ones.
     */
    void startUp();

    /**
     * Stop the periodic snapshots and take the shutdown snapshot.
     */
    void shutdown();
}
