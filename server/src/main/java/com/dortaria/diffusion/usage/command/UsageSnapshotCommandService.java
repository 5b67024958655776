/*
 * Hands each usage snapshot that arrives with a session to the usage collector manager for saving,
 * and returns the manager's completion stage as the reply. The session description is not
 * consulted, so every session's snapshot is saved the same way.
 */
package com.dortaria.diffusion.usage.command;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.usage.manager.UsageCollectorManager;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the {@link UsageSnapshot usage snapshot} command service.
 *
 */
@Immutable
@SuppressWarnings("checkstyle:LineLength")
public final class UsageSnapshotCommandService implements Service<UsageSnapshot, Void, SessionDescription> {

    private final UsageCollectorManager usageCollectorManager;

    /**
     * Constructor with mandatory arguments.
     *
     * @param usageCollectorManager the {@link UsageCollectorManager usage collector manager}
     */
    public UsageSnapshotCommandService(UsageCollectorManager usageCollectorManager) {
        // A null manager fails here with NullPointerException, so onRequest can call it without a
        // check.
        this.usageCollectorManager = Objects.requireNonNull(usageCollectorManager);
    }

    @Override
    public CompletionStage<Void> onRequest(SessionDescription session, UsageSnapshot usageSnapshot) {
        // The reply completes only when the manager's save completes, so a failed save reaches the
        // requester through this stage.
        return usageCollectorManager.saveCollectedUsageSnapshot(usageSnapshot);
    }
}
