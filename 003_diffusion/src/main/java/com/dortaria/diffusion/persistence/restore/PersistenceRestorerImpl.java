/*
 * Replays persistence records into a topic tree: specification records fill a key-to-specification
 * map, add records start asynchronous topic adds, update records apply a value or delta to a topic
 * already added, and remove records remove it. TopicMaps indexes restored topics by record key and
 * by path, and also holds the adds still in flight, so an update or remove for a key whose add is
 * still running waits for that add first. The specification map and TopicMaps each use their own
 * lock, and an add record can only resolve a specification that an earlier specification record
 * stored.
 */
package com.dortaria.diffusion.persistence.restore;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.IncompatibleTopicStateException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.PersistenceRestorer;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of a PersistenceRestorer that reconstitutes topics from
 * persistence records.
 */
@ThreadSafe
public final class PersistenceRestorerImpl implements PersistenceRestorer {

    private static final Logger LOG = I18nLogger.getLogger(PersistenceRestorerImpl.class);

    /**
     * Passed unchanged to every add, update, delta and remove issued during restore.
     */
    private final OperationType theOperationType;

    /**
     * Filled by specification records and read by add records; a later record with the same key
     * replaces the earlier specification.
     */
    @GuardedBy("theSpecificationMap")
    private final Map<TopicSpecificationKey, TopicSpecification> theSpecificationMap = new HashMap<>();

    private final TopicMaps theTopicMaps = new TopicMaps();

    /**
     * Constructs a new persistence restorer.
     *
     * @param operationType the operation type used for restore operations
     */
    public PersistenceRestorerImpl(OperationType operationType) {
        this.theOperationType = operationType;
    }

    @Override
    public void restore(final TopicServices topicServices, PersistenceRecordsIterator records)
        throws PersistenceException {
        // Each record kind is routed to exactly one accept method; the record number is not used
        // by any of them.
        records.visit(new PersistenceRecordsIterator.PersistenceRecordVisitor() {

            @Override
            public void topicSpecification(TopicSpecificationRecord record, int recordNumber) {
                PersistenceRestorerImpl.this.acceptTopicSpecification(record);
            }

            @Override
            public void addTopic(AddTopicRecord record, int recordNumber) throws PersistenceException {
                PersistenceRestorerImpl.this.acceptAddTopic(topicServices, record);
            }

            @Override
            public void updateTopic(UpdateTopicRecord record, int recordNumber) {
                PersistenceRestorerImpl.this.acceptUpdateTopic(record);
            }

            @Override
            public void removeTopic(RemoveTopicRecord record, int recordNumber) {
                PersistenceRestorerImpl.this.acceptRemoveTopic(topicServices, record);
            }

        });
    }

    private void acceptAddTopic(TopicServices topicServices, AddTopicRecord record) throws PersistenceException {

        TopicSpecification specification = getSpecification(record);
        String path = record.getPath();

        // Forgetting any earlier topic at this path, along with its key and pending add, means
        // updates and removes that still carry the old key find nothing and are skipped.
        theTopicMaps.remove(path);

        // Identity comparison with the shared sentinel; such topics are logged and left out of the
        // maps, so their later updates and removes are ignored.
        if (specification == InternalTopicSpecificationImpl.UNKNOWN_TOPIC_TYPE_SPECIFICATION) {
            LOG.info("PERSISTENCE_RESTORE_UNKNOWN_TOPIC_NOT_RESTORED", path);
            return;
        }

        // The stage registered as pending is the one returned by whenComplete, so a waiter resumes
        // only after this callback has already stored the topic or cleared the pending entry.
        TopicKey key = record.getKey();
        // We need to put the key that we use internally here, since
        // updates to the topic will come through with the same key
        theTopicMaps.putPending(key,
            topicServices.addTopicAsync(path, theOperationType, specification).whenComplete((t, e) -> {
                // A non-null result means success; the first element of the result is the restored
                // topic, and put also clears the pending entry.
                if (t != null) {
                    theTopicMaps.put(path, key, t.getFirst());
                } else {
                    // Clean up if add fails
                    theTopicMaps.removePending(key);

                    // Async failures usually arrive wrapped in CompletionException, so the cause
                    // is unwrapped before it is classified and logged.
                    Throwable ex = e instanceof CompletionException ? e.getCause() : e;

                    // Repartitioning and incompatible existing topics are logged only at debug
                    // level; any other failure is logged as a warning.
                    if (isDullAddException(ex)) {
                        LOG.debug("Persistence restore failed to replace existing topic '{}'", path);
                    } else {
                        LOG.warn("PERSISTENCE_RESTORE_ADD_FAILURE", path, ex);
                    }
                }
            }));
    }

    private static boolean isDullAddException(Throwable e) {
        return e instanceof ClusterRepartitionException
            || e instanceof IncompatibleTopicException
            || e instanceof IncompatibleTopicStateException;
    }

    /**
     * Waits for any pending add of this key; a key that was never added, failed to add or was
     * superseded returns null, so no removal is issued, and the removal's result stage is not
     * observed.
     */
    private void acceptRemoveTopic(TopicServices topicServices, RemoveTopicRecord record) {
        UniversalTopic topicToRemove = theTopicMaps.remove(record.getKey());
        if (topicToRemove != null) {
            topicServices.removeTopicAsync(topicToRemove, theOperationType);
        }
    }

    private void acceptTopicSpecification(TopicSpecificationRecord record) {
        TopicSpecification specification = record.getSpecification();
        TopicSpecificationKey key = record.getKey();

        synchronized (theSpecificationMap) {
            theSpecificationMap.put(key, specification);
        }
    }

    /**
     * The lock is held only for the lookup; a missing key makes the add record fail with
     * PersistenceException instead of creating a topic.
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

    /**
     * The lookup blocks until any in-flight add for this key finishes, so an update that arrives
     * straight after its add record is not lost.
     */
    private void acceptUpdateTopic(UpdateTopicRecord record) {
        TopicKey topicKey = record.getKey();
        UniversalTopic topic = theTopicMaps.get(topicKey);

        if (topic == null) {
            return;
        }

        CompletionStage<?> result;
        // VALUE replaces the whole value; every other update type is applied as a delta.
        if (record.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            result = topic.updateAsync(theOperationType, record.getData());
        } else {
            result = topic.applyDeltaAsync(theOperationType, record.getData());
        }

        // On failure the key is dropped from the maps so later updates for it are skipped; the
        // topic itself stays in the tree.
        result.whenComplete((r, e) -> {
            if (e != null) {
                Throwable ex = e instanceof CompletionException ? e.getCause() : e;
                // Missing topics, incompatible state and repartitioning are not logged; any other
                // failure is logged at error level.
                if (LOG.isErrorEnabled() && !isDullUpdateException(ex)) {
                    LOG.error("PERSISTENCE_RESTORE_UPDATE_FAILURE", record, topic.getPath(), ex);
                }
                // Make sure we inhibit future updates to this topic
                theTopicMaps.remove(topicKey);
            }
        });
    }

    private static boolean isDullUpdateException(Throwable e) {
        return e instanceof NoSuchTopicException
            || e instanceof IncompatibleTopicStateException
            || e instanceof ClusterRepartitionException;
    }

    /**
     * The two indexes and the pending-add map change together under this object's monitor, which
     * keeps path, key and topic consistent.
     */
    @ThreadSafe
    private static class TopicMaps {

        @GuardedBy("this")
        private final Map<TopicKey, UniversalTopic> keyToTopic = new HashMap<>();

        @GuardedBy("this")
        private final Map<String, TopicKey> pathToKey = new HashMap<>();

        /**
         * Keeps track of topic add operations that have not yet been completed.
         * If, before the add of a particular topic is complete, an update for
         * that topic arrives we need to wait for the add operation.
         */
        @GuardedBy("this")
        private final Map<TopicKey, CompletionStage<?>> keyToAddResult = new HashMap<>();

        /**
         * Clears the pending add under the same lock, so a reader never sees the add as neither
         * pending nor stored.
         */
        synchronized void put(String path, TopicKey key, UniversalTopic topic) {
            pathToKey.put(path, key);
            keyToTopic.put(key, topic);
            removePending(key);
        }

        /**
         * The wait happens outside the monitor because the add callback must take the monitor to
         * call put; blocking while holding it would deadlock.
         */
        UniversalTopic get(TopicKey key) {
            waitIfPending(key);
            synchronized (this) {
                return keyToTopic.get(key);
            }
        }

        /**
         * Removes from both indexes, using the topic's own path to find the path entry.
         */
        UniversalTopic remove(TopicKey key) {
            waitIfPending(key);
            synchronized (this) {
                UniversalTopic topicToRemove = keyToTopic.remove(key);
                if (topicToRemove != null) {
                    pathToKey.remove(topicToRemove.getPath());
                }

                return topicToRemove;
            }
        }

        /**
         * Unlike the key variant this never waits, since it runs before the new add for this path
         * is registered.
         */
        synchronized void remove(String path) {
            TopicKey oldTopicKey = pathToKey.remove(path);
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
         * An add that failed is only traced here; its callback has already removed the pending
         * entry, so the caller then finds no topic. An interrupt is rethrown as
         * DiffusionInterruptedException.
         */
        private void waitIfPending(TopicKey key) {
            CompletionStage<?> pending;
            synchronized (this) {
                pending = keyToAddResult.get(key);
            }

            if (pending != null) {
                try {
                    pending.toCompletableFuture().get();
                } catch (ExecutionException e) {
                    LOG.trace("Add topic completed exceptionally");
                } catch (InterruptedException e) {
                    throw new DiffusionInterruptedException(e);
                }
            }
        }
    }
}
