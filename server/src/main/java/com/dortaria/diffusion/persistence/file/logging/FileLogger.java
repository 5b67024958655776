package com.dortaria.diffusion.persistence.file.logging;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

/**
 * Interface for logging to file.
 */
public interface FileLogger {

    /**
     * Logs the addition of a topic to file.
     *
     * @param operationType the {@link OperationType}
     * @param topic the added topic.
     */
    void addTopic(OperationType operationType, BasicTopic topic);

    /**
     * Logs an update to a topic's value to file.
     *
     * @param operationType the {@link OperationType}
     * @param topic the updated topic.
     * @param data the new value.
     */
    void updateValue(OperationType operationType, BasicTopic topic, IBytes data);

    /**
     * Logs a delta update to a topic's value to file.
     *
     * @param operationType the {@link OperationType}
     * @param topic the updated topic.
     * @param delta the delta.
     */
    void updateDelta(OperationType operationType, BasicTopic topic, IBytes delta);

    /**
     * Logs the addition of a topic to file.
     *
     * @param operationType the {@link OperationType}
     * @param topic the added topic.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> addTopicAsync(OperationType operationType, BasicTopic topic);

    /**
     * Logs the addition of a collection of topics to file.
     *
     * @param operationType the {@link OperationType}
     * @param topics the added topics.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> addTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics);

    /**
     * Logs an update to a topic's value to file.
     *
     * @param operationType the {@link OperationType}
     * @param topic the updated topic.
     * @param data the new value.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> updateValueAsync(OperationType operationType, BasicTopic topic, IBytes data);

    /**
     * Logs a delta update to a topic's value to file.
     *
     * @param operationType the {@link OperationType}
     * @param topic the updated topic.
     * @param delta the delta.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> updateDeltaAsync(OperationType operationType, BasicTopic topic, IBytes delta);

    /**
     * Logs the removal of a collection of topics from file.
     *
     * @param operationType the {@link OperationType}
     * @param topics the removed topics.
     */
    void removeNonReplicatedTopics(OperationType operationType, Collection<? extends BasicTopic> topics);

    /**
     * Logs the removal of topics to file.
     *
     * @param operationType the {@link OperationType}
     * @param topics the removed topics.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> removeTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics);

    /**
     * Logs the removal of a topic to file.
     *
     * @param operationType the {@link OperationType}
     * @param topic the removed topic.
     * @return a future for when the file is updated.
     */
    CompletionStage<Void> removeTopicAsync(OperationType operationType, BasicTopic topic);

    /**
     * Closes this logger.
     */
    void close();

}
