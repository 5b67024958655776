package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Records a topic specification that add records refer to by key.
 */
@Immutable
public final class TopicSpecificationRecord extends PersistenceRecord {

    private final int storeId;
    private final int specificationId;
    private final InternalTopicSpecification<?> specification;

    /**
     * Constructor.
     *
     * @param operationType the operation that wrote the record
     * @param topicState the state of the topic
     * @param storeId the store identifier
     * @param specificationId the specification identifier
     * @param specification the specification
     */
    public TopicSpecificationRecord(
        OperationType operationType,
        TopicState topicState,
        int storeId,
        int specificationId,
        InternalTopicSpecification<?> specification) {
        super(operationType, topicState);
        this.storeId = storeId;
        this.specificationId = specificationId;
        this.specification = specification;
    }

    /**
     * Constructor.
     *
     * @param origin the encoded operation type and topic state
     * @param storeId the store identifier
     * @param specificationId the specification identifier
     * @param specification the specification
     */
    public TopicSpecificationRecord(
        byte origin,
        int storeId,
        int specificationId,
        InternalTopicSpecification<?> specification) {
        super(origin);
        this.storeId = storeId;
        this.specificationId = specificationId;
        this.specification = specification;
    }

    @Override
    public FileRecord.Type getType() {
        return FileRecord.Type.TOPIC_SPECIFICATION;
    }

    /** @return the store identifier */
    public int getStoreId() {
        return storeId;
    }

    /** @return the specification identifier */
    public int getSpecificationId() {
        return specificationId;
    }

    /** @return the specification */
    public InternalTopicSpecification<?> getSpecification() {
        return specification;
    }

    /** @return the key of the specification */
    public TopicSpecificationKey getKey() {
        return new TopicSpecificationKey(storeId, specificationId);
    }

    @Override
    public void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber)
        throws PersistenceException {
        visitor.topicSpecification(this, recordNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopicSpecificationRecord)) {
            return false;
        }
        final TopicSpecificationRecord other = (TopicSpecificationRecord) o;
        return origin() == other.origin() &&
            storeId == other.storeId &&
            specificationId == other.specificationId &&
            Objects.equals(specification, other.specification);
    }

    @Override
    public int hashCode() {
        return Objects.hash(origin(), storeId, specificationId, specification);
    }

    @Override
    public String toString() {
        return FileRecord.Type.TOPIC_SPECIFICATION + " Key=" + storeId + '.' + specificationId +
            ", Specification=" + specification + ' ' + super.toString();
    }
}
