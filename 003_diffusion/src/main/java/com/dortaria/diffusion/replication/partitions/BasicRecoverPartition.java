package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.TopicAddClusterRepartitionException;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcaster;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.SerialisedObjects;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

import org.slf4j.Logger;

/**
 * Basic implementation of {@link RecoverPartition} that recovers the
 * serialised objects of partition 0 and ignores other partitions.
 */
public class BasicRecoverPartition implements RecoverPartition {

    private static final Logger LOG = I18nLogger.getLogger(BasicRecoverPartition.class);

    private final PartitionLogOperations partitionLogOperations;
    private final ReplicationStreamBroadcaster replicationStreams;
    private final SerialisedObjectRestorer serialisedObjectRestorer;

    /**
     * Constructor.
     *
     * @param partitionLogOperations partition log operations
     * @param replicationStreams replication streams
     * @param serialisedObjectRestorer serialised object restorer
     */
    public BasicRecoverPartition(
        PartitionLogOperations partitionLogOperations,
        ReplicationStreamBroadcaster replicationStreams,
        SerialisedObjectRestorer serialisedObjectRestorer
    ) {
        this.partitionLogOperations = partitionLogOperations;
        this.replicationStreams = replicationStreams;
        this.serialisedObjectRestorer = serialisedObjectRestorer;
    }

    /**
     * Whether to process a partition.
     * <p>
     * You will want to override recoverPartition if you change this method.
     *
     * @param partition The partition ID
     * @return {@code true} if the partition should be processed
     */
    protected boolean processPartition(int partition) {
        // Only partition 0 carries serialised objects here. Every other partition is passed back
        // unchanged by onPartitionClaimed.
        return partition == 0;
    }

    /**
     * Recover partition data.
     *
     * <p>
     * This method is called by {@link #onPartitionClaimed} when recovering a
     * partition.
     * @param partitionLogOperations partition log operations
     * @param partitionGeneration partition generation
     * @return updated partition generation
     * @throws HazelcastInstanceNotActiveException if the local server is stopping
     * @throws NotPartitionOwnerException if the partition is lost during
     *     recovery
     */
    @SuppressWarnings("boxing")
    protected PartitionGeneration recoverPartition(
        PartitionLogOperations partitionLogOperations,
        PartitionGeneration partitionGeneration
    )
        throws HazelcastInstanceNotActiveException,
            NotPartitionOwnerException,
            TopicAddException {

        final int partition = partitionGeneration.getPartition();
        // This holds only while processPartition accepts nothing but 0. Widening processPartition
        // without overriding this method trips the assertion when assertions are enabled.
        assert partition == 0 : partitionGeneration;

        final SerialisedObjects serialisedObjects = partitionLogOperations
            .tryGetOwnedSerialisedObjects(partitionGeneration);

        // A null result means this server no longer owns the partition at this generation. The
        // exception makes onPartitionClaimed return the original generation without a recovered
        // event.
        if (serialisedObjects == null) {
            throw new NotPartitionOwnerException("Lost ownership of " + partitionGeneration);
        }
        serialisedObjectRestorer.recoverFromCluster(serialisedObjects.getAll());

        // The configuration-recovered event is sent only after the restore has returned. It comes
        // before the PARTITION_RECOVERED event sent by the caller.
        replicationStreams.broadcastPartitionEvent(new PartitionEvent(
            PartitionEvent.Type.PARTITION_0_CONFIGURATION_RECOVERED,
            partitionGeneration));
        return partitionGeneration;
    }

    @SuppressWarnings("boxing")
    @Override
    public final PartitionGeneration onPartitionClaimed(PartitionGeneration notification) {
        // Partitions that are not processed get no events at all.
        if (processPartition(notification.getPartition())) {
            LOG.trace("Recovering partition {}", notification);
            PartitionEvent event = new PartitionEvent(
                PartitionEvent.Type.PARTITION_GAINED,
                notification);
            // PARTITION_GAINED is always broadcast before recovery starts. PARTITION_RECOVERED
            // follows only if recovery succeeds, so listeners can see a gain with no recovery.
            replicationStreams.broadcastPartitionEvent(event);
            try {
                PartitionGeneration updatedNotification = recoverPartition(
                    partitionLogOperations,
                    notification);
                LOG.trace("Recovery of partition {} complete", notification);

                event = new PartitionEvent(
                    PartitionEvent.Type.PARTITION_RECOVERED,
                    updatedNotification);
                replicationStreams.broadcastPartitionEvent(event);
                return updatedNotification;
            }
            catch (NotPartitionOwnerException e) {
                // Every failure path falls through to return the generation as it was claimed.
                LOG.trace(
                    "Lost partition ownership while recovering {}",
                    notification,
                    e);
            }
            catch (HazelcastInstanceNotActiveException e) {
                LOG.trace(
                    "Attempted to recover partition {} after leaving the cluster",
                    notification);
            }
            catch (TopicAddClusterRepartitionException e) {
                // Repartition failures are traced, while other topic add failures are logged as
                // errors.
                LOG.trace(
                    "Failed to recover partition {} due to cluster repartition",
                    notification,
                    e);
            }
            catch (TopicAddException e) {
                LOG.error(
                    "CLUSTERING_FAILED_TO_RESTORE_PARTITION",
                    notification,
                    e);
            }
        }
        return notification;
    }
}
