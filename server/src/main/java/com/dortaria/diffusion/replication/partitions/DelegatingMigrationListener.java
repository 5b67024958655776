package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.partition.MigrationListener;
import com.hazelcast.partition.MigrationState;
import com.hazelcast.partition.ReplicaMigrationEvent;

import net.jcip.annotations.ThreadSafe;

/**
 * A migration listener given to Hazelcast when its configuration is built,
 * which forwards events to a listener set once the server's components
 * exist. Events before then are dropped.
 */
@ThreadSafe
public final class DelegatingMigrationListener implements MigrationListener {

    private volatile MigrationListener delegate;

    /**
     * @param listener the listener to forward events to, or null for none
     */
    public void setDelegate(MigrationListener listener) {
        delegate = listener;
    }

    @Override
    public void migrationStarted(MigrationState state) {
        final MigrationListener listener = delegate;
        if (listener != null) {
            listener.migrationStarted(state);
        }
    }

    @Override
    public void migrationFinished(MigrationState state) {
        final MigrationListener listener = delegate;
        if (listener != null) {
            listener.migrationFinished(state);
        }
    }

    @Override
    public void replicaMigrationCompleted(ReplicaMigrationEvent event) {
        final MigrationListener listener = delegate;
        if (listener != null) {
            listener.replicaMigrationCompleted(event);
        }
    }

    @Override
    public void replicaMigrationFailed(ReplicaMigrationEvent event) {
        final MigrationListener listener = delegate;
        if (listener != null) {
            listener.replicaMigrationFailed(event);
        }
    }
}
