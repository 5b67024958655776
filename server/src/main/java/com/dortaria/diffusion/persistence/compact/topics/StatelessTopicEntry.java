/*
 * Topic entry for stateless topics, which carry no value: each of the three update methods throws
 * PersistenceException naming the record and the topic, and addValueTo writes nothing to the
 * handler.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * A topic store entry for stateless topics.
 *
 * <p> There can be no updates to stateless topics.
 */
@NotThreadSafe
final class StatelessTopicEntry extends AbstractTopicEntry implements InMemoryTopicEntry, StreamingTopicEntry {

    /**
     * Constructor.
     */
    /* package */ StatelessTopicEntry(AddTopicRecord addRecord,
        InternalTopicSpecification<?> specification) {
        super(addRecord, specification);
    }

    @Override
    public void applyUpdate(UpdateTopicRecord updateRecord,
            int recordNumber,
            PersistenceRecordHandler handler) throws PersistenceException {
        // Any update record for a stateless topic is treated as corrupt data, whichever pass meets
        // it.
        throw new PersistenceException(
                "Can't apply update [" + updateRecord + "] to stateless topic [" + getAddRecord() + ']');
    }

    @Override
    public void prepareUpdate(UpdateTopicRecord updateRecord,
            int recordNumber,
            boolean alreadyCompacted) throws PersistenceException {
        // The size-preparation pass rejects updates in the same way as applyUpdate, so a bad
        // record fails before anything could be streamed for it.
        throw new PersistenceException(
                "Can't apply update [" + updateRecord + "] to stateless topic [" + getAddRecord() + ']');
    }

    @Override
    public void applyUpdate(UpdateTopicRecord updateRecord) throws PersistenceException {
        throw new PersistenceException(
                "Can't apply update [" + updateRecord + "] to stateless topic [" + getAddRecord() + ']');
    }

    /**
     * There is no value to contribute, so the handler is left untouched.
     */
    @Override
    public void addValueTo(PersistenceRecordHandler result) {
    }
}
