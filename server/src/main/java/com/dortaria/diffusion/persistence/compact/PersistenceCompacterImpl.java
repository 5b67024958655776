/*
 * Keeps an in-memory compacted view of the persistence log: records fed in through load (a whole
 * iterator) or compact (a single record) are applied by the inner Compact visitor to the
 * CompactionTopics store, and compactedRecords rebuilds a minimal record list from that store on
 * demand. The list holds the latest specification records first, then, for each live topic, its
 * add record pointing at the canonical specification key, followed by the records its entry emits
 * for its value. The built list is cached, and every load or compact discards the cache so the
 * next call reflects the new state.
 */
package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceCompacter;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.compact.topics.InMemoryTopicEntry;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Default implementation of {@link PersistenceCompacter}.
 */
@NotThreadSafe
public final class PersistenceCompacterImpl implements PersistenceCompacter {
    private static final Logger LOG = I18nLogger.getLogger(PersistenceCompacterImpl.class);

    /**
     * The number of removed but unpurged entries tolerated before compact purges them all; it is
     * read once from the system property and defaults to 10000, so the 10001st unpurged removal
     * causes a purge on that compact call.
     */
    private static final int PURGE_STALE_ENTRIES_THRESHOLD = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.compaction.purge_stale_threshold", 10000);

    /**
     * Null means stale: set by compactedRecords and cleared by load and compact.
     */
    private List<PersistenceRecord> cachedCompactedRecords = null;

    private final Compact compact;
    private final CompactionTopics<InMemoryTopicEntry> topics;

    /**
     * Constructor.
     *
     * @param compactionTopics compacted topics store
     */
    public PersistenceCompacterImpl(CompactionTopics<InMemoryTopicEntry> compactionTopics) {
        topics = compactionTopics;
        compact = new Compact();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void load(PersistenceRecordsIterator records) throws IOException {

        // visit resets the iterator only if it is exhausted, and numbers records from zero.
        records.visit(compact);

        cachedCompactedRecords = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void compact(PersistenceRecord record) throws PersistenceException {

        // A single record is visited with record number 0; Compact does not use the number.
        record.visit(compact, 0);

        // This class purges only here, not in load, so entries removed during a load stay marked
        // in the store until a later compact crosses the threshold.
        topics.purgeRemovedTopics(PURGE_STALE_ENTRIES_THRESHOLD);

        cachedCompactedRecords = null;
    }

    /**
     * Get the compacted records.
     * <p>
     * The result is cached until the next {@link #load} or {@link #compact}.
     * </p>
     *
     * @return compacted records.
     */
    @Override
    public List<PersistenceRecord> compactedRecords() {

        // Returns the same unmodifiable list until the next load or compact.
        if (cachedCompactedRecords != null) { return cachedCompactedRecords; }

        try {
            cachedCompactedRecords = createCompactedRecords();
        } catch (PersistenceException e) {
            // The exception is wrapped because the interface method declares none; the cache stays
            // null, so a later call tries again.
            throw new RuntimeException("Failed to compact topics", e);
        }

        return cachedCompactedRecords;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RangeQueryResult rangeQuery(String path, RangeQueryParameters parameters) {
        return topics.rangeQuery(path, parameters);
    }

    /**
     * Create the compacted records.
     *
     * @return compacted records.
     * @throws PersistenceException if creating the records failed
     */
    public List<PersistenceRecord> createCompactedRecords() throws PersistenceException {

        // Both views are unmodifiable, backed by the store and in the order received.
        Collection<Map.Entry<TopicKey, InMemoryTopicEntry>> compactedTopics = topics.getTopics();

        Collection<TopicSpecificationRecord> specifications = topics.getSpecifications();

        // Sizing hint only: one slot per specification plus two per topic, for an add record and
        // one value record.
        List<PersistenceRecord> result = new ArrayList<>(specifications.size() + compactedTopics.size() * 2);

        result.addAll(specifications);

        // Skip removed entries and keys remapped to an entry added under another key

        for (InMemoryTopicEntry te : compactedTopics.stream()
           .filter(e -> !e.getValue().isRemoved() && e.getKey().equals(e.getValue().getAddRecord().getKey()))
           .map(Map.Entry::getValue)
           .toList()) {
            // The add record refers to the canonical specification key and is followed by the value.
            result.add(te.getAddRecord().withNewSpecification(
                topics.getCanonicalSpecificationKey(te.getSpecification())));
            // The callback appends each emitted record to the result at once and returns an
            // already completed stage, so the value records follow their add record directly.
            te.addValueTo(r -> CompletableFuture.completedFuture(result.add(r)));
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Apply records to the compaction topic store.
     */
    private final class Compact extends ApplyRecords {

        Compact() {
            // Shares the outer store, so specification and remove records handled by the base
            // class land in topics.
            super(topics);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addTopic(AddTopicRecord record, int recordNumber) throws PersistenceException {

            try {

                // Merges by path: a second add at the same path with an equal specification remaps
                // the existing entry, and a different specification replaces it.
                topics.putWithMerge(record);

            } catch (CompactionTopics.UnknownSpecificationException e) {

                // An add with an unknown specification key is dropped with a warning, with the old
                // path mapping already restored by putWithMerge; other PersistenceExceptions still
                // propagate.
                LOG.warn("COMPACTION_TOPIC_SPECIFICATION_UNKNOWN", record);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addAndSetTopic(AddAndSetTopicRecord record, int recordNumber) throws PersistenceException {

            // Compacted as a plain add record followed by its value as a VALUE update, so that
            // the topic entry holds the value that later deltas apply to.
            addTopic(new AddTopicRecord(record.origin(), record.getStoreId(), record.getTopicId(),
                record.getSpecificationStoreId(), record.getSpecificationId(), record.getPath()), recordNumber);
            // Uses the same topic key as the add, so it finds the entry just stored; if that add
            // was dropped for an unknown specification, this update is logged as going to an
            // unknown topic.
            updateTopic(new UpdateTopicRecord(record.origin(), record.getStoreId(), record.getTopicId(),
                UpdateTopicRecord.UpdateType.VALUE, record.getValue()), recordNumber);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void updateTopic(UpdateTopicRecord record, int recordNumber) throws PersistenceException {

            InMemoryTopicEntry topicEntry = topics.get(record.getKey());

            if (topicEntry != null) {

                topicEntry.applyUpdate(record);

            } else {

                // Updates for keys that are not in the store are logged and skipped rather than
                // failing the load.
                LOG.warn("COMPACTION_UPDATE_TO_UNKNOWN_TOPIC", record.getKey());
            }
        }
    }
}
