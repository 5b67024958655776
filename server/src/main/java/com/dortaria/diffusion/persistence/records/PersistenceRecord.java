package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;

/**
 * Abstract record that contains a byte to indicate the pairs of operation type
 * and topic state associated with the topic update.
 * <P>
 * Classes that extend this abstract class must be immutable.
 */
public abstract class PersistenceRecord implements FileRecord {

    /**
     * The high four bits hold the operation type and the low four bits the topic state.
     */
    private final byte theOrigin;

    /**
     * Protected constructor for new records.
     *
     * @param operationType operation associated with the update
     * @param topicState state associated with the topic
     */
    protected PersistenceRecord(OperationType operationType, TopicState topicState) {
        // Both values must fit in four bits. For example, operation 2 and state 3 give 0x23, while
        // a state above 15 would spill into the operation bits.
        this((byte) (operationType.toByte() << 4 | topicState.toByte()));
    }

    /**
     * Protected constructor from known byte representation.
     *
     * @param origin representation
     */
    protected PersistenceRecord(byte origin) {
        theOrigin = origin;
    }

    /**
     * Operation type associated with the update.
     *
     * @return {@link OperationType}, or null if the origin does not hold a valid one
     */
    public final OperationType operationType() {
        try {
            // The mask is needed because the byte is sign-extended when shifted: origin 0x93
            // shifted right by four gives -7, and masking gives 9.
            return OperationType.fromByte((byte) ((theOrigin >> 4) & 0xF));
        } catch(IllegalArgumentException ex) {
            // Unknown values give null instead of throwing, so toString and records with
            // unexpected origins still work.
            return null;
        }
    }

    /**
     * Topic state associated with the record.
     *
     * @return {@link TopicState}, or null if the origin does not hold a valid one
     */
    public final TopicState topicState() {
        try {
            return TopicState.fromByte((byte) (theOrigin & 0xF));
        } catch(IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Origin byte used to build record.
     *
     * @return byte
     */
    public final byte origin() {
        return theOrigin;
    }

    /**
     * Visits the specific record in the interface.
     */
    public abstract void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber)
            throws PersistenceException;

    @Override
    public String toString() {
        // Prints "(null, null)" when neither half of the origin is a known value.
        return new StringBuilder(50)
            .append('(')
            .append(operationType())
            .append(", ")
            .append(topicState())
            .append(')')
            .toString();
    }
}
