/*
 * Immutable record of a topic being added. It holds the store and topic id pair that identifies
 * the topic, the store and id pair of its specification, the topic path, and the inherited origin
 * byte. New records take an operation type and topic state, while stored ones take the raw origin
 * byte. withNewSpecification re-points a record at another specification, getKey and
 * getSpecificationKey wrap the id pairs, and visit hands the record to a visitor.
 */
package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * PersistenceRecord representing the addition of a topic with a specification.
 */
@Immutable
public class AddTopicRecord extends PersistenceRecord {
    /**
     * theStoreId and theTopicId together form the topic key returned by getKey.
     */
    private final int theStoreId;
    private final int theTopicId;
    /**
     * theSpecificationStoreId and theSpecificationId together form the key returned by
     * getSpecificationKey.
     */
    private final int theSpecificationStoreId;
    private final int theSpecificationId;
    private final String thePath;

    /**
     * Constructor.
     */
    public AddTopicRecord(
            OperationType operationType,
            TopicState topicState,
            int storeId,
            int topicId,
            int specificationStoreId,
            int specificationId,
            String path) {
        // The superclass packs the operation type into the high four bits of the origin byte and
        // the topic state into the low four bits.
        super(operationType, topicState);
        theStoreId = storeId;
        theTopicId = topicId;
        theSpecificationStoreId = specificationStoreId;
        theSpecificationId = specificationId;
        thePath = path;
    }

    /**
     * Constructor.
     */
    public AddTopicRecord(
            byte origin,
            int storeId,
            int topicId,
            int specificationStoreId,
            int specificationId,
            String path) {
        // The origin byte is stored unchecked; operationType() and topicState() return null if it
        // cannot be decoded.
        super(origin);
        theStoreId = storeId;
        theTopicId = topicId;
        theSpecificationStoreId = specificationStoreId;
        theSpecificationId = specificationId;
        thePath = path;
    }

    @Override
    public FileRecord.Type getType() {
        return FileRecord.Type.ADD_TOPIC;
    }

    public int getStoreId() {
        return theStoreId;
    }

    public int getTopicId() {
        return theTopicId;
    }

    public int getSpecificationStoreId() {
        return theSpecificationStoreId;
    }

    public int getSpecificationId() {
        return theSpecificationId;
    }

    public String getPath() {
        return thePath;
    }

    /**
     * Creates a new representation with a new specification.
     *
     * @param specificationKey to set in the new record
     * @return new record or this object
     */
    public AddTopicRecord withNewSpecification(TopicSpecificationKey specificationKey) {
        final int storeId = specificationKey.getStoreId();
        final int specificationId = specificationKey.getSpecificationId();
        // For a record with specification 2.7, a key of store 2 and id 7 returns this same
        // instance, while 2.8 builds a new record.
        if(storeId == theSpecificationStoreId &&
            specificationId == theSpecificationId) {
            return this;
        }
        // The raw origin byte is passed through, so the copy keeps the operation type, topic
        // state, topic key and path, and changes only the specification.
        return new AddTopicRecord(
            origin(),
            theStoreId,
            theTopicId,
            storeId,
            specificationId,
            thePath);
    }

    /**
     * Compute a key based on store and topic id.
     */
    public TopicKey getKey() {
        return new TopicKey(theStoreId, theTopicId);
    }

    /**
     * Compute a key based on specification store and specification id.
     */
    public TopicSpecificationKey getSpecificationKey() {
        return new TopicSpecificationKey(theSpecificationStoreId, theSpecificationId);
    }

    @Override
    public void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber)
            throws PersistenceException {
        // Double dispatch: the visitor's addTopic method receives this record together with its
        // position in the sequence being iterated.
        visitor.addTopic(this, recordNumber);
    }

    @Override
    public int hashCode() {
        // The hash covers the same fields that equals compares, origin included, keeping the two
        // consistent.
        return Objects.hash(
            origin(),
            theStoreId,
            theTopicId,
            theSpecificationStoreId,
            theSpecificationId,
            thePath);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requiring the exact class means a subclass instance is never equal to a plain
        // AddTopicRecord, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AddTopicRecord other = (AddTopicRecord) obj;
        return origin() == other.origin() &&
            theStoreId == other.theStoreId &&
            theTopicId == other.theTopicId &&
            theSpecificationStoreId == other.theSpecificationStoreId &&
            theSpecificationId == other.theSpecificationId &&
            thePath.equals(other.thePath);
    }

    @Override
    public String toString() {
        // The output looks like "ADD_TOPIC Topic Key=1.5, Specification Key=1.2, Path=a/b"
        // followed by the superclass's parenthesised operation type and topic state, either of
        // which prints as null if it cannot be decoded.
        return new StringBuilder(128)
            .append(FileRecord.Type.ADD_TOPIC)
            .append(" Topic Key=")
            .append(theStoreId)
            .append('.')
            .append(theTopicId)
            .append(", Specification Key=")
            .append(theSpecificationStoreId)
            .append('.')
            .append(theSpecificationId)
            .append(", Path=")
            .append(thePath)
            .append(' ')
            .append(super.toString())
            .toString();
    }
}
