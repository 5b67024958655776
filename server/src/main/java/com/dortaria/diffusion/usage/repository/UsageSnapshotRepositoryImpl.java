/*
 * Saves this instance's snapshots by writing them to the usage files. The returned future is the
 * write's own future, so callers see the write's completion or failure directly.
 */
package com.dortaria.diffusion.usage.repository;

import com.dortaria.diffusion.usage.persistence.UsageFileSystem;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Saves usage snapshots to the usage files.
 */
@Immutable
public final class UsageSnapshotRepositoryImpl implements UsageSnapshotRepository {

    private final UsageFileSystem fileSystem;

    /**
     * Constructor.
     *
     * @param fileSystem the usage files
     */
    public UsageSnapshotRepositoryImpl(UsageFileSystem fileSystem) {
        // A null file system is rejected at construction instead of on the first save.
        this.fileSystem = Objects.requireNonNull(fileSystem);
    }

    @Override
    public CompletableFuture<Void> save(UsageSnapshot usageSnapshot) {
        return fileSystem.write(usageSnapshot);
    }
}
