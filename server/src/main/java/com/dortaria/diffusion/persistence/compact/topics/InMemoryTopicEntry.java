package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

/**
 * A mutable mapping from topic key to the last add topic record that
 * has effected it.
 */
public interface InMemoryTopicEntry extends TopicEntry {

    /**
     * Apply an update to the current topic value
     *
     * @param rec non-null update record
     * @throws PersistenceException error while applying the update
     */
    void applyUpdate(UpdateTopicRecord rec) throws PersistenceException;

    /**
     * Adds the value of this entry to the specified list of persistence records.
     *
     * @param result where to add the value
     * @throws PersistenceException error while creating records
     */
    void addValueTo(PersistenceRecordHandler result)
        throws PersistenceException;
}
