/*
 * Declares how topic changes are logged: topic additions, full value updates, delta updates and
 * removals, each tagged with an OperationType. Most operations come in a blocking form and in an
 * Async form that returns a CompletionStage. close ends the logger.
 */
package com.dortaria.diffusion.persistence.file.logging;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

public interface FileLogger {
    void addTopic(OperationType operationType, BasicTopic topic);

    void updateValue(OperationType operationType, BasicTopic topic, IBytes value);

    void updateDelta(OperationType operationType, BasicTopic topic, IBytes delta);

    /**
     * The returned stage has a wildcard result type, so callers can only observe whether and when
     * the operation completed, not a value.
     */
    CompletionStage<?> addTopicAsync(OperationType operationType, BasicTopic topic);

    CompletionStage<?> updateValueAsync(OperationType operationType, BasicTopic topic, IBytes value);

    CompletionStage<?> updateDeltaAsync(OperationType operationType, BasicTopic topic, IBytes delta);

    /**
     * The wildcard element type lets a collection of any BasicTopic subtype be passed without
     * copying it.
     */
    void removeTopics(OperationType operationType, Collection<? extends BasicTopic> topics);

    CompletionStage<?> removeTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics);

    CompletionStage<?> removeTopicAsync(OperationType operationType, BasicTopic topic);

    void close();
}
