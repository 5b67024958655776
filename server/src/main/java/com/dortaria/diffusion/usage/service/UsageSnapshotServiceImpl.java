/*
 * Passes each snapshot straight to a repository and returns the repository's future. The injected
 * repository decides where snapshots go, for example local usage files or a provider link.
 */
package com.dortaria.diffusion.usage.service;

import com.dortaria.diffusion.usage.repository.UsageSnapshotRepository;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Saves usage snapshots to a repository.
 */
@Immutable
public final class UsageSnapshotServiceImpl implements UsageSnapshotService {

    private final UsageSnapshotRepository repository;

    /**
     * Constructor.
     *
     * @param repository the repository
     */
    public UsageSnapshotServiceImpl(UsageSnapshotRepository repository) {
        // A null repository fails at construction rather than when the first snapshot is saved.
        this.repository = Objects.requireNonNull(repository);
    }

    @Override
    public CompletableFuture<Void> save(UsageSnapshot usageSnapshot) {
        return repository.save(usageSnapshot);
    }
}
