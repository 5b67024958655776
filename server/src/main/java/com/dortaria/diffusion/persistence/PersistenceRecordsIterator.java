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
 * An iterator over records in a persistence store.
 * <P>
 * An iterator has implicit state that is not thread safe.
 */
public interface PersistenceRecordsIterator extends Closeable {

    /**
     * Reset to the point immediately before the first record (if there is one).
     *
     * @throws IOException exception thrown when there is an error whilst resetting the store
     */
    void reset() throws IOException;

    /**
     * Read the next record.
     *
     * @return next persistence store record
     * @throws IOException exception thrown when there is an error whilst obtaining the store record
     */
    PersistenceRecord next() throws IOException;

    /**
     * @return {@code true} if there is a next record, {@code false} otherwise
     * @throws IOException exception thrown when there is an error whilst determining if the store
     *         has a record
     */
    boolean hasNext() throws IOException;

    /**
     * Iterate through the remaining records calling
     * {@link PersistenceRecord#visit(PersistenceRecordVisitor, int)} on each record.
     * If there are no remaining records, the iterator is reset first.
     *
     * @param visitor the visitor
     * @throws PersistenceException exception thrown when processing the record visits
     */
    default void visit(PersistenceRecordVisitor visitor) throws PersistenceException {
        // Numbering starts at 0 on every call and counts only the records this call visits, not
        // positions in the store.
        int recordNumber = 0;
        try {
            // Only an exhausted iterator is rewound. A partly consumed one carries on from where
            // it is, and its first remaining record still gets number 0.
            if (!hasNext()) {
                reset();
            }
            while (hasNext()) {
                final PersistenceRecord myRec = next();
                // The first record visited gets 0. A PersistenceException thrown by the visitor
                // stops the loop and propagates unwrapped.
                myRec.visit(visitor, recordNumber++);
            }
        }
        catch (PersistenceException myPe) {
            throw myPe;
        }
        catch (IOException myIOe) {
            // Only read failures from the iterator itself are wrapped here.
            throw new PersistenceException("Failed to read records", myIOe);
        }
    }

    /**
     * A visitor that will receive callbacks for each record type read from the log.
     */
    interface PersistenceRecordVisitor {

        /**
         * Handle a topic specification record.
         *
         * @param specs topic specifications
         * @param seqNo the sequence number
         * @throws PersistenceException failure during action
         */
        void topicSpecification(TopicSpecificationRecord specs, int seqNo)
            throws PersistenceException;

        /**
         * Handle an add topic record.
         *
         * @param rec add topic record
         * @param seqNo the sequence number
         * @throws PersistenceException failure during action
         */
        void addTopic(AddTopicRecord rec, int seqNo)
            throws PersistenceException;

        /**
         * Handle update topic record.
         *
         * @param rec update topic record
         * @param seqNo the sequence number
         *
         * @throws PersistenceException failure during action
         */
        void updateTopic(UpdateTopicRecord rec, int seqNo)
            throws PersistenceException;

        /**
         * Handle remove topic record.
         *
         * @param rec remove topic record
         * @param seqNo the sequence number
         */
        void removeTopic(RemoveTopicRecord rec, int seqNo);

        /**
         * Visited with {@link AddAndSetTopicRecord}.
         *
         * @param record {@link AddAndSetTopicRecord} visited
         * @param recordNumber sequential number of {@link PersistenceRecord record}
         * @throws PersistenceException if handling the record failed
         */
        void addAndSetTopic(AddAndSetTopicRecord record, int recordNumber) throws PersistenceException;
    }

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
