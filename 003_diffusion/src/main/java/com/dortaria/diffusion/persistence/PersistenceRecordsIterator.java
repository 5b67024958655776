package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.AddTopicRecord;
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
    }

}
