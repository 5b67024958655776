package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.repository.UsageSnapshotRepository;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotType;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Saves a provider's usage snapshots by sending them over its link; the
 * shutdown snapshot closes the link.
 */
@Immutable
public final class UsageSnapshotRepositoryRemoteImpl implements UsageSnapshotRepository {

    private final UsageProviderLink link;

    /**
     * Constructor.
     *
     * @param link the link to the collectors
     */
    public UsageSnapshotRepositoryRemoteImpl(UsageProviderLink link) {
        this.link = Objects.requireNonNull(link);
    }

    @Override
    public CompletableFuture<Void> save(UsageSnapshot usageSnapshot) {
        if (usageSnapshot.getSampleSnapshot().getSampleSnapshotType() == SampleSnapshotType.SNAPSHOT_SHUTDOWN) {
            return link.close(usageSnapshot);
        }
        return link.sendSnapshot(usageSnapshot);
    }
}
