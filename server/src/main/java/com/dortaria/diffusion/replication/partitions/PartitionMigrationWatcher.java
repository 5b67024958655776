package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.repackaged.picocontainer.Startable;
import com.hazelcast.partition.MigrationListener;
import com.hazelcast.partition.MigrationState;
import com.hazelcast.partition.ReplicaMigrationEvent;

import net.jcip.annotations.ThreadSafe;

/**
 * Claims each partition whose primary replica Hazelcast migrates to this
 * server, so that this server takes over its replicated state.
 */
@ThreadSafe
public final class PartitionMigrationWatcher implements MigrationListener, Startable {

    private static final I18nLogger LOG = I18nLogger.getLogger(PartitionMigrationWatcher.class);

    private final DelegatingMigrationListener delegatingListener;
    private final PartitionClaimer.PartitionClaimerSupplier partitionClaimer;

    /**
     * Constructor.
     *
     * @param delegatingListener the listener Hazelcast calls
     * @param partitionClaimer supplies the partition claimer
     */
    public PartitionMigrationWatcher(
        DelegatingMigrationListener delegatingListener,
        PartitionClaimer.PartitionClaimerSupplier partitionClaimer) {
        this.delegatingListener = delegatingListener;
        this.partitionClaimer = partitionClaimer;
    }

    @Override
    public void start() {
        delegatingListener.setDelegate(this);
    }

    @Override
    public void stop() {
        delegatingListener.setDelegate(null);
    }

    @Override
    public void migrationStarted(MigrationState state) {
        LOG.debug("Partition migration started: {}", state);
    }

    @Override
    public void migrationFinished(MigrationState state) {
        LOG.debug("Partition migration finished: {}", state);
    }

    @Override
    public void replicaMigrationCompleted(ReplicaMigrationEvent event) {
        if (event.getReplicaIndex() == 0 &&
            event.getDestination() != null &&
            event.getDestination().localMember()) {
            partitionClaimer.get().claimPartition(event.getPartitionId());
        }
    }

    @Override
    public void replicaMigrationFailed(ReplicaMigrationEvent event) {
        LOG.debug("Migration of partition {} replica {} failed", event.getPartitionId(), event.getReplicaIndex());
    }
}
