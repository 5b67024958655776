/*
 * Turns topic additions, value and delta updates, and removals into persistence records and
 * appends them to a PersistenceFileStore, either by calling the store's append directly or by
 * returning the stage from its appendAsync. A shared specification table gives each topic
 * specification an id; a negative id from put causes a TopicSpecificationRecord carrying the full
 * specification to be appended ahead of the AddTopicRecord that refers to it. Every public
 * operation first passes notPersists, which skips file-recovery operations, non-persistent topics,
 * reference topics and everything once the logger is disabled. The first append failure, or close,
 * sets the volatile disabled flag, after which no further records are appended.
 */
package com.dortaria.diffusion.persistence.file;

import static com.dortaria.diffusion.api.internal.topic.OperationType.FILE_RECOVERY;
import static com.dortaria.diffusion.persistence.records.UpdateTopicRecord.UpdateType.DELTA;
import static com.dortaria.diffusion.persistence.records.UpdateTopicRecord.UpdateType.VALUE;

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
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.Collection;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link FileLogger}.
 *
 */
@ThreadSafe
public final class FileLoggerImpl implements FileLogger {

    private static final Logger LOG = I18nLogger.getLogger(FileLoggerImpl.class);

    /**
     * The actual logger that handles persistence files.
     */
    private final PersistenceFileStore theLogger;

    /**
     * The topic specifications being logged in this file.
     */
    @GuardedBy("theTopicSpecifications")
    private final PersistenceTopicSpecifications theTopicSpecifications;

    /**
     * The context associated with the mapping store used for this file.
     */
    private final int theStoreId;

    /**
     * Whether this persistence logging has been disabled.
     */
    private volatile boolean thisIsDisabled;

    /**
     * Function to handle failures from the file store.
     */
    private final Function<Throwable, ? extends Void> onFailure;

    /**
     * @param fileStore The file store.
     */
    public FileLoggerImpl(PersistenceFileStore fileStore) {
        thisIsDisabled = false;
        // Built once and shared by every asynchronous append: it disables the logger and turns the
        // failure into a null result, so stages returned to callers complete normally even when
        // the store fails.
        onFailure = failure -> {
            handleFailure(failure);
            return null;
        };

        theLogger = fileStore;
        theTopicSpecifications = new PersistenceTopicSpecificationsImpl();
        // Read once from the store and stamped on every record this logger creates.
        theStoreId = fileStore.getStoreId();
    }

    @Override
    public void addTopic(OperationType type, BasicTopic topic) {
        if (notPersists(type, topic)) {
            return;
        }

        // Add the specification if it's not there
        InternalTopicSpecification<?> topicSpecification = topic.getTopicSpecification();
        TopicState originalTopicState = topic.getTopicState();
        int topicSpecificationId;
        // Holding the lock across put and the specification append means no other thread can call
        // put until this specification record has been handed to the store.
        synchronized (theTopicSpecifications) {
            topicSpecificationId = theTopicSpecifications.put(topicSpecification);
            // If the specification isn't persistent, save it as part of the record.
            if (topicSpecificationId < 0) {
                append(topicSpecificationRecord(type, topicSpecification, originalTopicState, topicSpecificationId));
                // If the logger is now disabled, by the failed specification append or by close,
                // the add record that would point at that specification is not written.
                if (thisIsDisabled) {
                    return; // Early return if failure occurred.
                }
            }
        }

        // The add record is appended outside the lock, using the topic state captured before the
        // specification was stored.
        append(addTopicRecord(type, topic, originalTopicState, topicSpecificationId));
    }

    @Override
    public void updateValue(OperationType type, BasicTopic topic, IBytes value) {
        update(type, topic, VALUE, value);
    }

    @Override
    public void updateDelta(OperationType type, BasicTopic topic, IBytes delta) {
        update(type, topic, DELTA, delta);
    }

    private void update(OperationType type, BasicTopic topic, UpdateType updateType, IBytes value) {
        if (notPersists(type, topic)) {
            return;
        }

        // Updates take no lock and record the topic state as it is at the time of the call.
        append(updateTopicRecord(type, topic, updateType, value));

    }

    @Override
    public CompletionStage<Void> addTopicAsync(OperationType type, BasicTopic topic) {
        if (notPersists(type, topic)) {
            return ConcurrencyUtilities.nullCompletedFuture();
        }

        // Add the specification if it's not there
        InternalTopicSpecification<?> topicSpecification = topic.getTopicSpecification();
        TopicState originalTopicState = topic.getTopicState();
        int topicSpecificationId;
        synchronized (theTopicSpecifications) {
            topicSpecificationId = theTopicSpecifications.put(topicSpecification);
            // If the specification isn't persistent, save it as part of the record.
            if (topicSpecificationId < 0) {
                // The stage of the specification append is not returned; the caller's stage tracks
                // only the add record, while any failure of this append still disables the logger
                // through onFailure.
                appendAsync(topicSpecificationRecord(type, topicSpecification, originalTopicState, topicSpecificationId));
            }
        }

        return appendAsync(addTopicRecord(type, topic, originalTopicState, topicSpecificationId));
    }

    @Override
    public CompletionStage<Void> addTopicsAsync(OperationType type, Collection<? extends BasicTopic> topics) {
        return mapTopicsAsync(type, topics, this::addTopicAsync);
    }

    @Override
    public CompletionStage<Void> updateValueAsync(OperationType type, BasicTopic topic, IBytes value) {
        return updateAsync(type, topic, VALUE, value);
    }

    @Override
    public CompletionStage<Void> updateDeltaAsync(OperationType type, BasicTopic topic, IBytes delta) {
        return updateAsync(type, topic, DELTA, delta);
    }

    private CompletionStage<Void> updateAsync(OperationType type, BasicTopic topic, UpdateType updateType, IBytes value) {
        if (notPersists(type, topic)) {
            return ConcurrencyUtilities.nullCompletedFuture();
        }

        return appendAsync(updateTopicRecord(type, topic, updateType, value));
    }

    @Override
    @SuppressWarnings("checkstyle:illegalcatch")
    public void removeNonReplicatedTopics(OperationType type, Collection<? extends BasicTopic> topics) {
        CompletionStage<Void> future = removeTopicsAsync(type, topics);
        try {
            // Blocks until the stage of the last removal completes; because onFailure already
            // turns store failures into normal completion, an ExecutionException here is only
            // logged at trace level.
            future.toCompletableFuture().get();
        } catch (InterruptedException e) {
            // Interruption is rethrown as the server's unchecked interrupted exception rather than
            // swallowed.
            throw new DiffusionInterruptedException(e);
        } catch (ExecutionException e) {
            LOG.trace("removeTopics failed", e);
        }
    }

    @Override
    public CompletionStage<Void> removeTopicsAsync(OperationType type, Collection<? extends BasicTopic> topics) {
        return mapTopicsAsync(type, topics, this::removeTopicAsync);
    }

    private CompletionStage<Void> mapTopicsAsync(
        OperationType type, Collection<? extends BasicTopic> topics,
        BiFunction<OperationType, BasicTopic, CompletionStage<Void>> mapping) {

        // Topics are filtered, each remaining one is mapped to its append, and reduce keeps only
        // the last stage, so the result reflects only the final topic; an empty or fully filtered
        // collection gives an already completed stage, e.g. three persistent topics give three
        // appends but the caller's stage is the third.
        return topics.stream()
            .filter(topic -> !notPersists(type, topic)) // Returns false if topic should be removed
            .map(topic -> mapping.apply(type, topic))
            .reduce((earlier, later) -> later)
            .orElse(ConcurrencyUtilities.nullCompletedFuture());
    }

    @Override
    public CompletionStage<Void> removeTopicAsync(OperationType type, BasicTopic topic) {
        if (notPersists(type, topic)) {
            return ConcurrencyUtilities.nullCompletedFuture();
        }

        return doRemoveTopicAsync(type, topic);
    }

    @SuppressWarnings("FutureReturnValueIgnored")
    private CompletionStage<Void> doRemoveTopicAsync(OperationType type, BasicTopic topic) {
        // For such topics an add record, with a specification record if the table calls for one,
        // is handed to the store before the remove record; its stage is not waited on.
        if (topic.getTopicState().requiresFileMappingRecord()) {
            addTopicAsync(type, topic);
        }
        return appendAsync(new RemoveTopicRecord(type, topic.getTopicState(), theStoreId, topic.getTopicId()));
    }

    @Override
    public void close() {
        // Only sets the flag so later calls are skipped; the file store is not closed by this
        // method.
        thisIsDisabled = true;
    }

    private TopicSpecificationRecord topicSpecificationRecord(
        OperationType type, InternalTopicSpecification<?> topicSpecification,
        TopicState originalTopicState, int topicSpecificationId) {
        return new TopicSpecificationRecord(
            type, originalTopicState,
            theStoreId,
            -topicSpecificationId, // Use -ve to indicate it's the full specification
            topicSpecification);
    }

    private AddTopicRecord addTopicRecord(
        OperationType type, BasicTopic topic, TopicState originalTopicState, int topicSpecificationId) {
        // The store id is passed twice, and the specification id is made positive so it matches
        // the id carried by the specification record.
        return new AddTopicRecord(
            type, originalTopicState, theStoreId,
            topic.getTopicId(),
            theStoreId,
            Math.abs(topicSpecificationId), topic.getPath());
    }

    private UpdateTopicRecord updateTopicRecord(
        OperationType type, BasicTopic topic, UpdateType updateType, IBytes value) {
        return new UpdateTopicRecord(
            type, topic.getTopicState(), theStoreId,
            topic.getTopicId(),
            updateType,
            value);
    }

    /**
     * Store failures are absorbed: the first one disables this logger and is logged, and the call
     * returns normally.
     */
    private void append(PersistenceRecord record) {
        try {
            theLogger.append(record);
        } catch (PersistenceException ex) {
            handleFailure(ex);
        }
    }

    private CompletionStage<Void> appendAsync(PersistenceRecord record) {
        return theLogger.appendAsync(record).exceptionally(onFailure);
    }

    private void handleFailure(Throwable failure) {
        // Only the first failure is logged; later ones find the flag already set and are dropped.
        if (!thisIsDisabled) {
            thisIsDisabled = true;
            LOG.error("PERSISTENCE_LOG_TO_FILE_FAILURE", failure);
        }
    }

    private boolean notPersists(OperationType type, BasicTopic topic) {
        // FILE_RECOVERY operations are never appended back to the file. Neither are non-persistent
        // topics, the reference topics of topic views, whose additions are not logged, or anything
        // after disabling.
        return thisIsDisabled
            || type == FILE_RECOVERY
            || !topic.isPersistent()
            || topic.getTopicState().isReference();
    }

}
