package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceCompacter;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.compact.topics.InMemoryTopicEntry;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of the logic for compacting a persistence log. The
 * input is processed record at a time and the compacted records are
 * buffered allowing for later access.
 *
 * @see StreamingPersistenceCompacterImpl
 */
@NotThreadSafe
public final class PersistenceCompacterImpl implements PersistenceCompacter {

    private static final Logger LOG = I18nLogger.getLogger(PersistenceCompacterImpl.class);

    /**
     * Read once, when the class loads. If the system property is absent or not an integer, the
     * value is 10,000.
     */
    private static final int PURGE_STALE_ENTRIES_THRESHOLD = Integer.getInteger(
        "diffusion.compaction.purge_stale_threshold",
        10_000);

    private final Compact compact;
    private final CompactionTopics<InMemoryTopicEntry> topics;
    /**
     * Null means there is no cached result. Every mutation sets it back to null so the next
     * compactedRecords call rebuilds the list.
     */
    private List<PersistenceRecord> cachedCompactedRecords = null;

    /**
     * Create a new one.
     *
     * @param compactionTopics compaction topics
     */
    public PersistenceCompacterImpl(CompactionTopics<InMemoryTopicEntry> compactionTopics) {
        topics = compactionTopics;
        compact = new Compact();
    }

    @Override
    public void load(PersistenceRecordsIterator records) throws PersistenceException {
        // visit rewinds an exhausted iterator, so the whole store is replayed. Unlike compact,
        // this does not purge removed topics.
        records.visit(compact);
        cachedCompactedRecords = null;
    }

    @Override
    public void compact(PersistenceRecord pr) throws PersistenceException {
        // A single record is always visited with record number 0.
        pr.visit(compact, 0);
        // After each compaction, purge removed topics once the threshold is reached.
        topics.purgeRemovedTopics(PURGE_STALE_ENTRIES_THRESHOLD);
        cachedCompactedRecords = null;
    }

    @Override
    public List<PersistenceRecord> compactedRecords() {
        // The same unmodifiable list is returned until the next load or compact.
        if (cachedCompactedRecords != null) {
            return cachedCompactedRecords;
        }
        try {
            cachedCompactedRecords = createCompactedRecords();
        }
        catch (PersistenceException myPE) {
            // Wrapped as unchecked because compactedRecords declares no checked exception. The
            // cache stays null, so the next call retries.
            throw new RuntimeException("Failed to compact topics", myPE);
        }
        return cachedCompactedRecords;
    }

    @Override
    public RangeQueryResult rangeQuery(
        String topicPath,
        RangeQueryParameters params) {
        return topics.rangeQuery(topicPath, params);
    }

    /**
     * Create the compacted records.
     *
     * @return non-null unmodifiable list of compacted records
     * @throws PersistenceException error while creating records
     */
    public List<PersistenceRecord> createCompactedRecords() throws PersistenceException {
        final Collection<Map.Entry<TopicKey, InMemoryTopicEntry>> compactedTopics = topics.getTopics();
        final Collection<TopicSpecificationRecord> specifications = topics.getSpecifications();

        // Initial capacity allows for the specifications plus two records per topic
        final List<PersistenceRecord> result = new ArrayList<>(specifications.size() + compactedTopics.size() * 2);

        // Specifications first
        result.addAll(specifications);

        // Values are added directly to the list of records
        final PersistenceRecordHandler recordHandler = result::add;

        // Then the add topic records, each followed by its value
        for (Map.Entry<TopicKey, InMemoryTopicEntry> e : compactedTopics) {
            final InMemoryTopicEntry topicEntry = e.getValue();
            final AddTopicRecord rec = topicEntry.getAddRecord();
            // Only entries whose map key equals the key of their current add record are written.
            // This emits each topic's add record and value once, under its own key.
            if (e.getKey().equals(topicEntry.getAddRecord().getKey())) {
                // The add record is rewritten to refer to the canonical specification key, which
                // matches one of the specification records already added.
                result.add(rec.withNewSpecification(topics.getCanonicalSpecificationKey(topicEntry.getSpecification())));
                // And add the value
                topicEntry.addValueTo(recordHandler);
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Applies records to the compaction topics so that only the state needed to
     * replay an equivalent stream is kept.
     */
    private final class Compact extends ApplyRecords {

        /**
         * Only add and update records are overridden here. Other record types are handled by
         * ApplyRecords.
         */
        Compact() {
            super(topics);
        }

        @Override
        public void addTopic(AddTopicRecord aRec, int seqNo)
            throws PersistenceException {

            try {
                // If the specification is unknown, the add is logged and dropped and compaction
                // continues. Later updates for that key then find no entry.
                topics.putWithMerge(aRec);
            }
            catch (CompactionTopics.UnknownSpecificationException uSEx) {
                // Ignore it
                LOG.warn("COMPACTION_TOPIC_SPECIFICATION_UNKNOWN", aRec);
            }

        }

        @Override
        public void updateTopic(UpdateTopicRecord rec, int seqNo)
            throws PersistenceException {
            // Lookup
            final InMemoryTopicEntry topicEntry = topics.get(rec.getKey());
            // Updates with no entry for their key are logged and dropped rather than failing
            // compaction.
            if (topicEntry != null) {
                // Apply the update
                topicEntry.applyUpdate(rec);
            }
            else {
                LOG.warn("COMPACTION_UPDATE_TO_UNKNOWN_TOPIC", rec.getKey());
            }

        }
    }

}
