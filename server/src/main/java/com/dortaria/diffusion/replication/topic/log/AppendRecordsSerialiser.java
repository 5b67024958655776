/*
 * Encodes and decodes an AppendRecords value as two 32-bit integers, the generation and then the
 * update, followed by a collection of persistence records handled by the injected record
 * serialiser. The format carries no field tags, so write and readUnchecked must keep exactly the
 * same order.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link AppendRecords}.
 */
@Immutable
public final class AppendRecordsSerialiser extends AbstractSerialiser<AppendRecords> {

    private final PersistenceRecordSerialiser persistenceRecordSerialiser;

    /**
     * Constructor.
     *
     * @param persistenceRecordSerialiser the serialiser for
     *  {@link PersistenceRecord persistence records}
     */
    public AppendRecordsSerialiser(PersistenceRecordSerialiser persistenceRecordSerialiser) {
        this.persistenceRecordSerialiser = persistenceRecordSerialiser;
    }

    @Override
    public void write(OutputStream out, AppendRecords value) throws IOException {
        // The generation goes first, the update second and the records last; readUnchecked depends
        // on this order, so reordering here without changing the reader would swap or corrupt the
        // fields.
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
        EncodedDataCodec.writeCollection(out, persistenceRecordSerialiser, value.getRecords());
    }

    @Override
    protected AppendRecords readUnchecked(InputStream in) throws IOException {
        // Reads the fields back in the order write produced them: the generation, then the update,
        // then the records.
        final int generation = EncodedDataCodec.readInt32(in);
        final int update = EncodedDataCodec.readInt32(in);
        // Decoding relies on readList understanding the collection layout that writeCollection
        // produced in write, with each element handled by the same record serialiser.
        final List<PersistenceRecord> records = EncodedDataCodec.readList(in, persistenceRecordSerialiser);
        return new AppendRecords(generation, update, records);
    }
}
