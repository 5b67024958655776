package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The record of an update to the value of a topic.
 */
@Immutable
public final class UpdateTopicRecord extends PersistenceRecord {

    /**
     * The type of update.
     */
    public enum UpdateType {
        /**
         * The update is a new value for the topic.
         */
        VALUE,

        /**
         * The update is a delta for the topic.
         */
        DELTA,
    }

    /**
     * Returns this same instance when both identifiers already match. Otherwise it builds a new
     * record that keeps the origin, update type and data object, and changes only the key.
     */
    public UpdateTopicRecord withTopicKey(TopicKey topicKey) {
        final int storeId = topicKey.getStoreId();
        final int topicId = topicKey.getTopicId();

        if (storeId == theStoreId && topicId == theTopicId) {
            return this;
        }
        else {
            return new UpdateTopicRecord(origin(), storeId, topicId, theUpdateType, theData);
        }
    }

    private final int theStoreId;

    private final int theTopicId;

    private final UpdateType theUpdateType;

    private final IBytes theData;

    /**
     * Constructor.
     *
     * @param operationType the {@link OperationType}
     * @param topicState the {@link TopicState} of the topic.
     * @param storeId the identifier of the store.
     * @param topicId the identifier within the store.
     * @param updateType the type of update performed on the topic.
     * @param data the new data.
     */
    public UpdateTopicRecord(
        OperationType operationType,
        TopicState topicState,
        int storeId,
        int topicId,
        UpdateType updateType,
        IBytes data) {

        super(operationType, topicState);
        theStoreId = storeId;
        theTopicId = topicId;
        theUpdateType = updateType;
        theData = data;
    }

    /**
     * Constructor.
     *
     * @param origin the origin
     * @param storeId the identifier of the store.
     * @param topicId the identifier within the store.
     * @param updateType the type of update performed on the topic.
     * @param data the new data.
     */
    public UpdateTopicRecord(
            byte origin,
            int storeId,
            int topicId,
            UpdateType updateType,
            IBytes data) {

        super(origin);
        theStoreId = storeId;
        theTopicId = topicId;
        theUpdateType = updateType;
        theData = data;
    }

    @Override
    public FileRecord.Type getType() {
        return FileRecord.Type.UPDATE_TOPIC;
    }

    /**
     * @return the identifier of the store.
     */
    public int getStoreId() {
        return theStoreId;
    }

    /**
     * @return the identifier of the topic within the store.
     */
    public int getTopicId() {
        return theTopicId;
    }

    /**
     * @return the type of update.
     */
    public UpdateType getUpdateType() {
        return theUpdateType;
    }

    /**
     * @return the data.
     */
    public IBytes getData() {
        return theData;
    }

    /**
     * Builds a new TopicKey on every call from the store and topic identifiers.
     */
    public TopicKey getKey() {
        return new TopicKey(theStoreId, theTopicId);
    }

    @Override
    public void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber)
            throws PersistenceException {
        visitor.updateTopic(this, recordNumber);
    }

    /**
     * Returns this only when the data is an ArrayIBytes that spans its whole backing array. Any
     * other data is copied into a fresh array. For example, an ArrayIBytes reporting length 10
     * over a 16 byte array is copied, while one reporting 16 over 16 is returned as is.
     */
    public UpdateTopicRecord toIndependentRecord() {
        final IBytes d = theData;
        if (isWholeHeapArray(d)) {
            return this;
        }
        else {
            return new UpdateTopicRecord(
                origin(),
                theStoreId,
                theTopicId,
                theUpdateType,
                ArrayIBytes.toArrayIBytes(d.toByteArrayInternal()));
        }
    }

    /**
     * The instanceof test comes first, so the cast is reached only for ArrayIBytes.
     */
    private static boolean isWholeHeapArray(IBytes d) {
        return d instanceof ArrayIBytes && d.length() == ((ArrayIBytes) d).bytes().length;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal records always share a hash.
        return Objects.hash(origin(), theStoreId, theTopicId, theUpdateType, theData);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof UpdateTopicRecord && equals((UpdateTopicRecord) obj));
    }

    /**
     * Data is compared with its own equals, so theData must be non-null for this comparison to
     * return.
     */
    private boolean equals(UpdateTopicRecord other) {
        return origin() == other.origin()
            && theStoreId == other.theStoreId
            && theTopicId == other.theTopicId
            && theUpdateType == other.theUpdateType
            && theData.equals(other.theData);
    }

    @Override
    public String toString() {
        return new StringBuilder(128)
            .append(FileRecord.Type.UPDATE_TOPIC)
            .append(" Topic Key=").append(theStoreId).append('.').append(theTopicId)
            .append(", Update Type=").append(theUpdateType)
            .append(", Data=").append(theData).append(' ')
            .append(super.toString())
            .toString();
    }

}
