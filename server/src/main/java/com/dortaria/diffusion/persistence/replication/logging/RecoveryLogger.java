package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * Interface for the recovery logger. This interface is designed to support logging asynchronously before or after an
 * action (usually in memory state change). All methods to perform logging provide an "after action". This is executed
 * after the in memory change is made or before the in memory change is made.
 *
 * In some implementations, the after action is executed on a different thread later.
 *
 * @see #executeInAfterActionOrderAsync
 */
public interface RecoveryLogger {

    /**
     * Logs an add to file. To be used for topics that can be added in memory first.
     *
     * @param operationType the OperationType.
     * @param topic the added topic.
     */
    void addTopic(OperationType operationType, BasicTopic topic);

    /**
     * Logs an add to persistence. To be used for topics that must be logged before being added in memory.
     *
     * The {@link CompletionStage} must be completed before the in memory change can made. For recovery logging
     * implementations where the after action is supplied later,  any IBytes parameter passed to this method
     * is copied in the logging thread.
     *
     * @param operationType the {@link OperationType}
     * @param topic the added topic.
     * @param value the current value of the added topic.
     * @param afterAction action to perform once the topic is added in memory, may be called async i.e. after topic
     * added. Whether this is the case or not depends on the implementation but it will run in the callers thread.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> addTopicAsync(
            OperationType operationType, BasicTopic topic, IBytes value, Runnable afterAction);

    /**
     * Logs a topic mapping record into the persistence layer.
     *
     * @param operationType the {@link OperationType}
     * @param oldState the old {@link TopicState}
     * @param topic the topic to map to this property.
     * @param afterAction action to perform after the property has been mapped in memory, may be called async i.e.
     * after topic added. Whether this is the case or not depends on the implementation but it will run in the
     * callers thread.
     * @return a future for when the operation is complete.
     */
    CompletionStage<Void> addMappingRecord(
        OperationType operationType, TopicState oldState, BasicTopic topic, Runnable afterAction);

    /**
     * Variant that is to be used when there is no action to perform after the topic has been added.
     *
     * @param operationType the {@link OperationType}
     * @param oldState the old {@link TopicState}
     * @param topic the topic to map to this property.
     */
    CompletionStage<Void> addMappingRecord(OperationType operationType, TopicState oldState, BasicTopic topic);

    /**
     * Logs a collection of new ids to file.
     *
     * @param operationType the {@link OperationType}
     * @param topics the topics to add.
     * @param afterAction action to perform after the topics have been promoted, may be called async i.e. after topics
     * are promoted. Whether this is the case or not depends on the implementation but it will run in the callers
     * thread.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> promoteFileRecoveredTopicsToCluster(
        OperationType operationType, List<? extends BasicTopic> topics, Runnable afterAction);

    /**
     * Logs the promotion of a time series topic to the cluster, with its events.
     *
     * @param operationType the {@link OperationType}
     * @param topic the time series topic.
     * @param values the events of the topic, which {@link #promoteFileRecoveredTopicsToCluster} reads from the
     * topic itself.
     * @param afterAction action to perform after the topic has been promoted.
     * @return a future for when the promotion is logged.
     */
    default CompletionStage<?> promoteTimeSeriesTopicToCluster(
        OperationType operationType, BasicTopic topic, List<IBytes> values, Runnable afterAction) {
        return promoteFileRecoveredTopicsToCluster(operationType, Collections.singletonList(topic), afterAction);
    }

    /**
     * Logs an update to a topic's value. To be used for topics that can be added in memory first.
     *
     * @param operationType the {@link OperationType}
     * @param topic the topic to update.
     * @param data the new value.
     * @exception NotPartitionOwnerException if the local partition is not the owner.
     */
    void updateValue(OperationType operationType, BasicTopic topic, IBytes data) throws NotPartitionOwnerException;

    /**
     * Logs an update to a topic's value. To be used for topics that can be added in memory first.
     *
     * @param operationType the OperationType.
     * @param topic the topic to update.
     * @param data the new delta.
     * @exception NotPartitionOwnerException if the local partition is not the owner.
     */
    void updateDelta(OperationType operationType, BasicTopic topic, IBytes data) throws NotPartitionOwnerException;

    /**
     * Logs an update to a topic's value asynchronously. Can be used for topics that must be logged before being
     * added in memory.
     *
     * The {@link CompletionStage} must be completed before the in memory change can made. For recovery logging
     * implementations where the after action is supplied later,  any IBytes parameter passed to this method
     * is copied in the logging thread.
     *
     * @param operationType the {@link OperationType}
     * @param topic the topic to update.
     * @param data the new value.
     * @param afterAction action to perform after the value has been updated in memory, may be called async i.e.
     * after topic added. Whether this is the case or not depends on the implementation but it will run in the
     * callers thread.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> updateValueAsync(
        OperationType operationType, BasicTopic topic, IBytes data, Runnable afterAction);

    /**
     * Logs an update to a topic's value asynchronously. Can be used for topics that must be logged before being added
     * in memory and will be applied to the previous value.
     *
     * The {@link CompletionStage} must be completed before the in memory change can made. For recovery logging
     * implementations where the after action is supplied later,  any IBytes parameter passed to this method
     * is copied in the logging thread.
     *
     * @param operationType the {@link OperationType}
     * @param topic the topic to update.
     * @param data the delta.
     * @param afterAction action to perform after the value has been updated in memory, may be called async i.e. after
     * topic added. Whether this is the case or not depends on the implementation but it will run in the callers
     * thread.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> updateDeltaAsync(
        OperationType operationType, BasicTopic topic, IBytes data, Runnable afterAction);

    /**
     * This method is to be used when a series of calls to updateValue or addTopic is made asynchronously. The topic
     * to order around must be supplied. It will be executed in the order required in the recovery file relative to
     * other topics that are logged asynchronously or in the order of {@link #addTopicAsync} or
     * {@link #updateValueAsync} if logging to a networked recovery logger.
     *
     * @param operationType the {@link OperationType}
     * @param topic the topic that the operation applies to, in case the implementation orders the operation.
     * @param afterAction action to perform after the value has been updated in memory, may be called async i.e. after
     * topic added. Whether this is the case or not depends on the implementation but it will run in the callers
     * thread.
     */
    void executeInAfterActionOrderAsync(final OperationType operationType, BasicTopic topic, Runnable afterAction);

    /**
     * Logs the removal of a collection of topics from file.
     *
     * @param operationType the {@link OperationType}
     * @param topics the topics to remove.
     */
    void removeNonReplicatedTopics(OperationType operationType, Collection<? extends BasicTopic> topics);

    /**
     * Logs the removal of topics before they are removed in memory. Loggers that log removals to
     * the cluster override this.
     *
     * @param operationType the {@link OperationType}
     * @param topics the topics to remove.
     * @exception NotPartitionOwnerException if the local partition is not the owner.
     */
    default void removeTopics(OperationType operationType, Collection<? extends BasicTopic> topics)
        throws NotPartitionOwnerException {
        removeNonReplicatedTopics(operationType, topics);
    }

    /**
     * Logs the removal of topics from file. Should only be used an in an after action.
     *
     * @param operationType the {@link OperationType}
     * @param topics the removed topics.
     * @param afterAction action to perform after the topics have been removed in memory, may be called async i.e.
     * after topic removed. Whether this is the case or not depends on the implementation but it will run in the
     * callers thread.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> removeTopicsAsync(
        OperationType operationType, Collection<? extends BasicTopic> topics, Runnable afterAction);

    /**
     * Logs the removal of topic from file. Should only be used an in an after action.
     *
     * @param operationType the {@link OperationType}
     * @param topic the topic to remove.
     * @param afterAction action to perform after the topic has been removed in memory, may be called async i.e.
     * after topic removed. Whether this is the case or not depends on the implementation but it will run in the
     * callers thread.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> removeTopicAsync(OperationType operationType, BasicTopic topic, Runnable afterAction);

    /**
     * Signals to the logger that file recovery is complete for the partition.
     *
     * @param partition the partition.
     * @return a future that completes when the logger has handled the signal.
     */
    CompletionStage<Void> markPartitionFileRecoveryComplete(int partition);

    /**
     * @param topic the topic to test.
     * @return true if the topic may be mapped to a partition we do not own.
     */
    boolean removalCanFail(BasicTopic topic);
}
