package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * File recovery based implementation of the {@link RecoveryLogger}.<br>
 *
 * The {@link #executeInAfterActionOrderAsync} and {@link #markPartitionFileRecoveryComplete} perform no logging.
 * There is no support for promoting file recovered topics to the cluster.
 */
public class FileRecoveryLogger implements RecoveryLogger {
    /**
     * The {@link FileLogger}.
     */
    private final FileLogger fileLogger;

    /**
     * Constructor.
     *
     * @param fileLogger the {@link FileLogger}.
     */
    public FileRecoveryLogger(FileLogger fileLogger) {
        this.fileLogger = fileLogger;
    }

    /**
     * Delegates synchronously, and no after action is involved.
     */
    @Override
    public void addTopic(OperationType operationType, BasicTopic topic) {
        fileLogger.addTopic(operationType, topic);
    }

    @Override
    public CompletionStage<Void> addTopicAsync(
        OperationType operationType, BasicTopic topic, IBytes value, Runnable afterAction) {

        // The after action runs synchronously on the caller's thread before the file write is
        // requested. The returned stage tracks only the file write.
        afterAction.run();
        return logAddToFile(operationType, topic, value);
    }

    @Override
    public CompletionStage<Void> addMappingRecord(
        OperationType operationType, TopicState oldState, BasicTopic topic, Runnable afterAction) {

        // The after action runs even when the old state needs no mapping record.
        afterAction.run();
        return logMappingRecordToFile(operationType, oldState, topic);
    }

    @Override
    public CompletionStage<Void> addMappingRecord(OperationType operationType, TopicState oldState, BasicTopic topic) {
        return logMappingRecordToFile(operationType, oldState, topic);
    }

    /**
     * Always throws, and the after action is never run.
     */
    @Override
    public CompletionStage<Void> promoteFileRecoveredTopicsToCluster(
        OperationType operationType, List<? extends BasicTopic> topics, Runnable afterAction) {

        // not supported
        throw noSupportForReplicatedTopics();
    }

    @Override
    public void updateValue(OperationType operationType, BasicTopic topic, IBytes data)
        throws NotPartitionOwnerException {

        fileLogger.updateValue(operationType, topic, data);
    }

    @Override
    public CompletionStage<Void> updateValueAsync(
        OperationType operationType, BasicTopic topic, IBytes value, Runnable afterAction) {

        afterAction.run();
        return logValueToFile(operationType, topic, value);
    }

    @Override
    public void updateDelta(OperationType operationType, BasicTopic topic, IBytes data)
        throws NotPartitionOwnerException {

        fileLogger.updateDelta(operationType, topic, data);
    }

    @Override
    public CompletionStage<Void> updateDeltaAsync(
        OperationType operationType, BasicTopic topic, IBytes data, Runnable afterAction) {

        afterAction.run();
        return logDeltaToFile(operationType, topic, data);
    }

    /**
     * Runs the action immediately on the caller's thread.
     */
    @Override
    public void executeInAfterActionOrderAsync(OperationType operationType, BasicTopic topic, Runnable afterAction) {
        // no ordering needed with this logger, so the action runs directly
        afterAction.run();
    }

    @Override
    public void removeNonReplicatedTopics(OperationType operationType, Collection<? extends BasicTopic> topics) {
        fileLogger.removeNonReplicatedTopics(operationType, topics);
    }

    @Override
    public CompletionStage<Void> removeTopicsAsync(
        OperationType operationType, Collection<? extends BasicTopic> topics, Runnable afterAction) {

        afterAction.run();
        return logRemovesToFile(operationType, topics);
    }

    @Override
    public CompletionStage<Void> removeTopicAsync(OperationType operationType, BasicTopic topic, Runnable afterAction) {
        afterAction.run();
        return logRemoveToFile(operationType, topic);
    }

    /**
     * Always false, whatever the topic.
     */
    @Override
    public boolean removalCanFail(BasicTopic topic) {
        return false;
    }

    /**
     * Returns an already completed stage, and the partition is ignored.
     */
    @Override
    public CompletionStage<Void> markPartitionFileRecoveryComplete(int partition) {
        // nothing to do with this logger
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    /**
     * Logs a topic add to the file log.
     * 
     * @param operationType the {@link OperationType}
     * @param topic the topic.
     */
    protected final CompletionStage<Void> logAddToFile(OperationType operationType, BasicTopic topic) {
        return fileLogger.addTopicAsync(operationType, topic);
    }

    /**
     * Logs an add, followed by the value if there is one, to the file log.
     * 
     * @param operationType the {@link OperationType}
     * @param topic the topic.
     * @param valueToLog the value to be logged
     */
    protected final CompletionStage<Void> logAddToFile(OperationType operationType, BasicTopic topic,
        IBytes valueToLog) {

        // With no value, only the add record is logged.
        if (valueToLog == null) {
            return fileLogger.addTopicAsync(operationType, topic);
        }
        else {
            // The add is submitted before the value update, but only the value update's stage is
            // returned. Completion or failure of the add alone is not reported to the caller.
            @SuppressWarnings("unused")
            CompletionStage<Void> ignoreIntermediate = fileLogger.addTopicAsync(operationType, topic);
            return fileLogger.updateValueAsync(operationType, topic, valueToLog);
        }
    }

    /**
     * Logs a value update to the file log.
     *
     * @param operationType the {@link OperationType}
     * @param topic the topic.
     * @param data the value update.
     */
    protected final CompletionStage<Void> logValueToFile(OperationType operationType, BasicTopic topic, IBytes data) {
        return fileLogger.updateValueAsync(operationType, topic, data);
    }

    /**
     * Logs a delta update to the file log.
     *
     * @param operationType the {@link OperationType}
     * @param topic the topic.
     * @param data the delta update.
     */
    protected final CompletionStage<Void> logDeltaToFile(OperationType operationType, BasicTopic topic, IBytes data) {
        return fileLogger.updateDeltaAsync(operationType, topic, data);
    }

    /**
     * Logs the removal to the file log.
     * 
     * @param operationType the {@link OperationType}
     * @param removed The topics that have been removed.
     */
    protected final CompletionStage<Void> logRemovesToFile(
        OperationType operationType,
        Collection<? extends BasicTopic> removed) {

        return fileLogger.removeTopicsAsync(operationType, removed);
    }

    /**
     * Logs the removal to the file log.
     * 
     * @param operationType the {@link OperationType}
     * @param removed The topic that has been removed.
     */
    protected final CompletionStage<Void> logRemoveToFile(OperationType operationType, BasicTopic removed) {
        return fileLogger.removeTopicAsync(operationType, removed);
    }

    /**
     * Logs a mapping record to file if the old state requires one.
     *
     * @param operationType the {@link OperationType}
     * @param oldState the old {@link TopicState}
     * @param topic the topic.
     */
    protected final CompletionStage<Void> logMappingRecordToFile(
            OperationType operationType, TopicState oldState, BasicTopic topic) {

        // A mapping record is written as a topic add, and only when the old state asks for one.
        // Otherwise an already completed stage is returned, so callers can compose on the result
        // either way.
        if (oldState.requiresFileMappingRecord()) {
            return logAddToFile(operationType, topic);
        }
        else {
            return ConcurrencyUtilities.nullCompletedFuture();
        }
    }

    /**
     * Logs a collection of new ids to file.
     *
     * @param operationType the {@link OperationType}
     * @param topics the topics to add.
     */
    protected final CompletionStage<Void> logMappingRecordsToFile(
        OperationType operationType, Collection<? extends BasicTopic> topics) {

        // The whole collection is logged through one addTopicsAsync call.
        return fileLogger.addTopicsAsync(operationType, topics);
    }

    /**
     * The exception is returned rather than thrown, so call sites write "throw" and the compiler
     * sees the method end there.
     */
    private static UnsupportedOperationException noSupportForReplicatedTopics() {
        return new UnsupportedOperationException("NullRecoveryLogger doesn't support replicated topic operations");
    }
}
