/*
 * Compacts a persistence log by streaming the result to a PersistenceRecordHandler instead of
 * building a list. Phase 1 replays the iterator in TRANSIENT_UPDATE_TOPIC_RECORDS mode to rebuild
 * specifications and topic entries in the shared CompactionTopics store and to prepare updates;
 * the surviving specifications and add records are then streamed. Phase 2 rereads only transient
 * update records and applies them through each live entry, which may stream them. Finally, live
 * entries and entries removed during this pass commit their persistence bytes; each instance can
 * run one compaction only.
 */
package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.StreamingPersistenceCompacter;
import com.dortaria.diffusion.persistence.compact.topics.StreamingTopicEntry;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

import java.io.IOException;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Default implementation of {@link StreamingPersistenceCompacter}.
 */
@NotThreadSafe
public final class StreamingPersistenceCompacterImpl implements StreamingPersistenceCompacter {

    private static final Logger LOG = I18nLogger.getLogger(StreamingPersistenceCompacterImpl.class);

    /**
     * Topic entry store.
     */
    private final CompactionTopics<StreamingTopicEntry> topics;

    /**
     * Handler of persistence records.
     */
    private final PersistenceRecordHandler persistenceRecordHandler;

    /**
     * Whether records have been compacted.
     */
    private boolean completed;

    /**
     * Constructor.
     *
     * @param compactionTopics compacted topics store
     * @param persistenceRecordHandler handler of persistence records
     */
    public StreamingPersistenceCompacterImpl(
        CompactionTopics<StreamingTopicEntry> compactionTopics,
        PersistenceRecordHandler persistenceRecordHandler
    ) {
        topics = compactionTopics;
        this.persistenceRecordHandler = persistenceRecordHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void compact(PersistenceRecordsIterator records) throws IOException {

        // The flag is set before any work, so a second call throws IllegalStateException even if
        // the first one failed.
        if (completed) { throw new IllegalStateException(); } completed = true;

        // The explicit reset selects the mode; visit resets again only if the iterator has nothing
        // left.
        records.reset(PersistenceRecordsIterator.Mode.TRANSIENT_UPDATE_TOPIC_RECORDS);

        try {
            // Read compacted records
            records.visit(new CompactPhase1(records));

        } finally {
            // In finally, so whatever phase 1 rebuilt is still streamed if it throws; the
            // exception then propagates and phase 2 does not run.
            streamSpecificationsAndAddTopicRecords();
        }

        // The second pass over the same iterator yields only transient update records, which is
        // why CompactPhase2 rejects every other record type.
        records.reset(PersistenceRecordsIterator.Mode.TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY);

        // Stream updates
        records.visit(new CompactPhase2());

        // Commit the live topic entries

        for (Map.Entry<TopicKey, StreamingTopicEntry> entry : topics.getTopics()) {

            StreamingTopicEntry topicEntry = entry.getValue();

            // Same filter as the streaming of add records: removed entries are skipped, and an
            // entry held under several keys is committed at most once, under its add record's key.
            if (!topicEntry.isRemoved() &&
                entry.getKey().equals(topicEntry.getAddRecord().getKey())) {

                topicEntry.commitPersistenceBytes();
            }
        }

        // Commit the topic entries removed in this pass

        for (StreamingTopicEntry entry : topics.getRemovedTopics()) {

            // Entries removed in phase 1 are excluded by the filter above but are still committed
            // here.
            entry.commitPersistenceBytes();
        }
    }

    /**
     * Using the current {@link #topics} state stream the latest {@link TopicSpecificationRecord}s and
     * {@link AddTopicRecord}s.
     */
    private void streamSpecificationsAndAddTopicRecords() {

        for (TopicSpecificationRecord specification : topics.getSpecifications()) {

            // The returned stage is not awaited; specifications are sent before any add record
            // that refers to them.
            persistenceRecordHandler.accept(specification);
        }

        for (Map.Entry<TopicKey, StreamingTopicEntry> entry : topics.getTopics()) {

            StreamingTopicEntry topicEntry = entry.getValue();

            if (!entry.getValue().isRemoved()) {

                AddTopicRecord addRecord = topicEntry.getAddRecord();

                // Keys mapped to an entry whose add record carries another key, left after a
                // merge, are skipped, so each add record is sent once.
                if (entry.getKey().equals(addRecord.getKey())) {

                    // Rewritten to reference the canonical key of its specification, which is the
                    // key of the specification record sent above.
                    persistenceRecordHandler.accept(
                        addRecord.withNewSpecification(
                            topics.getCanonicalSpecificationKey(topicEntry.getSpecification())));
                }
            }
        }
    }

    /**
     * Apply elements from given iterator to the compaction topic store.
     */
    private final class CompactPhase1 extends ApplyRecords {

        /**
         * Kept so each update can be checked against whether the iterator flagged the record just
         * returned as already compacted.
         */
        private final PersistenceRecordsIterator records;

        CompactPhase1(PersistenceRecordsIterator records) {
            // Shares the outer store, so specification and remove records are applied to topics.
            super(topics);

            this.records = records;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addTopic(AddTopicRecord record, int recordNumber) throws PersistenceException {

            try {

                topics.putWithMerge(record);

            } catch (CompactionTopics.UnknownSpecificationException e) {

                // An add with an unknown specification is dropped, so later updates for its key
                // find no entry and are ignored.
                LOG.warn("COMPACTION_TOPIC_SPECIFICATION_UNKNOWN", record);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void updateTopic(UpdateTopicRecord record, int recordNumber) throws PersistenceException {

            StreamingTopicEntry topicEntry = topics.get(record.getKey());

            // Updates for unknown or removed topics are ignored without a warning.
            if (topicEntry == null || topicEntry.isRemoved()) { return; }

            // Nothing is streamed in phase 1; the entry only receives the record number and the
            // iterator's already-compacted flag for this record.
            topicEntry.prepareUpdate(record, recordNumber, records.isLastRecordAlreadyCompacted());
        }

        /**
         * {@inheritDoc}
         *
         * @throws UnsupportedOperationException always
         */
        @Override
        public void addAndSetTopic(AddAndSetTopicRecord record, int recordNumber) {

            // Shouldn't see this

            throw new UnsupportedOperationException("Not implemented");
        }
    }

    /**
     * Apply transient update records to the compaction topic store and stream them.
     */
    private final class CompactPhase2 implements PersistenceRecordsIterator.PersistenceRecordVisitor {

        /**
         * {@inheritDoc}
         *
         * @throws UnsupportedOperationException always
         */
        @Override
        public void topicSpecification(TopicSpecificationRecord record, int recordNumber) {

            // Phase 2 reads in TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY mode, so only updateTopic is
            // expected to be reached.
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         *
         * @throws UnsupportedOperationException always
         */
        @Override
        public void addTopic(AddTopicRecord record, int recordNumber) {

            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void updateTopic(UpdateTopicRecord record, int recordNumber) throws PersistenceException {

            StreamingTopicEntry currentEntry = topics.get(record.getKey());

            // Topics removed or dropped in phase 1 get no updates streamed.
            if (currentEntry == null || currentEntry.isRemoved()) { return; }

            // The entry applies the update and may pass records to the handler itself.
            currentEntry.applyUpdate(record, recordNumber, persistenceRecordHandler);
        }

        /**
         * {@inheritDoc}
         *
         * @throws UnsupportedOperationException always
         */
        @Override
        public void removeTopic(RemoveTopicRecord record, int recordNumber) {

            // Shouldn't see this
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         *
         * @throws UnsupportedOperationException always
         */
        @Override
        public void addAndSetTopic(AddAndSetTopicRecord record, int recordNumber) {

            // Shouldn't see this

            throw new UnsupportedOperationException();
        }
    }
}
