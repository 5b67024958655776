/*
 * Base visitor for the compacters that applies specification and remove records straight to a
 * shared CompactionTopics store, leaving add, add-and-set and update handling to subclasses; both
 * applied methods are final, so every subclass handles them the same way.
 */
package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;

/**
 * {@link PersistenceRecordsIterator.PersistenceRecordVisitor} abstract base class which applies records.
 */
abstract class ApplyRecords implements PersistenceRecordsIterator.PersistenceRecordVisitor {

    private final CompactionTopics<?> compactionTopics;

    /**
     * Constructor.
     *
     * @param compactionTopics compaction topic store
     */
    ApplyRecords(CompactionTopics<?> compactionTopics) {
        this.compactionTopics = compactionTopics;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void topicSpecification(TopicSpecificationRecord record, int recordNumber) {
        // An equal specification seen earlier under another key is dropped, so only the latest key
        // for it is kept.
        compactionTopics.putSpecification(record);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeTopic(RemoveTopicRecord record, int recordNumber) {
        // Marks the stored entry removed and counts it towards a later purge; an unknown key only
        // logs a warning.
        compactionTopics.remove(record.getKey());
    }
}
