package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

/**
 * Interface for topics that support stateful compaction.
 */
public interface StreamingTopicEntry extends TopicEntry {
    /**
     * Determine the size this topic will be on compaction.
     *
     * @param updateRecord The update record.
     * @param recordNumber The record number of the update record.
     * @param alreadyCompacted Whether the log has already been compacted, in which case this update already exists.
     * @throws PersistenceException If anything goes wrong
     */
    void prepareUpdate(UpdateTopicRecord updateRecord, int recordNumber, boolean alreadyCompacted)
            throws PersistenceException;

    /**
     * Update the topic as required by the streaming compaction algorithm.
     *
     * @param updateRecord The update record.
     * @param recordNumber Its record number.
     * @param handler Where to write compacted records.
     * @throws PersistenceException If anything goes wrong
     */
    void applyUpdate(UpdateTopicRecord updateRecord, int recordNumber, PersistenceRecordHandler handler)
        throws PersistenceException;

    /**
     * Called after all persistence bytes have been prepared to update the prepared value.
     */
    default void commitPersistenceBytes() {
        // no-op by default
    }
}
