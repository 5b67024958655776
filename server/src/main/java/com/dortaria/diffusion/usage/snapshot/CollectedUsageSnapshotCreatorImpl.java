package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.licence.LicenceQuery;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * Wraps the usage snapshots that this collector receives, numbering them
 * from one.
 */
@ThreadSafe
public final class CollectedUsageSnapshotCreatorImpl implements CollectedUsageSnapshotCreator {

    private static final byte VERSION = 1;

    private final String instanceIdentifier;
    private final long instanceStartTime;
    private final LicenceQuery licenceQuery;
    private final String serverName;
    private final AtomicLong collectedCount = new AtomicLong();

    /**
     * Constructor.
     *
     * @param instanceIdentifier the identifier of the collector instance
     * @param instanceStartTime the start time of the collector instance
     * @param licenceQuery the collector's licence
     * @param serverName the collector's server name
     */
    public CollectedUsageSnapshotCreatorImpl(
        String instanceIdentifier,
        long instanceStartTime,
        LicenceQuery licenceQuery,
        String serverName) {
        this.instanceIdentifier = Objects.requireNonNull(instanceIdentifier);
        this.instanceStartTime = instanceStartTime;
        this.licenceQuery = Objects.requireNonNull(licenceQuery);
        this.serverName = Objects.requireNonNull(serverName);
    }

    @Override
    public CollectedUsageSnapshot apply(UsageSnapshot usageSnapshot) {
        return new CollectedUsageSnapshot(
            licenceQuery.getUuid(),
            instanceIdentifier,
            instanceStartTime,
            serverName,
            collectedCount.incrementAndGet(),
            System.currentTimeMillis(),
            usageSnapshot,
            VERSION);
    }
}
