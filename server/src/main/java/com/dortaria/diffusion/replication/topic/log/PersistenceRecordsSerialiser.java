/*
 * Encodes a PersistenceRecords value as a 32-bit count followed by each record written with the
 * injected record serialiser. It decodes the value by reading a list back through
 * EncodedDataCodec.readList.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link Serialiser} for {@link PersistenceRecords}.
 */
public final class PersistenceRecordsSerialiser extends AbstractSerialiser<PersistenceRecords> {
    private final PersistenceRecordSerialiser recordSerialiser;

    /**
     * Constructor.
     *
     * @param recordSerialiser the serialiser for {@link PersistenceRecord persistence records}
     */
    public PersistenceRecordsSerialiser(PersistenceRecordSerialiser recordSerialiser) {
        this.recordSerialiser = recordSerialiser;
    }

    @Override
    public void write(OutputStream out, PersistenceRecords value) throws IOException {
        // The count is written before the records, and decoding with readList depends on this
        // count-then-items layout matching what readList expects.
        EncodedDataCodec.writeInt32(out, value.size());
        // forEach takes a lambda that cannot throw checked exceptions, so the IOException-throwing
        // write is wrapped with LambdaCheckedExceptionWorkarounds.rethrow.
        value.forEach(LambdaCheckedExceptionWorkarounds.rethrow(record -> recordSerialiser.write(out, record)));
    }

    @Override
    protected PersistenceRecords readUnchecked(InputStream in) throws IOException {
        return new PersistenceRecords(EncodedDataCodec.readList(in, recordSerialiser));
    }
}
