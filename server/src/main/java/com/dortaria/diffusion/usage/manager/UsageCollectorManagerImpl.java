package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.config.UsagePeriodicConfig;
import com.dortaria.diffusion.usage.service.CollectedUsageSnapshotService;
import com.dortaria.diffusion.usage.service.UsageSnapshotService;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshotCreator;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotCreator;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 * The {@link UsageCollectorManager} of a collector. Snapshots that arrive
 * while it is not running are dropped.
 */
@ThreadSafe
public final class UsageCollectorManagerImpl extends AbstractUsageManager implements UsageCollectorManager {

    private final CollectedUsageSnapshotCreator collectedUsageSnapshotCreator;
    private final CollectedUsageSnapshotService collectedUsageSnapshotService;

    /**
     * Constructor.
     *
     * @param scheduledExecutorService runs the periodic snapshots
     * @param usageSnapshotCreator creates this instance's snapshots
     * @param usageSnapshotService saves this instance's snapshots
     * @param collectedUsageSnapshotCreator wraps collected snapshots
     * @param collectedUsageSnapshotService saves collected snapshots
     * @param usagePeriodicConfig the period of the snapshots
     */
    public UsageCollectorManagerImpl(
        ScheduledExecutorService scheduledExecutorService,
        UsageSnapshotCreator usageSnapshotCreator,
        UsageSnapshotService usageSnapshotService,
        CollectedUsageSnapshotCreator collectedUsageSnapshotCreator,
        CollectedUsageSnapshotService collectedUsageSnapshotService,
        UsagePeriodicConfig usagePeriodicConfig) {
        super(scheduledExecutorService, usageSnapshotCreator, usageSnapshotService, usagePeriodicConfig);
        this.collectedUsageSnapshotCreator = Objects.requireNonNull(collectedUsageSnapshotCreator);
        this.collectedUsageSnapshotService = Objects.requireNonNull(collectedUsageSnapshotService);
    }

    @Override
    public synchronized CompletableFuture<Void> saveCollectedUsageSnapshot(UsageSnapshot usageSnapshot) {
        if (!isRunning()) {
            return ConcurrencyUtilities.nullCompletedFuture();
        }
        return collectedUsageSnapshotService.saveCollectedUsageSnapshot(
            collectedUsageSnapshotCreator.apply(usageSnapshot));
    }
}
