package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * {@link RecoveryLogger} implementation that only logs to a {@link FileLogger}
 */
public class FileRecoveryLogger implements RecoveryLogger {
    /**
     * The only sink: every add, update and remove in this class is written through this file
     * logger and nothing is replicated.
     */
    private final FileLogger fileLogger;

    /**
     * Construct
     *
     * @param fileLogger The file logger
     */
    public FileRecoveryLogger(FileLogger fileLogger) {
        this.fileLogger = fileLogger;
    }

    @Override
    public void addTopic(
            final OperationType operationType,
            final BasicTopic topic) throws NotPartitionOwnerException {
        // The synchronous variants have no commit action, so they only forward to the file logger
        // with the same arguments.
        fileLogger.addTopic(operationType, topic);
    }

    @Override
    public CompletionStage<?> addTopicAsync(
            OperationType operationType,
            BasicTopic topic,
            IBytes value,
            Runnable afterAction) {
        // The batch commit action runs on the caller's thread before the file write is started.
        // The returned stage tracks only the file write, not the action.
        afterAction.run();
        return logAddToFile(operationType, topic, value);
    }

    @Override
    public CompletionStage<?> addMappingRecord(
            OperationType operationType,
            TopicState oldState,
            BasicTopic topic,
            Runnable afterAction) {
        // The commit action runs even when the old state needs no mapping record and nothing is
        // written.
        afterAction.run();

        return logMappingRecordToFile(operationType, oldState, topic);
    }

    /**
     * Add the topic to the local file, if the old state requires a file
     * mapping record.
     *
     * @param operationType the operation type
     * @param oldState the old state of the topic
     * @param topic the topic that is being mapped to a local file
     * @return a future that is complete when the file record is logged
     *         or immediately otherwise
     */
    protected final CompletionStage<?> logMappingRecordToFile(
            OperationType operationType,
            TopicState oldState,
            BasicTopic topic) {
        if (oldState.requiresFileMappingRecord()) {
            return logAddToFile(operationType, topic);
        }

        // This stage is already complete with a null result, so callers can chain on it whether or
        // not a record was written.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> promoteTimeSeriesTopicToCluster(
            OperationType operationType,
            BasicTopic topicBeingMovedBack,
            List<IBytes> values,
            Runnable afterAction) {
        // This always throws, and the after action is never run, because this logger keeps topics
        // only in a local file.
        throw noSupportForReplicatedTopics();
    }

    @Override
    public void updateValue(
            final OperationType operationType,
            final BasicTopic topic,
            final IBytes data) throws NotPartitionOwnerException {
        fileLogger.updateValue(operationType, topic, data);
    }

    @Override
    public CompletionStage<?> updateValueAsync(
            OperationType operationType,
            BasicTopic topic,
            IBytes value,
            Runnable afterAction) {
        afterAction.run();
        // The stage completes when the file logger has taken the value write, not when the commit
        // action finishes.
        return logValueToFile(operationType, topic, value);
    }

    @Override
    public void updateDelta(
            final OperationType operationType,
            final BasicTopic topic,
            final IBytes data) throws NotPartitionOwnerException {
        fileLogger.updateDelta(operationType, topic, data);
    }

    @Override
    public CompletionStage<?> updateDeltaAsync(
            OperationType operationType,
            BasicTopic topic,
            IBytes data,
            Runnable afterAction) {
        afterAction.run();
        return logDeltaToFile(operationType, topic, data);
    }

    @Override
    public void executeInAfterActionOrderAsync(
            OperationType operationType,
            BasicTopic topic,
            Runnable afterAction) {
        // There is no state change to log, so only the commit action is run, and it runs
        // synchronously.
        afterAction.run();
    }

    @Override
    public void removeTopics(OperationType operationType, Collection<? extends BasicTopic> topics)
        throws NotPartitionOwnerException {
        fileLogger.removeTopics(operationType, topics);
    }

    @Override
    public CompletionStage<?> removeTopicsAsync(
            OperationType operationType,
            Collection<? extends BasicTopic> topics,
            Runnable beforeAction) {
        // Removals run the supplied action before logging, the reverse of adds and updates.
        // Callers pass a before-propagate action here.
        beforeAction.run();
        return logRemovesToFile(operationType, topics);
    }

    @Override
    public CompletionStage<?> removeTopicAsync(OperationType operationType, BasicTopic topic, Runnable beforeAction) {
        beforeAction.run();
        return logRemoveToFile(operationType, topic);
    }

    /**
     * Does nothing and returns {@code false}.
     */
    @Override
    public boolean markPartitionFileRecoveryComplete(int partition) {
        return false;
    }

    /**
     * Writes to a file logger. Does not log a value.
     *
     * @param operationType the operation type
     * @param topic the topic who's file is being logged
     */
    protected final CompletionStage<?> logAddToFile(
            OperationType operationType,
            BasicTopic topic) {
        return fileLogger.addTopicAsync(operationType, topic);
    }

    /**
     * Writes a topic and a value to a file log.
     *
     * @param operationType the operation type
     * @param topic the topic being logged
     * @param valueToLog optional value to be set for the topic in the file log
     */
    protected final CompletionStage<?> logAddToFile(
            OperationType operationType,
            BasicTopic topic,
            IBytes valueToLog) {
        // A null value means the add carried no initial value, so only the add record is written.
        if (valueToLog == null) {
            return fileLogger.addTopicAsync(operationType, topic);
        } else {
            // The add is issued before the value so the file logger receives them in that order.
            // The stage from the add is not returned. The caller waits only on the value write.
            fileLogger.addTopicAsync(operationType, topic);
            return fileLogger.updateValueAsync(operationType, topic, valueToLog);
        }
    }

    protected final CompletionStage<?> logValueToFile(
            OperationType operationType,
            BasicTopic topic,
            IBytes data) {
        return fileLogger.updateValueAsync(operationType, topic, data);
    }

    protected final CompletionStage<?> logDeltaToFile(
            OperationType operationType,
            BasicTopic topic,
            IBytes data) {
        return fileLogger.updateDeltaAsync(operationType, topic, data);
    }

    protected final CompletionStage<?> logRemovesToFile(
            OperationType operationType,
            Collection<? extends BasicTopic> topics) {
        return fileLogger.removeTopicsAsync(operationType, topics);
    }

    protected final CompletionStage<?> logRemoveToFile(OperationType operationType, BasicTopic topic) {
        return fileLogger.removeTopicAsync(operationType, topic);
    }

    private static UnsupportedOperationException noSupportForReplicatedTopics() {
        return new UnsupportedOperationException(
            "NullRecoveryLogger doesn't support replicated topic operations");
    }
}
