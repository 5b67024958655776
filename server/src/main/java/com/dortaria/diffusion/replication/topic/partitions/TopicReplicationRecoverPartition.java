package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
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

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;

/**
 * A recover partition implementation for handling cluster node failures
 * and cluster reconfigurations for topic replication.
 */
public final class TopicReplicationRecoverPartition extends BasicRecoverPartition {

    /**
     * Logger
     */
    private static final Logger LOG = I18nLogger.getLogger(TopicReplicationRecoverPartition.class);

    /** The persistence restorer factory. */
    private final PersistenceRestorerFactory restorerFactory;

    /**
     * The replication topic services
     */
    private final ReplicationTopicServices topicServices;

    /**
     * The cluster topic specifications
     */
    private final ClusterTopicSpecifications topicSpecifications;

    /**
     * Constructor.
     * @param partitionLogOperations the partition operations
     * @param replicationStreams the outbound replication streams
     * @param topicServices the topic services
     * @param topicSpecifications the cluster topic specification store
     * @param serialisedObjectRestorer the serialised object restorer
     */
    public TopicReplicationRecoverPartition(
        PartitionLogOperations partitionLogOperations,
        ReplicationStreamBroadcaster replicationStreams,
        ReplicationTopicServices topicServices,
        ClusterTopicSpecifications topicSpecifications,
        SerialisedObjectRestorer serialisedObjectRestorer) {

        // The public constructor uses PersistenceRestorerImpl as the restorer factory. The
        // package-private constructor lets a different factory be supplied.
        this(partitionLogOperations, replicationStreams,
            topicServices, PersistenceRestorerImpl::new,
            topicSpecifications, serialisedObjectRestorer);
    }

    /**
     * Constructor.
     * @param partitionLogOperations the partition operations
     * @param replicationStreams the outbound replication streams
     * @param topicServices the topic services
     * @param restorerFactory the persistence restorer factory
     * @param topicSpecifications the cluster topic specification store
     * @param serialisedObjectRestorer the serialised object restorer
     */
    TopicReplicationRecoverPartition(
        PartitionLogOperations partitionLogOperations,
        ReplicationStreamBroadcaster replicationStreams,
        ReplicationTopicServices topicServices,
        PersistenceRestorerFactory restorerFactory,
        ClusterTopicSpecifications topicSpecifications,
        SerialisedObjectRestorer serialisedObjectRestorer) {

        super(
            partitionLogOperations,
            replicationStreams,
            serialisedObjectRestorer);

        this.restorerFactory = restorerFactory;
        this.topicServices = topicServices;
        this.topicSpecifications = topicSpecifications;
    }

    /**
     * {@inheritDoc}
     * @see BasicRecoverPartition#processPartition(int)
     */
    @Override
    protected boolean processPartition(int partition) {
        // This subclass accepts every partition and filters none out.
        return true;
    }

    @Override
    protected PartitionGeneration recoverPartition(
            PartitionLogOperations partitionLogOperations,
            PartitionGeneration lastNotification) throws NotPartitionOwnerException {
        // The base recovery runs first, and the topic restore below then builds on it.
        super.recoverPartition(partitionLogOperations, lastNotification);

        // Records are returned only while this member still owns the partition for the given
        // generation. Null means ownership was lost, and recovery stops before any topic state is
        // touched or any specification is cleared.
        final PersistenceRecords records = partitionLogOperations.tryGetOwnedPartitionRecords(lastNotification);
        if (records == null) {
            throw new NotPartitionOwnerException("Lost ownership of " + lastNotification);
        }

        final PersistenceRestorer restorer =
            restorerFactory.newRestorer(OperationType.CLUSTER_RECOVERY);

        LOG.trace("Restoring partition {}", lastNotification);
        // Topics already present for the partition are captured before the restore begins, then
        // passed to onPartitionRecoveryComplete once the restore has run.
        final List<UniversalTopic> existingTopics = topicServices.onPartitionRecoveryStarted(lastNotification);

        try {
            // The topics are restored from an in-memory iterator over the owned records, using a
            // restorer created for the CLUSTER_RECOVERY operation type.
            restorer.restore(topicServices, new InMemoryPersistenceIterator(records));
        } catch (IOException e) {
            // An IOException is rethrown as an unchecked exception that names the generation. When
            // this happens, onPartitionRecoveryComplete is not called.
            throw new IllegalStateException("Failed to recover partition " + lastNotification, e);
        } finally {
            // Always clear the topic specification map, success or fail
            topicSpecifications.clearSpecifications(lastNotification.getPartition());
        }

        // This is reached only after a successful restore, and it returns whatever generation the
        // topic services report.
        return topicServices.onPartitionRecoveryComplete(lastNotification, existingTopics);
    }

}
