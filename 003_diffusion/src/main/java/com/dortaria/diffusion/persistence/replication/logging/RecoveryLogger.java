package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * Recovery logging.
 */
public interface RecoveryLogger {

    /**
     * To be called immediately before a topic is added to the topic tree.
     *
     * @param operationType the operation type
     * @param topic the newly created topic
     * @throws NotPartitionOwnerException if not the partition owner
     */
    void addTopic(OperationType operationType, BasicTopic topic) throws NotPartitionOwnerException;

    /**
     * To be called in after-propagate of topic add.
     *
     * @param operationType the operation type
     * @param topic the newly created topic
     * @param value the initial value (if present)
     * @param afterAction the batch commit action
     * @return a completion stage
     */
    CompletionStage<?> addTopicAsync(
        OperationType operationType,
        BasicTopic topic,
        IBytes value,
        Runnable afterAction);

    /**
     * To be called in after-propagate of mapping record add.
     *
     * @param operationType the operation type
     * @param oldState the old state of the topic
     * @param topic the newly mapped topic
     * @param afterAction the batch commit action
     * @return a completion stage
     */
    CompletionStage<?> addMappingRecord(
        OperationType operationType,
        TopicState oldState,
        BasicTopic topic,
        Runnable afterAction);

    /**
     * To be called in after-propagate of time-series topic promotion.
     *
     * @param operationType the operation type
     * @param topicBeingMovedBack the time-series topic being promoted
     * @param values the initial values
     * @param afterAction the batch commit action
     * @return a completion stage
     */
    CompletionStage<?> promoteTimeSeriesTopicToCluster(
        OperationType operationType,
        BasicTopic topicBeingMovedBack,
        List<IBytes> values,
        Runnable afterAction);

    /**
     * To be called immediately before a value update is applied to a topic.
     *
     * @param operationType the operation type
     * @param topic the topic that will be updated
     * @param data the new value
     * @throws NotPartitionOwnerException if not the partition owner
     */
    void updateValue(OperationType operationType, BasicTopic topic, IBytes data) throws NotPartitionOwnerException;

    /**
     * To be called immediately before a delta update is applied to a topic.
     *
     * @param operationType the operation type
     * @param topic the topic that will be updated
     * @param data the delta data
     * @throws NotPartitionOwnerException if not the partition owner
     */
    void updateDelta(OperationType operationType, BasicTopic topic, IBytes data) throws NotPartitionOwnerException;

    /**
     * To be called in after-propagate of a value update.
     *
     * @param operationType the operation type
     * @param topic the updated topic
     * @param value the new value
     * @param afterAction the batch commit action
     * @return a completion stage
     */
    CompletionStage<?> updateValueAsync(
        OperationType operationType,
        BasicTopic topic,
        IBytes value,
        Runnable afterAction);

    /**
     * To be called in after-propagate of a delta update.
     *
     * @param operationType the operation type
     * @param topic the topic that will be updated
     * @param data the delta data
     * @param afterAction the batch commit action
     * @return a completion stage
     */
    CompletionStage<?> updateDeltaAsync(
        OperationType operationType,
        BasicTopic topic,
        IBytes data,
        Runnable afterAction);

    /**
     * To be called in after-propagate of an asynchronous topic operation that
     * results in no change to the topic state.
     *
     * @param operationType the operation type
     * @param topic the updated topic
     * @param afterAction the batch commit action
     */
    void executeInAfterActionOrderAsync(OperationType operationType, BasicTopic topic, Runnable afterAction);

    /**
     * To be called before a bulk topic removal.
     *
     * @param operationType the operation type
     * @param topics the topics to remove
     * @throws NotPartitionOwnerException if not the partition owner
     */
    void removeTopics(OperationType operationType, Collection<? extends BasicTopic> topics)
            throws NotPartitionOwnerException;

    /**
     * To be called in before-propagate of bulk topic removal.
     *
     * @param operationType the operation type
     * @param topics the topics to remove
     * @param beforeAction the batch commit action
     * @return a completion stage
     */
    CompletionStage<?> removeTopicsAsync(
        OperationType operationType,
        Collection<? extends BasicTopic> topics,
        Runnable beforeAction);

    /**
     * To be called in before-propagate of a topic removal.
     *
     * @param operationType the operation type
     * @param topic the topic being removed
     * @param beforeAction the batch commit action
     * @return a completion stage
     */
    CompletionStage<?> removeTopicAsync(OperationType operationType, BasicTopic topic, Runnable beforeAction);

    /**
     * Mark the recovery of a replicated topic's file log such that failover records can be written.
     *
     * @param partition the partition ID that finished recovery.
     * @return {@code true} if the failover records were written. {@code false} otherwise.
     */
    boolean markPartitionFileRecoveryComplete(int partition);
}
