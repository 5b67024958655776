/*
 * Writes and reads an AppendRecord as its generation, its update and then its persistence record,
 * the last passed to the PersistenceRecordSerialiser given to the constructor. Reading must
 * consume these fields in exactly the order they were written.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AppendRecord}.
 */
@Immutable
public final class AppendRecordSerialiser extends AbstractSerialiser<AppendRecord> {

    private final PersistenceRecordSerialiser persistenceRecordSerialiser;

    /**
     * Constructor.
     *
     * @param persistenceRecordSerialiser the serialiser of the record
     */
    public AppendRecordSerialiser(PersistenceRecordSerialiser persistenceRecordSerialiser) {
        this.persistenceRecordSerialiser = persistenceRecordSerialiser;
    }

    @Override
    public void write(OutputStream out, AppendRecord value) throws IOException {
        // The order of these three writes is the wire format, and readUnchecked depends on it.
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
        persistenceRecordSerialiser.write(out, value.getRecord());
    }

    @Override
    protected AppendRecord readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the first readInt32 yields the
        // generation and the second the update, the order write used; swapping the write calls
        // would quietly exchange the two values on read.
        return new AppendRecord(EncodedDataCodec.readInt32(in), EncodedDataCodec.readInt32(in), persistenceRecordSerialiser.read(in));
    }
}
