package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.compact.topics.TimeSeriesTopicEntry;
import com.dortaria.diffusion.persistence.compact.topics.TopicEntry;
import com.dortaria.diffusion.persistence.compact.topics.TopicEntryFactory;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Utility to hold compaction specifications, topic entries and keys.
 *
 *
 * @param <T> type of {@link TopicEntry}
 */
@NotThreadSafe
final class CompactionTopics<T extends TopicEntry> {

    private static final Logger LOG = I18nLogger.getLogger(CompactionTopics.class);

    /**
     * {@link TopicSpecificationRecord}s and {@link TopicSpecificationKey}s in order received.
     */
    private final Map<TopicSpecificationKey, TopicSpecificationRecord> theSpecifications = new LinkedHashMap<>();

    /**
     * {@link TopicKey}s and {@link T}s in order received. This must be a {@link LinkedHashMap}.
     */
    private final Map<TopicKey, T> topics = new LinkedHashMap<>();

    /**
     * Topic entries removed in this pass over records.
     */
    private final List<T> removedThisPass = new ArrayList<>();

    /**
     * Map of {@link TopicSpecification} to canonical {@link TopicSpecificationKey TopicSpecificationKeys}.
     */
    private final Map<TopicSpecification, TopicSpecificationKey> specificationKeys = new HashMap<>();

    /**
     * Map of {@link AddTopicRecord#getPath() path} to canonical {@link TopicKey}.
     */
    private final Map<String, TopicKey> topicKeysByPath = new HashMap<>();

    /**
     * {@link TopicEntry} factory.
     */
    private final TopicEntryFactory<T> entryFactory;

    /**
     * Number of potentially-purgeable removed topic entries in {@link #topics}.
     */
    private int unpurgedRemovals;

    /**
     * Constructor.
     *
     * @param entryFactory {@link TopicEntry} factory
     */
    CompactionTopics(TopicEntryFactory<T> entryFactory) {
        this.entryFactory = entryFactory;
    }

    /**
     * Get {@link TopicEntry} with canonical given {@link TopicKey}.
     *
     * @param key canonical and unique identifier of topic
     * @return {@link TopicEntry}
     */
    public T get(TopicKey key) {

        // Returns null for an unknown key; an entry that is removed but not yet purged is still
        // returned, so callers check isRemoved.
        return topics.get(key);
    }

    /**
     * Put the new {@link AddTopicRecord} and merge by {@link AddTopicRecord#getPath()}.
     * <p>
     * Duplicated keys are merged by path where permitted (paths must map to identical {@link TopicSpecification}s).
     * If a conflicting specification is received then the topic entry is replaced.
     * </p>
     *
     * @param record {@link AddTopicRecord} to store
     * @throws PersistenceException a problem occurred persisting the record
     */
    public void putWithMerge(AddTopicRecord record) throws PersistenceException {

        TopicKey newKey = record.getKey();

        // The path is mapped to the new key before any work is done; the catch block puts back the
        // previous mapping.
        TopicKey oldKey = topicKeysByPath.put(record.getPath(), newKey);

        try {

            final T newTopicEntry;

            if (oldKey == null) {

                // No existing record for this path

                newTopicEntry = createTopicEntry(record);

            } else {

                // Implies an existing record for this path. Either:
                //   1) Replace existing record
                //   2) Keep existing record and remap in-memory topic entry

                T oldTopicEntry = topics.get(oldKey);

                // Every key held in the path map must have an entry in topics.
                assert oldTopicEntry != null :
                    "newTopicKey=" + newKey + ", oldKey=" + oldKey + ", size=" + topics.size();

                // An equal specification allows a merge; any difference in the specification
                // replaces the entry.
                if (getSpecification(record).equals(oldTopicEntry.getSpecification())) {

                    // 2) Keep existing record and remap in-memory topic entry

                    oldTopicEntry.remap(record);

                    // Stored below under newKey as well, so the old and new keys share one entry.
                    // The compacters' filters skip a key that differs from its entry's add record
                    // key.
                    newTopicEntry = oldTopicEntry;

                } else {

                    // 1) Replace existing record

                    LOG.warn("COMPACTION_INCOMPATIBLE_SPECIFICATION", record, oldTopicEntry);

                    // The entry is created before the old one is removed, so a failed creation
                    // leaves the old entry in place.
                    newTopicEntry = createTopicEntry(record);

                    // Replace the existing record
                    remove(oldKey);

                    // Remove may have also removed the topic path mapping
                    topicKeysByPath.put(record.getPath(), newKey);
                }
            }

            // In a LinkedHashMap a key that is already present keeps its first position, and a new
            // key goes to the end.
            topics.put(newKey, newTopicEntry);

        } catch (PersistenceException e) {

            // If there was no previous key, the path stays mapped to null, which get treats as
            // absent.
            topicKeysByPath.put(record.getPath(), oldKey);

            throw e;
        }
    }

    /**
     * Mark the topic with the given {@link TopicKey} as removed.
     * <p>
     * Counts removals so that a purge of all removed topics can be triggered once a threshold is exceeded.
     * </p>
     *
     * @param key {@link TopicKey} of the topic
     * @see #purgeRemovedTopics(int)
     */
    public void remove(TopicKey key) {

        // Only this key is dropped. Other keys sharing the entry stay, and the entry is marked
        // removed for them too.
        T topicEntry = topics.remove(key);

        // The key has no entry; any path mapping that still points at it is dropped.
        if (topicEntry == null) {

            // No entry for the key: scan the path mappings to drop any mapping to it

            for (Iterator<Map.Entry<String, TopicKey>> iter = topicKeysByPath.entrySet().iterator(); iter.hasNext();) {

                Map.Entry<String, TopicKey> entry = iter.next();

                TopicKey entryKey = entry.getValue();

                if (key.equals(entryKey)) {

                    if (LOG.isWarnEnabled()) {

                        LOG.warn("COMPACTION_NO_TOPIC_RECORD_FOR_KEY_AT_PATH", key, entry.getKey());
                    }

                    iter.remove();

                    // Only the first matching path mapping is dropped.
                    return;
                }
            }

            LOG.warn("COMPACTION_NO_TOPIC_RECORD_FOR_KEY", key);

            return;
        }

        // Avoid scan of topicKeysByPath that would be caused by remove(key)
        topicKeysByPath.remove(topicEntry.getPath());

        // The entry is marked instead of deleted so that keys sharing it see the removal until
        // purgeRemovedTopics runs.
        topicEntry.markRemoved();

        removedThisPass.add(topicEntry);

        // Counted once per call, even when other keys still map to the same entry.
        ++unpurgedRemovals;
    }

    /**
     * Put the new {@link TopicSpecificationRecord}.
     *
     * @param record {@link TopicSpecificationRecord} to store
     */
    public void putSpecification(TopicSpecificationRecord record) {

        TopicSpecificationKey newKey = record.getKey();

        // Drop the record stored under the previous key for an equal specification, so only the latest is kept.

        TopicSpecificationKey oldKey = specificationKeys.put(record.getSpecification(), newKey);

        // If an equal specification was stored earlier under another key, that record is dropped.
        // The new key is then added at the end of the insertion order.
        if (oldKey != null) {

            theSpecifications.remove(oldKey);
        }

        theSpecifications.put(newKey, record);
    }

    /**
     * Get the {@link TopicSpecificationRecord}s in unmodifiable order received.
     *
     * @return {@link TopicSpecificationRecord}s in order received
     */
    public Collection<TopicSpecificationRecord> getSpecifications() {

        // A live view; it reflects later puts and removals.
        return Collections.unmodifiableCollection(theSpecifications.values());
    }

    /**
     * Get the {@link T TopicEntries} and {@link TopicKey TopicKeys} in unmodifiable order received.
     *
     * @return entries of {@link TopicKey} to {@link T TopicEntry} in order received
     */
    public Collection<Map.Entry<TopicKey, T>> getTopics() {

        // A live view; changing topics while iterating it fails.
        return Collections.unmodifiableCollection(topics.entrySet());
    }

    /**
     * Get the topic entries removed in this pass over records.
     *
     * @return collection
     */
    public Collection<T> getRemovedTopics() {

        return Collections.unmodifiableList(removedThisPass);
    }

    /**
     * Get the canonical {@link TopicSpecificationKey} from given specification.
     *
     * @param record {@link TopicSpecification} to find key of
     * @return canonical {@link TopicSpecificationKey}
     */
    public TopicSpecificationKey getCanonicalSpecificationKey(TopicSpecification record) {

        // Returns null if no record has been stored for an equal specification.
        return specificationKeys.get(record);
    }

    /**
     * Purge all topic entries marked removed if the threshold number has been exceeded.
     *
     * @param threshold number of removed topics not yet purged which when exceeded will result in all removed topics
     *                  being purged
     */
    public void purgeRemovedTopics(int threshold) {

        // Strictly greater: with a threshold of 10000 the purge runs at the 10001st removal.
        if (unpurgedRemovals > threshold) {

            // This drops every key mapped to a removed entry, including aliases left by merges.
            // The removedThisPass list keeps its entries.
            topics.values().removeIf(TopicEntry::isRemoved);

            unpurgedRemovals = 0;
        }
    }

    /**
     * Get the {@link InternalTopicSpecification} for given {@link AddTopicRecord}.
     *
     * @param addRecord {@link AddTopicRecord} to get specification of
     * @return {@link InternalTopicSpecification} for given {@link AddTopicRecord}
     * @throws UnknownSpecificationException if unknown
     */
    private InternalTopicSpecification<?> getSpecification(AddTopicRecord addRecord)
            throws UnknownSpecificationException {

        TopicSpecificationRecord specificationRecord = theSpecifications.get(addRecord.getSpecificationKey());

        if (specificationRecord == null) {

            // Add records whose specification key has no stored record cannot be placed and are
            // rejected here.
            throw new UnknownSpecificationException(addRecord);
        }

        return specificationRecord.getSpecification();
    }

    /**
     * Create a topic entry for the given record using its specification.
     *
     * @param record {@link AddTopicRecord} to create an entry for
     * @return the new topic entry
     * @throws PersistenceException if the specification is unknown or the entry could not be created
     */
    private T createTopicEntry(AddTopicRecord record) throws PersistenceException {

        return entryFactory.createTopicEntry(record, getSpecification(record));
    }

    /**
     * Thrown if a {@link TopicSpecificationRecord} could not be found for a given {@link AddTopicRecord}.
     *
     */
    public static final class UnknownSpecificationException extends PersistenceException {

        private static final long serialVersionUID = 7014600095020291346L;

        private UnknownSpecificationException(AddTopicRecord record) {

            super(record + " refers to unknown specification");
        }
    }

    /**
     * Topic range query, given path of topic to query.
     *
     * @param path topic path to query
     * @param parameters range query parameters
     * @return the range query result
     */
    public RangeQueryResult rangeQuery(String path, RangeQueryParameters parameters) {

        // The result is null if the path is unknown or removed, or if the topic is not a time
        // series.
        TopicKey key = topicKeysByPath.get(path);

        if (key != null) {

            T t = topics.get(key);

            if (t instanceof TimeSeriesTopicEntry) {

                return ((TimeSeriesTopicEntry) t).query(parameters);
            }
        }

        return null;
    }
}
