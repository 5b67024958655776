package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.StreamingPersistenceCompacter;
import com.dortaria.diffusion.persistence.compact.topics.StreamingTopicEntry;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of the logic for compacting a persistence log. The
 * input is processed record at a time and the compacted records are
 * passed directly to the output handler as they become ready. This avoids
 * a requirement for having the entire persistence data in memory at
 * the cost of two passes over the input data.
 */
@NotThreadSafe
public final class StreamingPersistenceCompacterImpl implements StreamingPersistenceCompacter {

    private static final Logger LOG = I18nLogger.getLogger(StreamingPersistenceCompacterImpl.class);

    private final CompactionTopics<StreamingTopicEntry> topics;
    private final PersistenceRecordHandler persistenceRecordHandler;
    /**
     * Set before any work is done, so an instance can run compact only once, even if that run
     * fails.
     */
    private boolean completed;

    /**
     * Create a new one.
     *
     * @param compactionTopics compaction topics
     * @param output           persistence record handler
     */
    public StreamingPersistenceCompacterImpl(CompactionTopics<StreamingTopicEntry> compactionTopics,
        PersistenceRecordHandler output) {

        this.topics = compactionTopics;
        this.persistenceRecordHandler = output;
    }

    /**
     * Reduces the given iterator to those records whose final state have not
     * been captured by subsequent records.
     * <P>
     * May only be invoked once. If compaction fails, all topics are marked as removed.
     *
     * @param iterator the store to be compacted
     * @throws PersistenceException error during compaction
     */
    @Override
    public void compact(PersistenceRecordsIterator iterator) throws PersistenceException {
        // A second call is rejected whether the first call succeeded or failed.
        if (completed) {
            throw new IllegalStateException();
        }
        completed = true;

        try {
            // The finally block writes specifications and add records even if phase 1 throws; the
            // exception then still reaches the outer catch. Phase 2 runs only after phase 1
            // completes normally.
            try {
                // First phase - remove detritus by playing forward
                iterator.visit(new CompactPhase1());
            } finally {
                // Write out the specifications and add topic records of surviving topics
                streamSpecificationsAndAddTopicRecords();
            }
            // Final phase - stream the updates
            iterator.visit(new CompactPhase2());
        } catch (Throwable x) {
            // On any failure every entry is marked removed, so nothing from a partial run is
            // treated as live. Event entries also drop their last event.
            for (Map.Entry<TopicKey, StreamingTopicEntry> e : topics.getTopics()) {
                e.getValue().markRemoved();
            }
            // The original Throwable is rethrown unchanged. Precise rethrow keeps the declared
            // exceptions to PersistenceException plus unchecked ones.
            throw x;
        }
    }

    /**
     * All specifications are written before any add record, so each rewritten add record refers to
     * a canonical specification that has already been output.
     */
    private void streamSpecificationsAndAddTopicRecords() throws PersistenceException {

        // Specifications first
        for (TopicSpecificationRecord rec : topics.getSpecifications()) {
            persistenceRecordHandler.accept(rec);
        }

        // Then the add topic records
        for (Map.Entry<TopicKey, StreamingTopicEntry> e : topics.getTopics()) {
            final StreamingTopicEntry topicEntry = e.getValue();
            final AddTopicRecord rec = topicEntry.getAddRecord();
            // Only entries stored under their own add record's key are written, so each topic is
            // output once.
            if (e.getKey().equals(topicEntry.getAddRecord().getKey())) {
                persistenceRecordHandler.accept(
                    rec.withNewSpecification(
                        topics.getCanonicalSpecificationKey(
                            topicEntry.getSpecification())));
            }
        }
    }

    /**
     * Process all records in the persistence stream to build the final topic state.
     */
    private final class CompactPhase1 extends ApplyRecords {

        CompactPhase1() {
            super(topics);
        }

        @Override
        public void removeTopic(RemoveTopicRecord recordRef, int seqNo) {
            // In phase 1 just remove topics
            super.removeTopic(recordRef, seqNo);
        }

        @Override
        public void addTopic(AddTopicRecord rec, int seqNo)
            throws PersistenceException {

            try {
                // If the specification is unknown, the add is logged and skipped. The topic's
                // later updates then find no entry and are ignored in both phases.
                topics.putWithMerge(rec);
            }
            catch (CompactionTopics.UnknownSpecificationException e) {
                LOG.warn("COMPACTION_TOPIC_SPECIFICATION_UNKNOWN", rec);
            }

        }

        @Override
        public void updateTopic(UpdateTopicRecord rec, int seqNo)
            throws PersistenceException {

            // Lookup
            final StreamingTopicEntry topicEntry = topics.get(rec.getKey());

            if (topicEntry == null) {
                // Ignore updates to unknown topics
                return;
            }

            if (topicEntry.isRemoved()) {
                // Ignore as the topic was removed
                return;
            }

            // Phase 2 must see the same record numbers as phase 1. Both passes number from 0, and
            // phase 2 starts from the first record because visit rewinds the iterator phase 1
            // exhausted. Stateless entries throw here, which aborts compaction.
            topicEntry.prepareUpdate(rec, seqNo);
        }
    }

    /**
     * Write the updates of surviving topics to the output.
     */
    private final class CompactPhase2 implements PersistenceRecordsIterator.PersistenceRecordVisitor {
        @Override
        public void updateTopic(UpdateTopicRecord rec, int seqNo) throws PersistenceException {
            // Lookup
            final StreamingTopicEntry currentEntry = topics.get(rec.getKey());

            if (currentEntry == null) {
                // Not creating it as part of compaction
                return;
            }

            if (currentEntry.isRemoved()) {
                // Ignore as the topic was removed
                return;
            }

            // Only update records produce output in this phase. The entry writes to the handler
            // whatever it kept in phase 1.
            currentEntry.applyUpdate(rec, seqNo, persistenceRecordHandler);
        }

        @Override
        public void topicSpecification(TopicSpecificationRecord rec, int seqNo) {
            // Specifications have already been written
        }

        @Override
        public void addTopic(AddTopicRecord rec, int seqNo) {
            // Add topic records have already been written
        }

        @Override
        public void removeTopic(RemoveTopicRecord recordRef, int seqNo) {
            // Do nothing
        }
    }

}
