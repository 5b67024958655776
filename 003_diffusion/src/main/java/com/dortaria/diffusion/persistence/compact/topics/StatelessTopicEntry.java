/*
 * Represents a topic whose type carries no content, for both the in-memory and the streaming
 * compacter. It keeps only the add record and specification held by its base class. Each of its
 * three update methods throws a PersistenceException, and it contributes no value records to
 * compacted output.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * For topics with a type that has no content.
 */
@NotThreadSafe
final class StatelessTopicEntry extends AbstractTopicEntry implements InMemoryTopicEntry, StreamingTopicEntry {

    StatelessTopicEntry(AddTopicRecord addRecord, InternalTopicSpecification<?> specification) {
        super(addRecord, specification);
    }

    @Override
    public void applyUpdate(UpdateTopicRecord rec, int recordNumber, PersistenceRecordHandler persistenceRecordHandler)
        throws PersistenceException {
        // Stateless topics cannot be updated
        throw new PersistenceException("Can't apply update [" + rec + "] to stateless topic [" + getAddRecord() + "]");
    }

    /**
     * In the streaming compacter the first phase calls this for each update to a topic that is not
     * removed, so one such update makes the whole compaction fail, and that failure marks every
     * topic as removed.
     */
    @Override
    public void prepareUpdate(UpdateTopicRecord rec, int recordNumber) throws PersistenceException {
        // Stateless topics cannot be updated
        throw new PersistenceException("Can't apply update [" + rec + "] to stateless topic [" + getAddRecord() + "]");
    }

    @Override
    public void applyUpdate(UpdateTopicRecord rec) throws PersistenceException {
        // Stateless topics cannot be updated
        throw new PersistenceException("Can't apply update [" + rec + "] to stateless topic [" + getAddRecord() + "]");
    }

    /**
     * Left empty, so the in-memory compacter writes only the add topic record for this topic.
     */
    @Override
    public void addValueTo(PersistenceRecordHandler result) {
        // Nothing to do
    }
}
