package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.config.UsagePeriodicConfig;
import com.dortaria.diffusion.usage.service.UsageSnapshotService;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotCreator;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 * The {@link UsageProviderManager} of a provider.
 */
@ThreadSafe
public final class UsageProviderManagerImpl extends AbstractUsageManager implements UsageProviderManager {

    /**
     * Constructor.
     *
     * @param scheduledExecutorService runs the periodic snapshots
     * @param usageSnapshotCreator creates this instance's snapshots
     * @param usageSnapshotService sends this instance's snapshots
     * @param usagePeriodicConfig the period of the snapshots
     */
    public UsageProviderManagerImpl(
        ScheduledExecutorService scheduledExecutorService,
        UsageSnapshotCreator usageSnapshotCreator,
        UsageSnapshotService usageSnapshotService,
        UsagePeriodicConfig usagePeriodicConfig) {
        super(scheduledExecutorService, usageSnapshotCreator, usageSnapshotService, usagePeriodicConfig);
    }
}
