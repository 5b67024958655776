/*
 * Receives a collected usage snapshot, writes an info log entry when its sample is a start-up or
 * shutdown snapshot, and then passes the snapshot to the repository to be stored. The returned
 * future is the repository's own, so callers see the save's completion or failure directly.
 * Logging happens synchronously, before the save is started.
 */
package com.dortaria.diffusion.usage.service;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.repository.CollectedUsageSnapshotRepository;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshot;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotType;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Service for collected usage sample snapshots.
 */
@ThreadSafe
public final class CollectedUsageSnapshotServiceImpl implements CollectedUsageSnapshotService {
    /**
     * Logger
     */
    private static final Logger LOG = I18nLogger.getLogger(CollectedUsageSnapshotServiceImpl.class);

    /**
     * The repository used by this service.
     */
    private final CollectedUsageSnapshotRepository collectedUsageSnapshotRepository;

    /**
     * Constructor.
     *
     * @param collectedUsageSnapshotRepository the repository to be used.
     */
    public CollectedUsageSnapshotServiceImpl(
        CollectedUsageSnapshotRepository collectedUsageSnapshotRepository) {
        // Rejects a null repository when the service is built rather than on the first save.
        this.collectedUsageSnapshotRepository = Objects.requireNonNull(collectedUsageSnapshotRepository);
    }

    /**
     * {@inheritDoc}
     *
     * @param collectedUsageSnapshot the collected usage snapshot to save.  Never null.
     */
    @Override
    public CompletableFuture<Void> saveCollectedUsageSnapshot(CollectedUsageSnapshot collectedUsageSnapshot) {
        // The chain assumes each level is non-null; a NullPointerException here stops the call
        // before the repository is reached.
        final UsageSnapshot usageSnapshot = collectedUsageSnapshot.getCollectedUsageSnapshot();
        final SampleSnapshot sampleSnapshot = usageSnapshot.getSampleSnapshot();
        final SampleSnapshotType sampleSnapshotType = sampleSnapshot.getSampleSnapshotType();

        // Checking isInfoEnabled first skips the type tests and getter calls when info logging is
        // off. Periodic snapshots never reach the log.
        if (LOG.isInfoEnabled() &&
            (sampleSnapshotType == SampleSnapshotType.SNAPSHOT_START_UP ||
                sampleSnapshotType == SampleSnapshotType.SNAPSHOT_SHUTDOWN)) {
            // The lifecycle kind is passed as the word "start-up" or "shutdown", followed by the
            // server and instance fields and the snapshot's number and time.
            LOG.info(
                "USAGE_SNAPSHOT_LIFECYCLE_RECEIVED",
                sampleSnapshotType == SampleSnapshotType.SNAPSHOT_START_UP ? "start-up" : "shutdown",
                usageSnapshot.getServerName(),
                usageSnapshot.getInstanceIdentifier(),
                usageSnapshot.getInstanceStartTime(),
                sampleSnapshot.getSnapshotNumber(),
                sampleSnapshot.getSnapshotTime());
        }

        // Every snapshot is saved, whatever its type and whether or not it was logged.
        return collectedUsageSnapshotRepository.save(collectedUsageSnapshot);
    }
}
