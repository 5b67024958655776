package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.persistence.PersistenceRestorer;
import com.dortaria.diffusion.persistence.PersistenceRestorerFactory;
import com.dortaria.diffusion.persistence.restore.PersistenceRestorerImpl;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.partitions.BasicRecoverPartition;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcaster;
import com.dortaria.diffusion.replication.topic.ClusterTopicSpecifications;
import com.dortaria.diffusion.replication.topic.InMemoryPersistenceIterator;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.topic.ReplicationTopicServices;

import java.util.List;

import org.slf4j.Logger;

/**
 * Recover a partition from the partition log.
 */
public final class TopicReplicationRecoverPartition extends BasicRecoverPartition {

    private static final Logger LOG = I18nLogger.getLogger(TopicReplicationRecoverPartition.class);

    private final PersistenceRestorerFactory restorerFactory;
    private final ReplicationTopicServices topicServices;
    private final ClusterTopicSpecifications topicSpecifications;

    /**
     * Constructs a {@link TopicReplicationRecoverPartition} for recovery of a partition.
     *
     * @param partitionLogOperations The partition log operations.
     * @param replicationStreams    The replication stream broadcaster.
     * @param topicServices         The topics services.
     * @param topicSpecifications   The topic specifications registry.
     * @param serialisedObjectRestorer The restorer for serialised objects.
     */
    public TopicReplicationRecoverPartition(
            PartitionLogOperations partitionLogOperations,
            ReplicationStreamBroadcaster replicationStreams,
            ReplicationTopicServices topicServices,
            ClusterTopicSpecifications topicSpecifications,
            SerialisedObjectRestorer serialisedObjectRestorer) {
        this(
                partitionLogOperations,
                replicationStreams,
                topicServices,
                PersistenceRestorerImpl::new,
                topicSpecifications,
                serialisedObjectRestorer);
    }

    /**
     * Constructor.
     *
     * @param partitionLogOperations The partition log operations.
     * @param replicationStreams The replication stream broadcaster.
     * @param topicServices The topics services.
     * @param restorerFactory The factory for making a {@link PersistenceRestorer}.
     * @param topicSpecifications The topic specifications registry.
     * @param serialisedObjectRestorer The restorer for serialised objects.
     */
    TopicReplicationRecoverPartition(
            PartitionLogOperations partitionLogOperations,
            ReplicationStreamBroadcaster replicationStreams,
            ReplicationTopicServices topicServices,
            PersistenceRestorerFactory restorerFactory,
            ClusterTopicSpecifications topicSpecifications,
            SerialisedObjectRestorer serialisedObjectRestorer) {
        super(partitionLogOperations, replicationStreams, serialisedObjectRestorer);
        this.restorerFactory = restorerFactory;
        this.topicServices = topicServices;
        this.topicSpecifications = topicSpecifications;
    }

    /**
     * Accepts every partition, so topic recovery runs for all of them. The base class check is
     * applied separately inside recoverPartition.
     */
    @Override
    protected boolean processPartition(int partition) {
        return true;
    }

    @Override
    protected PartitionGeneration recoverPartition(
            PartitionLogOperations operations,
            PartitionGeneration notification)
            throws NotPartitionOwnerException, TopicAddException {
        int partition = notification.getPartition();
        // Base recovery runs first, and only when the base class accepts the partition. Topic
        // recovery below runs either way.
        if (super.processPartition(partition)) {
            super.recoverPartition(operations, notification);
        }

        // Get copy of records and check that partition recovery is still allowed.
        // Failure to get records means ownership has changed.
        PersistenceRecords records = operations.tryGetOwnedPartitionRecords(notification);
        // Null means ownership was lost. Throwing here happens before any topic service is told
        // that recovery started.
        if (records == null) {
            throw new NotPartitionOwnerException("Lost ownership of " + notification);
        }

        // A new restorer is made for each recovery, tagged as a cluster recovery operation.
        PersistenceRestorer restorer = restorerFactory.newRestorer(OperationType.CLUSTER_RECOVERY);
        LOG.trace("Restoring partition {}", notification);
        // The topics returned here are handed back to onPartitionRecoveryComplete. If the restore
        // throws, the complete call is never made and the specifications are not cleared.
        List<UniversalTopic> existingTopics = topicServices.onPartitionRecoveryStarted(notification);
        try {
            restorer.restore(topicServices, new InMemoryPersistenceIterator(records));
        }
        catch (PersistenceException e) {
            // The checked persistence failure is wrapped as unchecked. Runtime exceptions from the
            // restore propagate unchanged.
            throw new IllegalStateException("Failed to recover partition " + notification, e);
        }

        // Clear the old topic specifications of the partition
        topicSpecifications.clearSpecifications(partition);

        // Old specifications are cleared only after a successful restore and before the completion
        // callback.
        return topicServices.onPartitionRecoveryComplete(
                notification,
                existingTopics);
    }
}
