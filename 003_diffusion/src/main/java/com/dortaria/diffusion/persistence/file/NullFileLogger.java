/*
 * Satisfies the file logger contract without persisting anything. Construction marks persisted
 * topics as restored. The synchronous operations return without effect, and each asynchronous
 * operation returns a future that is already completed with null, so callers never wait on disk.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A file logger that does nothing.
 */
@Immutable
public final class NullFileLogger implements FileLogger {

    /**
     * Constructor.
     * @param readiness the conditions for readiness.
     */
    public NullFileLogger(ReadinessConditions readiness) {
        // Completes the restore readiness condition as soon as the logger is constructed, because
        // there are no persisted topics to restore.
        readiness.persistedTopicsRestored().complete();
    }

    @Override
    public void addTopic(OperationType operationType, BasicTopic topic) {
    }

    @Override
    public void updateValue(OperationType operationType, BasicTopic topic, IBytes next) {
    }

    @Override
    public void updateDelta(OperationType operationType, BasicTopic topic, IBytes next) {
    }

    @Override
    public CompletionStage<?> addTopicAsync(OperationType operationType, BasicTopic topic) {
        // Already completed with null, so stages chained on the result run immediately.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> updateValueAsync(OperationType operationType, BasicTopic topic, IBytes next) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> updateDeltaAsync(OperationType operationType, BasicTopic topic, IBytes next) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void removeTopics(OperationType operationType, Collection<? extends BasicTopic> topics) {
    }

    @Override
    public CompletionStage<?> removeTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics) {
        // Completed at once whatever the collection holds, including when it is empty.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> removeTopicAsync(OperationType operationType, BasicTopic topic) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Nothing is held open, so calling this more than once has no effect.
     */
    @Override
    public void close() {
    }
}
