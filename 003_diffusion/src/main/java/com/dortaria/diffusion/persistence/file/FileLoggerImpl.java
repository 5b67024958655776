/*
 * Turns topic add, update and remove events into persistence records and appends them to a
 * PersistenceFileStore. It does this either synchronously or by returning a CompletionStage. Each
 * topic specification is put into a shared PersistenceTopicSpecifications table. When put returns
 * a negative id, a TopicSpecificationRecord carrying the positive id is appended before the
 * AddTopicRecord, which refers to the same id. The first append failure sets a volatile disabled
 * flag, and close sets the same flag; after that every public method returns without writing.
 * Events from file recovery and events for non-persistent topics are never recorded.
 */
package com.dortaria.diffusion.persistence.file;

import static java.lang.Math.abs;
import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceTopicSpecifications;
import com.dortaria.diffusion.persistence.PersistenceTopicSpecificationsImpl;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord.UpdateType;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.Collection;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Persists logger calls to file store. This class also stores topic
 * specifications and an id mapping to the file store for later persistence.
 *
 */
@ThreadSafe
public final class FileLoggerImpl implements FileLogger {

    private static final Logger LOG = I18nLogger.getLogger(FileLoggerImpl.class);

    /**
     * Every record goes to this store. Its store id, cached in theStoreId, is put on each record.
     */
    private final PersistenceFileStore theLogger;

    /**
     * The lock covers put and the specification-record append together, so that record is passed
     * to the store before another thread can put into the table.
     */
    @GuardedBy("theTopicSpecifications")
    private final PersistenceTopicSpecifications theTopicSpecifications;

    private final int theStoreId;

    /**
     * Volatile, so a failure or close on one thread stops later calls on every thread. Nothing
     * here sets it back to false, so the logger stays disabled.
     */
    private volatile boolean thisIsDisabled = false;

    /**
     * Constructor.
     * @param fileStore file store.
     */
    public FileLoggerImpl(PersistenceFileStore fileStore) {
        this.theLogger = fileStore;
        this.theTopicSpecifications = new PersistenceTopicSpecificationsImpl();
        this.theStoreId = fileStore.getStoreId();
    }

    @Override
    public void addTopic(OperationType operationType, BasicTopic topic) {
        if (notPersists(operationType, topic)) {
            return;
        }

        final InternalTopicSpecification<?> specification = topic.getTopicSpecification();
        final TopicState topicState = topic.getTopicState();

        int specId;
        synchronized (theTopicSpecifications) {
            specId = theTopicSpecifications.put(specification);
            // A negative id makes the specification record go first. For example, -3 becomes id 3
            // in topicSpecificationRecord, and the add record below also uses abs(-3) = 3.
            if (specId < 0) {
                append(
                    topicSpecificationRecord(operationType, specification, topicState, specId));
                // If that append failed, handleFailure has disabled the logger, so no add record
                // is written without its specification.
                if (thisIsDisabled) {
                    return;
                }
            }
        }

        // Appended outside the lock, so writing the add record does not hold up other threads'
        // puts.
        append(
            addTopicRecord(operationType, topic, topicState, specId));
    }

    @Override
    public void updateValue(OperationType operationType, BasicTopic topic, IBytes value) {
        update(operationType, topic, UpdateType.VALUE, value);
    }

    @Override
    public void updateDelta(OperationType operationType, BasicTopic topic, IBytes value) {
        update(operationType, topic, UpdateType.DELTA, value);
    }

    private void update(OperationType operationType, BasicTopic topic, UpdateType updateType, IBytes value) {
        if (notPersists(operationType, topic)) {
            return;
        }

        append(
            updateTopicRecord(operationType, topic, updateType, value));
    }

    @Override
    public CompletionStage<?> addTopicAsync(OperationType operationType, BasicTopic topic) {
        if (notPersists(operationType, topic)) {
            return completedFuture(null);
        }

        final InternalTopicSpecification<?> specification = topic.getTopicSpecification();
        final TopicState topicState = topic.getTopicState();

        final int specId;
        synchronized (theTopicSpecifications) {
            specId = theTopicSpecifications.put(specification);
            if (specId < 0) {
                // The specification stage is discarded; only the add record's stage is returned. A
                // specification failure is handled inside appendAsync, and the add record is still
                // appended.
                appendAsync(
                    topicSpecificationRecord(operationType, specification, topicState, specId));
            }
        }

        return appendAsync(
            addTopicRecord(operationType, topic, topicState, specId));
    }

    @Override
    public CompletionStage<?> updateValueAsync(OperationType operationType, BasicTopic topic, IBytes value) {
        return updateAsync(operationType, topic, UpdateType.VALUE, value);
    }

    @Override
    public CompletionStage<?> updateDeltaAsync(OperationType operationType, BasicTopic topic, IBytes value) {
        return updateAsync(operationType, topic, UpdateType.DELTA, value);
    }

    private CompletionStage<?> updateAsync(OperationType operationType, BasicTopic topic, UpdateType updateType,
        IBytes value) {

        if (notPersists(operationType, topic)) {
            return completedFuture(null);
        }

        return appendAsync(
            updateTopicRecord(operationType, topic, updateType, value));
    }

    @Override
    public void removeTopics(
        OperationType operationType,
        Collection<? extends BasicTopic> topics) {

        // Blocks on the stage of the last removal only. An interrupt is rethrown as
        // DiffusionInterruptedException, while an execution failure is logged at trace level and
        // ignored.
        CompletionStage<?> result = removeTopicsAsync(operationType, topics);
        try {
            result.toCompletableFuture().get();
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        } catch (ExecutionException e) {
            // don't care
            LOG.trace("removeTopics failed", e);
        }
    }

    @Override
    public CompletionStage<?> removeTopicsAsync(
        OperationType operationType,
        Collection<? extends BasicTopic> topics) {

        // Removals start in stream order, and reduce keeps only the last stage, so the returned
        // stage tracks only the last removal. An empty collection, or one where every topic is
        // filtered out, gives an already completed stage.
        return topics
            .stream()
            .filter(t -> !notPersists(operationType, t))
            .map(t -> removeTopicAsync(operationType, t))
            .reduce((earlier, later) -> later)
            .orElse(completedFuture(null));
    }

    @Override
    public CompletionStage<?> removeTopicAsync(OperationType operationType, BasicTopic topic) {
        if (notPersists(operationType, topic)) {
            return completedFuture(null);
        }

        return doRemoveTopicAsync(operationType, topic);
    }

    private CompletionStage<?> doRemoveTopicAsync(OperationType operationType, BasicTopic topic) {
        // The stage from addTopicAsync is not kept, so the remove stage returned below does not
        // wait for it, and a failure there reaches only handleFailure.
        if (topic.getTopicState().requiresFileMappingRecord()) {
            // make sure we have the specification logged first
            addTopicAsync(operationType, topic);
        }

        return appendAsync(new RemoveTopicRecord(
            operationType,
            topic.getTopicState(),
            theStoreId,
            topic.getTopicId()));
    }

    @Override
    public void close() {
        // Only sets the disabled flag; theLogger is not closed here.
        thisIsDisabled = true;
    }

    private TopicSpecificationRecord topicSpecificationRecord(
        OperationType operationType,
        InternalTopicSpecification<?> specification,
        TopicState topicState,
        int specId) {

        // Callers pass specId only when it is negative, so negating it gives the record a positive
        // id.
        return new TopicSpecificationRecord(
            operationType,
            topicState,
            theStoreId,
            -specId,
            specification);
    }

    private AddTopicRecord addTopicRecord(OperationType operationType, BasicTopic topic, TopicState topicState,
        int specId) {
        // theStoreId is passed twice, once before the topic id and once before the specification
        // id. abs makes the specification id positive whether put returned a negative or a
        // positive value.
        return new AddTopicRecord(
            operationType,
            topicState,
            theStoreId,
            topic.getTopicId(),
            theStoreId,
            abs(specId),
            topic.getPath());
    }

    private UpdateTopicRecord updateTopicRecord(
        OperationType operationType,
        BasicTopic topic,
        UpdateType updateType,
        IBytes value) {
        return new UpdateTopicRecord(
            operationType,
            topic.getTopicState(),
            theStoreId,
            topic.getTopicId(),
            updateType,
            value);
    }

    /**
     * A synchronous failure is absorbed here after the logger is disabled, so callers of the void
     * methods never see a PersistenceException.
     */
    private void append(PersistenceRecord record) {
        try {
            theLogger.append(record);
        } catch (PersistenceException ex) {
            handleFailure(ex);
        }
    }

    /**
     * exceptionally turns any failure into a null result, so the returned stages complete normally
     * even when a write failed.
     */
    private CompletionStage<?> appendAsync(PersistenceRecord record) {
        return theLogger.appendAsync(record)
            .exceptionally(failure -> {
                handleFailure(failure);
                return null;
            });
    }

    /**
     * Logs the failure that first finds the logger enabled; failures after that are not logged.
     */
    private void handleFailure(Throwable failure) {
        if (!thisIsDisabled) {
            thisIsDisabled = true;
            LOG.error("PERSISTENCE_LOG_TO_FILE_FAILURE", failure);
        }
    }

    /**
     * Every public entry point checks this before building any record.
     */
    private boolean notPersists(OperationType operationType, BasicTopic topic) {
        return
            thisIsDisabled
            || operationType == OperationType.FILE_RECOVERY
            || !topic.isPersistent();
    }
}
