/*
 * Holds the latest serialized value of a topic, built from a full VALUE record followed by any
 * number of binary deltas. addValueTo writes it out as a single VALUE record. Subclasses read or
 * clear the held bytes through value and resetValue.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * Basic entry with a value
 */
@NotThreadSafe
class ValueTopicEntry<T>
        extends AbstractTopicEntry
        implements InMemoryTopicEntry {

    private final DataType<T> theDataType;
    /**
     * Null before the first VALUE, after markRemoved, and after resetValue.
     */
    private IBytes theValue;
    /**
     * The origin of the last VALUE record, or -1 until one arrives. Deltas leave it unchanged.
     */
    private byte valueOrigin;

    ValueTopicEntry(
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification,
            DataType<T> dataType) {
        this(addRecord, specification, dataType, null, (byte) -1);
    }

    private ValueTopicEntry(
            AddTopicRecord addRecord,
            InternalTopicSpecification<?> specification,
            DataType<T> dataType,
            IBytes value,
            byte valueOrigin) {
        super(addRecord, specification);
        theDataType = dataType;
        theValue = value;
        this.valueOrigin = valueOrigin;
    }

    @Override
    public void markRemoved() {
        super.markRemoved();
        theValue = null;
    }

    @Override
    public final void applyUpdate(UpdateTopicRecord record) throws PersistenceException {
        IBytes data = record.getData();
        byte origin = record.origin();

        // A VALUE replaces both the bytes and the origin, whatever was held before.
        if (record.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            theValue = data;
            valueOrigin = origin;
        } else if (theValue != null) {
            // Deltas are applied to the serialized bytes through the data type's binary delta
            // type, so the value is never decoded to T.
            DeltaType<Bytes, BinaryDelta> deltaType =
                    theDataType.serializedBinaryDeltaType();

            BinaryDelta binaryDelta = deltaType.readDelta(data);

            theValue = IBytes.toIBytes(deltaType.apply(theValue, binaryDelta));
        } else {
            // A delta with no base value is rejected. This happens before any VALUE, or after a
            // reset or removal.
            throw new PersistenceException(
                    "Delta [" + record + "] without value for topic [" +
                            getAddRecord() + "]");
        }
    }

    @Override
    public final void addValueTo(PersistenceRecordHandler result) throws PersistenceException {
        // With no value held, nothing is written, rather than an empty record.
        if (theValue != null) {
            AddTopicRecord addRecord = getAddRecord();
            result.accept(new UpdateTopicRecord(
                valueOrigin,
                addRecord.getStoreId(),
                addRecord.getTopicId(),
                UpdateTopicRecord.UpdateType.VALUE,
                theValue));
        }
    }

    /**
     * @return the value held in this entry
     */
    protected final IBytes value() {
        return theValue;
    }

    /**
     * Call to set the value to null (e.g. after saving)
     */
    protected final void resetValue() {
        theValue = null;
    }
}
