package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcaster;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.SerialisedObjects;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * Actions:
 *
 * <ol>
 * <li>For a gained partition, if it is 0, recover configuration from the serialised objects.
 * </ol>
 */
public class BasicRecoverPartition implements RecoverPartition {
    private static final Logger LOG = I18nLogger.getLogger(BasicRecoverPartition.class);
    private final PartitionLogOperations partitionLogOperations;
    private final ReplicationStreamBroadcaster replicationStreams;
    private final SerialisedObjectRestorer serialisedObjectRestorer;

    /**
     * Constructor.
     *
     * @param partitionLogOperations the partition log operations
     * @param replicationStreams     the replication streams
     * @param serialisedObjectRestorer  the serialised object restorer
     */
    public BasicRecoverPartition(
            PartitionLogOperations partitionLogOperations,
            ReplicationStreamBroadcaster replicationStreams,
            SerialisedObjectRestorer serialisedObjectRestorer) {
        this.partitionLogOperations = partitionLogOperations;
        this.replicationStreams = replicationStreams;
        this.serialisedObjectRestorer = serialisedObjectRestorer;
    }

    /**
     * true if this partition needs processing.
     * @param partition the partition number
     * @return true if this partition needs processing
     */
    protected boolean processPartition(int partition) {
        // By default only partition 0 is processed. Subclasses can override this to recover other
        // partitions.
        return partition == 0;
    }

    /**
     * Recovers the given partition.
     * @param operations partition log operations
     * @param notification the generation
     * @return the generation
     * @throws HazelcastInstanceNotActiveException if the Hazelcast instance is no longer active
     * @throws NotPartitionOwnerException if the partition owner changes
     */
    protected PartitionGeneration recoverPartition(PartitionLogOperations operations, PartitionGeneration notification)
            throws HazelcastInstanceNotActiveException, NotPartitionOwnerException {
        // This check repeats the partition 0 test. A subclass that widens processPartition still
        // restores configuration only for partition 0 unless it also overrides this method.
        if (notification.getPartition() == 0) {
            // Recover configuration from persisted objects when partition0 is claimed.
            final SerialisedObjects serialisedObjects
                    = operations.tryGetOwnedSerialisedObjects(notification);
            // A null result means this server no longer owns the partition's serialised objects.
            // The exception is caught in onPartitionClaimed.
            if (serialisedObjects == null) {
                throw new NotPartitionOwnerException("Lost ownership of " + notification);
            }

            // Configuration is restored before the event below is broadcast, so listeners only see
            // PARTITION_0_CONFIGURATION_RECOVERED after it has been applied.
            this.serialisedObjectRestorer.recoverFromCluster(serialisedObjects.getAll());

            this.replicationStreams.broadcastPartitionEvent(
                    new PartitionEvent(
                            PartitionEvent.Type.PARTITION_0_CONFIGURATION_RECOVERED,
                            notification));
        }
        return notification;
    }

    @Override
    public final PartitionGeneration onPartitionClaimed(
            PartitionGeneration notification,
            Executor afterActionOrderExecutor) {
        if (processPartition(notification.getPartition())) {
            LOG.trace("Recovering partition {}", notification);

            // PARTITION_GAINED is broadcast before recovery starts, and it is sent even if
            // recovery then fails.
            this.replicationStreams.broadcastPartitionEvent(
                    new PartitionEvent(
                            PartitionEvent.Type.PARTITION_GAINED,
                            notification));

            try {
                final PartitionGeneration updatedNotification = recoverPartition(
                        this.partitionLogOperations,
                        notification);

                LOG.trace("Recovery of partition {} complete", notification);
                // PARTITION_RECOVERED goes through the after-action executor, so it follows any
                // earlier after actions queued there. It is never sent when recovery fails.
                afterActionOrderExecutor.execute(
                        () -> this.replicationStreams.broadcastPartitionEvent(
                                new PartitionEvent(PartitionEvent.Type.PARTITION_RECOVERED, updatedNotification)));

                return updatedNotification;
            } catch (NotPartitionOwnerException e) {
                // After either failure the original notification is returned and no
                // PARTITION_RECOVERED event is broadcast.
                LOG.trace("Lost partition ownership while recovering {}", notification, e);
            } catch (HazelcastInstanceNotActiveException e) {
                LOG.trace("Attempted to recover partition {} after leaving the cluster", notification);
            }
        }
        // Partitions that need no processing, and failed recoveries, return the notification
        // unchanged.
        return notification;
    }
}
