/*
 * Saves each collected snapshot by handing it to the collector's usage files. The returned future
 * is the write's own future, so it completes or fails exactly as the write does.
 */
package com.dortaria.diffusion.usage.repository;

import com.dortaria.diffusion.usage.persistence.UsageCollectorFileSystem;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Saves collected usage snapshots to the collector's usage files.
 */
@Immutable
public final class CollectedUsageSnapshotRepositoryImpl implements CollectedUsageSnapshotRepository {

    private final UsageCollectorFileSystem fileSystem;

    /**
     * Constructor.
     *
     * @param fileSystem the usage files
     */
    public CollectedUsageSnapshotRepositoryImpl(UsageCollectorFileSystem fileSystem) {
        // A null file system fails here, at construction, rather than at the first save.
        this.fileSystem = Objects.requireNonNull(fileSystem);
    }

    @Override
    public CompletableFuture<Void> save(CollectedUsageSnapshot collectedUsageSnapshot) {
        return fileSystem.write(collectedUsageSnapshot);
    }
}
