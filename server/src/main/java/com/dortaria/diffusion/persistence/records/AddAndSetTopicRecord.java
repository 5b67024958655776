package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Records the addition of a topic together with its first value.
 */
@Immutable
public final class AddAndSetTopicRecord extends AddTopicRecord {

    private final IBytes value;

    /**
     * Constructor.
     *
     * @param operationType the operation that wrote the record
     * @param topicState the state of the topic
     * @param storeId the store identifier
     * @param topicId the topic identifier
     * @param specificationStoreId the store identifier of the specification
     * @param specificationId the specification identifier
     * @param path the topic path
     * @param value the value
     */
    public AddAndSetTopicRecord(
        OperationType operationType,
        TopicState topicState,
        int storeId,
        int topicId,
        int specificationStoreId,
        int specificationId,
        String path,
        IBytes value) {
        super(operationType, topicState, storeId, topicId, specificationStoreId, specificationId, path);
        this.value = Objects.requireNonNull(value);
    }

    /**
     * Constructor.
     *
     * @param origin the encoded operation type and topic state
     * @param storeId the store identifier
     * @param topicId the topic identifier
     * @param specificationStoreId the store identifier of the specification
     * @param specificationId the specification identifier
     * @param path the topic path
     * @param value the value
     */
    public AddAndSetTopicRecord(
        byte origin,
        int storeId,
        int topicId,
        int specificationStoreId,
        int specificationId,
        String path,
        IBytes value) {
        super(origin, storeId, topicId, specificationStoreId, specificationId, path);
        this.value = Objects.requireNonNull(value);
    }

    /** @return the value */
    public IBytes getValue() {
        return value;
    }

    @Override
    public FileRecord.Type getType() {
        return FileRecord.Type.ADD_AND_SET_TOPIC;
    }

    @Override
    public void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber)
        throws PersistenceException {
        visitor.addAndSetTopic(this, recordNumber);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && value.equals(((AddAndSetTopicRecord) obj).value);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + " Value length=" + value.length();
    }
}
