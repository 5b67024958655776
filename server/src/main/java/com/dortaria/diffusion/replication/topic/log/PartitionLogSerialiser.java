package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link Serialiser} for {@link PartitionLog}s.
 */
@Immutable
public final class PartitionLogSerialiser extends AbstractSerialiser<PartitionLog> {

    private final Serialiser<PersistenceRecord> recordSerialiser;
    private final PersistenceCompacterFactory compacterFactory;
    private final CompactionFailureHandler handler;
    private final Serialiser<SerialisedObject> serialisedObjectSerialiser;

    /**
     * Constructor.
     *
     * @param recordSerialiser the serialiser for {@link PersistenceRecord persistence records}
     * @param compacterFactory the factory for creating the {@link PersistenceCompacter}
     * @param handler the handler for any compaction or loading failures
     * @param serialisedObjectSerialiser the {@link SerialisedObjectSerialiser}
     */
    public PartitionLogSerialiser(
        PersistenceRecordSerialiser recordSerialiser,
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler handler,
        SerialisedObjectSerialiser serialisedObjectSerialiser) {
        this.recordSerialiser = recordSerialiser;
        this.compacterFactory = compacterFactory;
        this.handler = handler;
        this.serialisedObjectSerialiser = serialisedObjectSerialiser;
    }

    @Override
    public void write(OutputStream out, PartitionLog value) throws IOException {
        // Partition ID, generation and update must stay the first three fields, in this order.
        // readPrefix and the merge policy read them directly from the raw bytes.
        EncodedDataCodec.writeInt32(out, value.getPartitionId());
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
        // The flag follows the three ints, then records and serialised objects. readUnchecked
        // relies on this order.
        EncodedDataCodec.writeBoolean(out, value.isFileRecoveryComplete());
        EncodedDataCodec.writeCollection(out, recordSerialiser, value.getRecords());
        EncodedDataCodec.writeCollection(out, serialisedObjectSerialiser, value.getSerialisedObjects().getAll());
    }

    @Override
    protected PartitionLog readUnchecked(InputStream in) throws IOException {
        final int partitionId = EncodedDataCodec.readInt32(in);
        final int generation = EncodedDataCodec.readInt32(in);
        final int update = EncodedDataCodec.readInt32(in);
        final boolean fileRecoveryComplete = EncodedDataCodec.readBoolean(in);
        // Records are read into an ArrayList in written order, ready for loading into the
        // compacter.
        final ArrayList<PersistenceRecord> records =
            EncodedDataCodec.readCollection(in, ArrayList::new, recordSerialiser);
        final List<SerialisedObject> serialisedObjects = EncodedDataCodec.readList(in, serialisedObjectSerialiser);
        // This constructor loads the records into a new compacter and reports load failures to the
        // handler instead of throwing. merging always starts false.
        return new PartitionLog(
            partitionId,
            generation,
            update,
            fileRecoveryComplete,
            records,
            serialisedObjects,
            compacterFactory,
            handler
        );
    }

    /**
     * Read the generation and sequence number, but only from a specific
     * array and offset. Used for reading the generation and sequence without
     * deserialising the whole PartitionLog.
     *
     * @param rawData the raw byte array
     * @param start the offset to start from
     *
     * @return the fields read
     *
     * @throws IOException for IO or deserialisation problems
     */
    public static GenerationUpdate readPrefix(byte[] rawData, int start) throws IOException {
        // start skips any bytes that come before the serialised log.
        final ByteBuffer bb = ByteBuffer.wrap(rawData);
        try {
            // A start past the array end throws IllegalArgumentException, and too few bytes throws
            // BufferUnderflowException. Both are rethrown as IOException.
            bb.position(start);
            // Read only to advance past the partition ID.
            EncodedDataCodec.readInt32(bb); // Partition ID
            final int generation = EncodedDataCodec.readInt32(bb);
            final int update = EncodedDataCodec.readInt32(bb);
            return new GenerationUpdate(generation, update);
        } catch (IllegalArgumentException | BufferUnderflowException e) {
            throw new IOException(e);
        }
    }

    /**
     * Record to hold the generation and update (sequence) numbers read
     * from the PartitionLog serialised format.
     *
     * @param generation the generation ID
     * @param update the update (sequence) number
     */
    public record GenerationUpdate(int generation, int update) {
    }
}
