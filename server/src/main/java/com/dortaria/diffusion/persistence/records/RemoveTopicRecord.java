package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;

import net.jcip.annotations.Immutable;

/**
 * Records the removal of a topic.
 */
@Immutable
public final class RemoveTopicRecord extends PersistenceRecord {

    private final int storeId;
    private final int topicId;

    /**
     * Constructor.
     *
     * @param operationType the operation that wrote the record
     * @param topicState the state of the topic
     * @param storeId the store identifier
     * @param topicId the topic identifier
     */
    public RemoveTopicRecord(OperationType operationType, TopicState topicState, int storeId, int topicId) {
        super(operationType, topicState);
        this.storeId = storeId;
        this.topicId = topicId;
    }

    /**
     * Constructor.
     *
     * @param origin the encoded operation type and topic state
     * @param storeId the store identifier
     * @param topicId the topic identifier
     */
    public RemoveTopicRecord(byte origin, int storeId, int topicId) {
        super(origin);
        this.storeId = storeId;
        this.topicId = topicId;
    }

    @Override
    public FileRecord.Type getType() {
        return FileRecord.Type.REMOVE_TOPIC;
    }

    /** @return the store identifier */
    public int getStoreId() {
        return storeId;
    }

    /** @return the topic identifier */
    public int getTopicId() {
        return topicId;
    }

    /** @return the key of the topic */
    public TopicKey getKey() {
        return new TopicKey(storeId, topicId);
    }

    @Override
    public void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber) {
        visitor.removeTopic(this, recordNumber);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof RemoveTopicRecord &&
            origin() == ((RemoveTopicRecord) o).origin() &&
            storeId == ((RemoveTopicRecord) o).storeId &&
            topicId == ((RemoveTopicRecord) o).topicId;
    }

    @Override
    public int hashCode() {
        return (31 * origin() + storeId) * 31 + topicId;
    }

    @Override
    public String toString() {
        return FileRecord.Type.REMOVE_TOPIC + " Topic Key=" + storeId + '.' + topicId + ' ' + super.toString();
    }
}
