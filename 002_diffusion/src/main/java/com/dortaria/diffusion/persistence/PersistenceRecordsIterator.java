package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

import java.io.Closeable;
import java.io.IOException;

/**
 * Iterator of {@link PersistenceRecord}s.
 *
 */
public interface PersistenceRecordsIterator extends Closeable {

    /**
     * @return {@code true} if there are more elements to get.
     * @throws IOException if an I/O error occurs
     */
    boolean hasNext() throws IOException;

    /**
     * Get {@link PersistenceRecord next record}.
     *
     * @return {@link PersistenceRecord next record}
     * @throws IOException if an I/O error occurs
     */
    PersistenceRecord next() throws IOException;

    /**
     * Reset iterator to the start.
     *
     * @throws IOException if an I/O error occurs
     */
    void reset() throws IOException;

    /**
     * Reset iterator to the start.
     *
     * @param mode the iterator mode
     * @throws IOException if an I/O error occurs
     */
    default void reset(Mode mode) throws IOException {
        // Iterators that support modes must override this; the streaming compacter calls it and
        // fails with this exception otherwise.
        throw new UnsupportedOperationException();
    }

    /**
     * @return whether last {@link #next} was "already compacted"
     */
    default boolean isLastRecordAlreadyCompacted() {
        // Iterators that do not track this report every record as not yet compacted.
        return false;
    }

    /**
     * Ensure the iterator is in a known state and visit the remaining records with given visitor.
     *
     * @param visitor  visitor to use
     * @throws IOException if an I/O error occurs
     */
    default void visit(PersistenceRecordVisitor visitor) throws IOException {
        // An exhausted iterator is rewound so the visit covers every record, while a partly read
        // one continues from its current position.
        if (!hasNext()) {
            reset();
        }

        // Numbering restarts at 0 on each visit and counts every record read, including
        // SUPPRESSED_RECORD, whose visit does nothing.
        int recordNumber = 0;
        while (hasNext()) {
            PersistenceRecord record = next();
            record.visit(visitor, recordNumber++);
        }
    }

    /**
     * Methods will be called with each visited {@link PersistenceRecord record}.
     *
     */
    interface PersistenceRecordVisitor {

        /**
         * Visited with {@link TopicSpecificationRecord}.
         *
         * @param record {@link TopicSpecificationRecord} visited
         * @param recordNumber sequential number of {@link PersistenceRecord record}
         * @throws PersistenceException if handling the record failed
         */
        void topicSpecification(TopicSpecificationRecord record, int recordNumber) throws PersistenceException;

        /**
         * Visited with {@link AddTopicRecord}.
         *
         * @param record {@link AddTopicRecord} visited
         * @param recordNumber sequential number of {@link PersistenceRecord record}
         * @throws PersistenceException if handling the record failed
         */
        void addTopic(AddTopicRecord record, int recordNumber) throws PersistenceException;

        /**
         * Visited with {@link AddAndSetTopicRecord}.
         *
         * @param record {@link AddAndSetTopicRecord} visited
         * @param recordNumber sequential number of {@link PersistenceRecord record}
         * @throws PersistenceException if handling the record failed
         */
        void addAndSetTopic(AddAndSetTopicRecord record, int recordNumber) throws PersistenceException;

        /**
         * Visited with {@link UpdateTopicRecord}.
         *
         * @param record {@link UpdateTopicRecord} visited
         * @param recordNumber sequential number of {@link PersistenceRecord record}
         * @throws PersistenceException if handling the record failed
         */
        void updateTopic(UpdateTopicRecord record, int recordNumber) throws PersistenceException;

        /**
         * Visited with {@link RemoveTopicRecord}.
         *
         * @param record {@link RemoveTopicRecord} visited
         * @param recordNumber sequential number of {@link PersistenceRecord record}
         */
        void removeTopic(RemoveTopicRecord record, int recordNumber);
    }

    /**
     * Iterator mode.
     */
    enum Mode {
        /**
         * All records.
         */
        ALL_RECORDS,

        /**
         * Transient {@link UpdateTopicRecord records}; other records may be returned.
         */
        TRANSIENT_UPDATE_TOPIC_RECORDS,

        /**
         * Transient {@link UpdateTopicRecord records} only.
         */
        TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY;

        /**
         * @return whether mode allows for transient {@link UpdateTopicRecord records}.
         */
        public boolean transientUpdateRecords() {
            // ALL_RECORDS is the only mode that does not allow transient update records.
            return this == TRANSIENT_UPDATE_TOPIC_RECORDS || this == TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY;
        }
    }

    /**
     * Special In-Stream Persistence Record used to signal the suppression of a record.
     */
    PersistenceRecord SUPPRESSED_RECORD = new PersistenceRecord((byte) -1) {

        /**
         * @return type of {@link PersistenceRecord}
         */
        @Override
        public FileRecord.Type getType() {
            // Code that asks this record for its type fails, so it must be recognised by identity
            // first.
            throw new UnsupportedOperationException();
        }

        /**
         * Does nothing.
         *
         * @param visitor      visitor to use
         * @param recordNumber sequential number of {@link PersistenceRecord record}
         */
        @Override
        public void visit(PersistenceRecordVisitor visitor, int recordNumber) {
        }
    };
}
