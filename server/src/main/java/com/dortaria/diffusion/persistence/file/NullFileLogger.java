/*
 * Accepts every topic add, update and removal call and discards it, so nothing is ever written.
 * The synchronous methods return at once with no effect, and each asynchronous method returns an
 * already completed future. The constructor completes the persisted-topics-restored readiness
 * condition straight away, because this logger has no restore step that could complete it later.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link FileLogger} that does nothing.
 *
 */
@Immutable
public final class NullFileLogger implements FileLogger {

    /**
     * Constructor.
     *
     * @param readiness the readiness condition to complete immediately
     */
    public NullFileLogger(ReadinessConditions readiness) {
        // This is the only place the class completes the readiness condition, so it happens once,
        // at construction, before any other method can be called.
        readiness.persistedTopicsRestored().complete();
    }

    /**
     * Writes no record and raises no exception for any topic, including null.
     */
    @Override
    public void addTopic(OperationType operationType, BasicTopic topic) {

    }

    @Override
    public void updateValue(OperationType operationType, BasicTopic basicTopic, IBytes value) {

    }

    @Override
    public void updateDelta(OperationType operationType, BasicTopic basicTopic, IBytes delta) {

    }

    @Override
    public CompletionStage<Void> addTopicAsync(OperationType operationType, BasicTopic topic) {
        // Returns a future that has already completed, so callers chaining on it proceed as if the
        // write had finished.
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public CompletionStage<Void> addTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics) {
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public CompletionStage<Void> updateValueAsync(OperationType operationType, BasicTopic basicTopic, IBytes value) {
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public CompletionStage<Void> updateDeltaAsync(OperationType operationType, BasicTopic basicTopic, IBytes delta) {
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    /**
     * Nothing was stored, so there is nothing to remove.
     */
    @Override
    public void removeNonReplicatedTopics(OperationType operationType, Collection<? extends BasicTopic> tree) {

    }

    @Override
    public CompletionStage<Void> removeTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> tree) {
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public CompletionStage<Void> removeTopicAsync(OperationType operationType, BasicTopic topic) {
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    /**
     * Holds no channel or buffer, so closing has nothing to release and repeated calls are
     * harmless.
     */
    @Override
    public void close() {

    }

}
