package com.dortaria.diffusion.persistence.restore;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.IncompatibleTopicStateException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.PersistenceRestorer;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationImpl;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of a simple visitor to restore the persistence store.
 *
 */
@ThreadSafe
public final class PersistenceRestorerImpl implements PersistenceRestorer {
    /**
     * Log messages passed as upper-case keys are looked up by the internationalised logger; the
     * debug message in the add callback is plain text.
     */
    private static final Logger LOG = I18nLogger.getLogger(PersistenceRestorerImpl.class);

    private final OperationType theOperationType;

    @GuardedBy("theSpecificationMap")
    private final Map<TopicSpecificationKey, TopicSpecification> theSpecificationMap = new HashMap<>();

    /**
     * Tracks topics by path and by key, and holds the add stages still in flight, so that later
     * records for a key can wait for its add.
     */
    private final TopicMaps theTopicMaps = new TopicMaps();

    /**
     * Constructor.
     *
     * @param operationType persistence updates use this operation type
     */
    public PersistenceRestorerImpl(OperationType operationType) {
        this.theOperationType = operationType;
    }

    /**
     * Records are applied in the order the iterator visits them. The record index is not used.
     * Adds and updates are started asynchronously. A later record for the same topic key waits for
     * the pending add before it is applied.
     */
    @Override
    public void restore(TopicServices topicServices, PersistenceRecordsIterator records)
        throws IOException {
        records.visit(new PersistenceRecordsIterator.PersistenceRecordVisitor() {

            @Override
            public void topicSpecification(TopicSpecificationRecord record, int index) {
                acceptTopicSpecification(record);
            }

            @Override
            public void addTopic(AddTopicRecord record, int index) throws PersistenceException {
                acceptAddTopic(topicServices, record, null);
            }

            @Override
            public void addAndSetTopic(AddAndSetTopicRecord record, int index) throws PersistenceException {
                acceptAddTopic(topicServices, record, record.getValue());
            }

            @Override
            public void updateTopic(UpdateTopicRecord record, int index) {
                acceptUpdateTopic(record);
            }

            @Override
            public void removeTopic(RemoveTopicRecord record, int index) {
                acceptRemoveTopic(topicServices, record);
            }

        });
    }

    /**
     * An add for a path replaces whatever this restore previously added at that path. A null
     * initial value means the record carried no value.
     */
    private void acceptAddTopic(TopicServices topicServices, AddTopicRecord record, IBytes initialValue)
        throws PersistenceException {

        TopicSpecification specification = getSpecification(record);
        final String path = record.getPath();

        // drop any previously added topic definition
        theTopicMaps.remove(path);

        if (specification == InternalTopicSpecificationImpl.UNKNOWN_TOPIC_TYPE_SPECIFICATION) {
            LOG.info("PERSISTENCE_RESTORE_UNKNOWN_TOPIC_NOT_RESTORED", path);
            return;
        }

        final TopicKey key = record.getKey();

        CompletionStage<? extends Pair<UniversalTopic, ?>> addResult = topicServices.addTopicAsync(
            path,
            theOperationType,
            specification,
            Unconstrained.get(),
            initialValue
        );
        // The pending stage completes only after the topic maps have been updated.
        theTopicMaps.putPending(key, addResult.whenComplete((t, e) -> {
            if (t != null) {
                theTopicMaps.put(path, key, t.getFirst());
            }
            else {
                theTopicMaps.removePending(key);

                // The caller gets these exceptions wrapped in CompletionException. We'll unwrap for logging.
                Throwable ex = e instanceof CompletionException ? e.getCause() : e;

                // In these cases no topic will result, and operations on that topic should no-op.
                if (isDullAddException(ex)) {
                    LOG.debug("Persistence restore failed to replace existing topic '{}'", path);
                }
                else {
                    LOG.warn("PERSISTENCE_RESTORE_ADD_FAILURE", path, ex);
                }
            }
        }));
    }

    /**
     * Check for add failures that can occur when the restore replays records that are not in logical sequence.
     *
     * @param e an exception
     * @return {@code true} iff the exception is one that does not indicate unexpected topic state
     */
    private static boolean isDullAddException(Throwable e) {
        return e instanceof ClusterRepartitionException
            || e instanceof IncompatibleTopicException
            || e instanceof IncompatibleTopicStateException;
    }

    /**
     * A key with no recorded topic, because its add failed or was replaced, is ignored. The
     * removal is started but not waited for.
     */
    private void acceptRemoveTopic(TopicServices topicServices, RemoveTopicRecord record) {

        // waits for any pending add of the topic to complete
        UniversalTopic topicToRemove = theTopicMaps.remove(record.getKey());

        if (topicToRemove != null) {
            topicServices.removeTopicAsync(topicToRemove, theOperationType);
        }
    }

    /**
     * A later record with the same key replaces the earlier specification.
     */
    private void acceptTopicSpecification(TopicSpecificationRecord record) {
        final TopicSpecification specification = record.getSpecification();
        final TopicSpecificationKey key = record.getKey();

        synchronized (theSpecificationMap) {
            theSpecificationMap.put(key, specification);
        }
    }

    /**
     * A missing specification throws out of the visitor callback, and nothing is added for this
     * record.
     */
    private TopicSpecification getSpecification(AddTopicRecord record) throws PersistenceException {
        TopicSpecification specification;

        synchronized (theSpecificationMap) {
            specification = theSpecificationMap.get(record.getSpecificationKey());
        }

        if (specification == null) {
            throw new PersistenceException(record + " refers to unknown specification");
        }

        return specification;
    }

    private void acceptUpdateTopic(UpdateTopicRecord record) {
        final TopicKey topicKey = record.getKey();

        // The add must have completed before we apply this update.
        final UniversalTopic topic = theTopicMaps.get(topicKey);

        if (topic == null) {
            // We can get here if the add or a previous update failed.
            // For anything other than the dull exceptions, an error is logged, so we don't log more here.
            return;
        }

        CompletionStage<Void> result;

        // Any update type other than VALUE is applied as a delta.
        if (record.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            result = topic.updateAsync(theOperationType, record.getData());
        }
        else {
            result = topic.applyDeltaAsync(theOperationType, record.getData());
        }

        result.whenComplete((r, e) -> {
            if (e != null) {
                // The update is not waited for, so failures are reported here.

                // The caller gets these exceptions wrapped in CompletionException. We'll unwrap for logging.
                Throwable ex = e instanceof CompletionException ? e.getCause() : e;

                // Dull failures are not logged but still lead to removal below.
                if (LOG.isErrorEnabled() && !isDullUpdateException(ex)) {
                    LOG.error("PERSISTENCE_RESTORE_UPDATE_FAILURE", record, topic.getPath(), ex);
                }

                // As a result of the add failure or this update failure, the topic is no longer
                // expected to exist in topic maps. Remove it, and subsequent operations will no-op.
                theTopicMaps.remove(topicKey);
            }
        });
    }

    /**
     * Check for update failures that can occur when the restore replays records that are not in logical sequence.
     *
     * @param e an exception
     * @return {@code true} iff the exception is one that does not indicate unexpected topic state
     */
    private static boolean isDullUpdateException(Throwable e) {
        return e instanceof NoSuchTopicException
            || e instanceof IncompatibleTopicStateException
            || e instanceof ClusterRepartitionException;
    }

    /**
     * Invariant: a key in keyToTopic is reachable from its path in pathToKey, and both entries are
     * added and removed together. keyToAddResult holds an entry only while an add for that key may
     * be in flight.
     */
    @ThreadSafe
    private static final class TopicMaps {
        @GuardedBy("this")
        private final Map<TopicKey, UniversalTopic> keyToTopic = new HashMap<>();

        @GuardedBy("this")
        private final Map<String, TopicKey> pathToKey = new HashMap<>();

        @GuardedBy("this")
        private final Map<TopicKey, CompletionStage<?>> keyToAddResult = new HashMap<>();

        synchronized void put(String path, TopicKey key, UniversalTopic topic) {
            pathToKey.put(path, key);
            keyToTopic.put(key, topic);
            removePending(key);
        }

        /**
         * Must be called without holding this monitor. See waitIfPending.
         */
        UniversalTopic get(TopicKey key) {
            waitIfPending(key);
            final UniversalTopic topic;
            synchronized (this) {
                topic = keyToTopic.get(key);
            }
            return topic;
        }

        UniversalTopic remove(TopicKey key) {
            // Waiting first means a remove issued before its add finishes still finds the added
            // topic.
            waitIfPending(key);

            final UniversalTopic topicToRemove;

            synchronized (this) {
                topicToRemove = keyToTopic.remove(key);
                if (topicToRemove != null) {
                    // The path entry is removed using the topic's own path. This assumes it
                    // matches the path recorded when the topic was put.
                    pathToKey.remove(topicToRemove.getPath());
                }
            }

            return topicToRemove;
        }

        /**
         * This does not wait for a pending add. It drops the pending entry, so later key lookups
         * no longer block on it. The add callback may still put the old key back when it
         * completes.
         */
        synchronized void remove(String path) {
            final TopicKey oldTopicKey = pathToKey.remove(path);

            if (oldTopicKey != null) {
                keyToTopic.remove(oldTopicKey);
                removePending(oldTopicKey);
            }
        }

        synchronized void putPending(TopicKey key, CompletionStage<?> result) {
            keyToAddResult.put(key, result);
        }

        synchronized void removePending(TopicKey key) {
            keyToAddResult.remove(key);
        }

        /**
         * If there is a pending add operation on this topic, wait for it to complete.
         *
         * <p><b>Note:</b> Do not call this under synchronization.
         *
         * @param key the topic key
         */
        private void waitIfPending(TopicKey key) {
            // The wait must happen outside the monitor. The add callback calls the synchronized
            // put or removePending, so waiting while holding the lock would deadlock.
            final CompletionStage<?> pending;
            synchronized (this) {
                pending = keyToAddResult.get(key);
            }
            if (pending != null) {
                try {
                    // If the operation failed, we don't care.
                    pending.toCompletableFuture().get();
                }
                catch (ExecutionException e) {
                    LOG.trace("Add topic completed exceptionally");
                }
                catch (InterruptedException e) {
                    // In the state of interruption, we will not proceed to any other blocking operation
                    // and so cannot honour the guarantee to preserve the transactional sequence.
                    throw new DiffusionInterruptedException(e);
                }
            }
        }
    }
}
