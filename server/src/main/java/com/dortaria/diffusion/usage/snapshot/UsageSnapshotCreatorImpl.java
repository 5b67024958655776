package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.usage.UsageType;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates the usage snapshots of this instance.
 */
@ThreadSafe
public final class UsageSnapshotCreatorImpl implements UsageSnapshotCreator {

    private final UsageType usageType;
    private final String instanceIdentifier;
    private final long instanceStartTime;
    private final LicenceQuery licenceQuery;
    private final String serverName;
    private final SampleSnapshotCreator sampleSnapshotCreator;

    /**
     * Constructor.
     *
     * @param usageType the usage type of the instance
     * @param instanceIdentifier the identifier of the instance
     * @param instanceStartTime the start time of the instance, in milliseconds
     * @param licenceQuery the licence
     * @param serverName the server name
     * @param sampleSnapshotCreator takes the sample snapshots
     */
    public UsageSnapshotCreatorImpl(
        UsageType usageType,
        String instanceIdentifier,
        long instanceStartTime,
        LicenceQuery licenceQuery,
        String serverName,
        SampleSnapshotCreator sampleSnapshotCreator) {
        this.usageType = Objects.requireNonNull(usageType);
        this.instanceIdentifier = Objects.requireNonNull(instanceIdentifier);
        this.instanceStartTime = instanceStartTime;
        this.licenceQuery = Objects.requireNonNull(licenceQuery);
        this.serverName = Objects.requireNonNull(serverName);
        this.sampleSnapshotCreator = Objects.requireNonNull(sampleSnapshotCreator);
    }

    @Override
    public UsageSnapshot apply(SampleSnapshotType type) {
        final SampleSnapshot samples;
        switch (type) {
        case SNAPSHOT_START_UP:
            samples = sampleSnapshotCreator.createStartupSampleSnapshot();
            break;
        case SNAPSHOT_PERIODIC:
            samples = sampleSnapshotCreator.createPeriodicSampleSnapshot();
            break;
        default:
            samples = sampleSnapshotCreator.createShutdownSampleSnapshot();
            break;
        }
        return new UsageSnapshot(
            usageType,
            licenceQuery.getUuid(),
            instanceIdentifier,
            instanceStartTime,
            serverName,
            samples);
    }
}
