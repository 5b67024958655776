package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.repackaged.picocontainer.Startable;
import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.MigrationListener;
import com.hazelcast.partition.MigrationState;
import com.hazelcast.partition.Partition;
import com.hazelcast.partition.ReplicaMigrationEvent;

import net.jcip.annotations.ThreadSafe;

/**
 * Claims each partition whose primary replica Hazelcast assigns to this
 * server, so that this server takes over its replicated state: on start, the
 * partitions already assigned, which include those of the first assignment of
 * a new cluster and those migrated before the server's components existed;
 * then each partition migrated to this server.
 */
@ThreadSafe
public final class PartitionMigrationWatcher implements MigrationListener, Startable {

    private static final I18nLogger LOG = I18nLogger.getLogger(PartitionMigrationWatcher.class);

    private final DelegatingMigrationListener delegatingListener;
    private final PartitionClaimer.PartitionClaimerSupplier partitionClaimer;
    private final HazelcastInstance hazelcast;

    /**
     * Constructor.
     *
     * @param delegatingListener the listener Hazelcast calls
     * @param partitionClaimer supplies the partition claimer
     * @param hazelcast the Hazelcast instance, which assigns the partitions
     */
    public PartitionMigrationWatcher(
        DelegatingMigrationListener delegatingListener,
        PartitionClaimer.PartitionClaimerSupplier partitionClaimer,
        HazelcastInstance hazelcast) {
        this.delegatingListener = delegatingListener;
        this.partitionClaimer = partitionClaimer;
        this.hazelcast = hazelcast;
    }

    @Override
    public void start() {
        delegatingListener.setDelegate(this);
        for (Partition partition : hazelcast.getPartitionService().getPartitions()) {
            if (isLocal(partition.getOwner())) {
                partitionClaimer.get().claimPartition(partition.getPartitionId());
            }
        }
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
        if (event.getReplicaIndex() == 0 && isLocal(event.getDestination())) {
            partitionClaimer.get().claimPartition(event.getPartitionId());
        }
    }

    /**
     * Members in events from other members do not know that they are this one, so members are
     * told apart by their identifiers.
     */
    private boolean isLocal(Member member) {
        return member != null && member.getUuid().equals(hazelcast.getCluster().getLocalMember().getUuid());
    }

    @Override
    public void replicaMigrationFailed(ReplicaMigrationEvent event) {
        LOG.debug("Migration of partition {} replica {} failed", event.getPartitionId(), event.getReplicaIndex());
    }
}
