/*
 * Writes persistence records to a stream and reads them back. Each record begins with a type byte
 * and an origin byte, then int32 ids, then fields specific to its type. write chooses a layout by
 * the record's runtime class. readUnchecked reads the type byte and dispatches to a reader that
 * consumes the remaining fields in the same order. Topic specifications are encoded by the
 * Protocol 14 specification serialiser and passed through the factory's intern once read. Each
 * writer and its reader must agree field for field.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Provides a serialiser that serialises {@link PersistenceRecord} to
 * output streams and deserialises them from input streams.
 *
 */
@Immutable
public final class PersistenceRecordSerialiser
    extends AbstractSerialiser<PersistenceRecord> {

    /**
     * Constructor.
     *
     * @param topicSpecificationSerialiser
     *              the serialiser to serialise/deserialise the specifications
     *              of {@link TopicSpecificationRecord} instances
     * @param topicSpecificationFactory
     *              the factory used to intern deserialised specifications
     */
    public PersistenceRecordSerialiser(
        Protocol14TopicSpecificationSerialiser topicSpecificationSerialiser,
        InternalTopicSpecificationFactory topicSpecificationFactory) {
        // Both collaborators are used only by the topic specification writer and reader.
        this.topicSpecificationSerialiser = topicSpecificationSerialiser;
        this.topicSpecificationFactory = topicSpecificationFactory;
    }

    @Override
    public void write(OutputStream out, PersistenceRecord record)
        throws IOException {
        // AddTopicRecord is tested first. AddAndSetTopicRecord is one of its subtypes, so it takes
        // this branch too, and writeAddTopic appends its value. A null record matches no branch
        // and ends in the IOException.
        if (record instanceof AddTopicRecord) {
            writeAddTopic((AddTopicRecord) record, out);
        } else if (record instanceof RemoveTopicRecord) {
            writeRemoveTopic((RemoveTopicRecord) record, out);
        } else if (record instanceof TopicSpecificationRecord) {
            writeTopicSpecification(
                (TopicSpecificationRecord) record,
                out);
        } else if (record instanceof UpdateTopicRecord) {
            writeUpdateTopic((UpdateTopicRecord) record, out);
        } else {
            // An unsupported record is reported as an IOException rather than a runtime exception,
            // matching the read side.
            throw new IOException("Unsupported record: " + record);
        }
    }

    @Override
    protected PersistenceRecord readUnchecked(InputStream in)
        throws IOException {
        final FileRecord.Type recordType;

        // Only the type byte is consumed here, so every reader below starts at the origin byte.
        try {
            recordType = FileRecordTypeConverter
                .fromByte(EncodedDataCodec.readByte(in));
        } catch (final IllegalArgumentException ex) {
            // An unknown type byte makes fromByte throw IllegalArgumentException. Wrapping it lets
            // callers handle all bad input as an IOException.
            throw new IOException("Illegal persistence record type", ex);
        }

        switch (recordType) {
            case ADD_TOPIC:
                return readAddTopic(in);
            case ADD_AND_SET_TOPIC:
                // For example, an add-and-set written by writeAddTopic is read here as: type byte,
                // then origin and the four ids and path through readAddTopic, then the value
                // array.
                return readAddAndSetTopic(in);
            case REMOVE_TOPIC:
                return readRemoveTopic(in);
            case TOPIC_SPECIFICATION:
                return readTopicSpecification(in);
            case UPDATE_TOPIC:
                return readUpdateTopic(in);
            // Reached only if fromByte returns a FileRecord.Type constant that has no case above.
            default:
                throw new IOException(
                    "Unsupported record type " + recordType);
        }
    }

    /**
     * Layout: type byte, origin byte, store id, topic id, specification store id, specification id
     * (four int32 values), then the path string, and for an add and set the value as a byte array.
     * This must stay in step with readAddTopic and readAddAndSetTopic.
     */
    private static void writeAddTopic(AddTopicRecord record, OutputStream out)
        throws IOException {
        // The type byte comes from the record itself rather than a fixed constant. This is what
        // lets readUnchecked tell an add from an add-and-set.
        EncodedDataCodec.writeByte(out,
            FileRecordTypeConverter.toByte(record.getType()));
        EncodedDataCodec.writeByte(out, record.origin());
        EncodedDataCodec.writeInt32(out, record.getStoreId());
        EncodedDataCodec.writeInt32(out, record.getTopicId());
        EncodedDataCodec.writeInt32(out, record.getSpecificationStoreId());
        EncodedDataCodec.writeInt32(out, record.getSpecificationId());
        EncodedDataCodec.writeString(out, record.getPath());
        // The value is written last, so an add and an add-and-set share the same leading fields
        // and readAddAndSetTopic can reuse readAddTopic.
        if (record instanceof AddAndSetTopicRecord) {
            EncodedDataCodec.writeByteArray(out, ((AddAndSetTopicRecord) record).getValue().toByteArrayInternal());
        }
    }

    /**
     * Layout: type byte, origin byte, store id, topic id. It must match readRemoveTopic.
     */
    private static void writeRemoveTopic(RemoveTopicRecord record, OutputStream out)
        throws IOException {
        EncodedDataCodec.writeByte(out,
            FileRecordTypeConverter.toByte(FileRecord.Type.REMOVE_TOPIC));
        EncodedDataCodec.writeByte(out, record.origin());
        EncodedDataCodec.writeInt32(out, record.getStoreId());
        EncodedDataCodec.writeInt32(out, record.getTopicId());
    }

    /**
     * This method is an instance method because it needs the specification serialiser. The
     * specification follows the store id and specification id, and it is encoded entirely by that
     * serialiser.
     */
    private void writeTopicSpecification(
        TopicSpecificationRecord record,
        OutputStream out)
        throws IOException {
        EncodedDataCodec
            .writeByte(
                out,
                FileRecordTypeConverter.toByte(FileRecord.Type.TOPIC_SPECIFICATION));
        EncodedDataCodec.writeByte(out, record.origin());
        EncodedDataCodec.writeInt32(out, record.getStoreId());
        EncodedDataCodec.writeInt32(out, record.getSpecificationId());

        final TopicSpecification specification = record.getSpecification();
        topicSpecificationSerialiser.write(out, specification);
    }

    /**
     * Layout: type byte, origin byte, store id, topic id, update type byte, data byte array. It
     * must match readUpdateTopic.
     */
    private static void writeUpdateTopic(UpdateTopicRecord record, OutputStream out)
        throws IOException {
        EncodedDataCodec.writeByte(out,
            FileRecordTypeConverter.toByte(FileRecord.Type.UPDATE_TOPIC));
        EncodedDataCodec.writeByte(out, record.origin());
        EncodedDataCodec.writeInt32(out, record.getStoreId());
        EncodedDataCodec.writeInt32(out, record.getTopicId());
        EncodedDataCodec.writeByte(
            out,
            UpdateRecordUpdateTypeConverter
                .toByte(record.getUpdateType()));
        final IBytes data = record.getData();
        EncodedDataCodec.writeByteArray(out, data.toByteArrayInternal());
    }

    private static PersistenceRecord readAddTopic(InputStream in) throws IOException {
        // The fields are read in writeAddTopic's order, up to and including the path.
        final byte origin = EncodedDataCodec.readByte(in);
        final int storeId = EncodedDataCodec.readInt32(in);
        final int topicId = EncodedDataCodec.readInt32(in);

        final int specificationStoreId = EncodedDataCodec.readInt32(in);
        final int specificationId = EncodedDataCodec.readInt32(in);
        final String topicPath = EncodedDataCodec.readString(in);

        return new AddTopicRecord(
            origin,
            storeId,
            topicId,
            specificationStoreId,
            specificationId,
            topicPath);
    }

    /**
     * Fields are read in the order writeAddTopic writes them for an add and set.
     */
    private static PersistenceRecord readAddAndSetTopic(InputStream in) throws IOException {
        // The cast holds because readAddTopic always returns an AddTopicRecord. Its fields are
        // then copied into a new record together with the trailing value.
        final AddTopicRecord add = (AddTopicRecord) readAddTopic(in);

        return new AddAndSetTopicRecord(
            add.origin(),
            add.getStoreId(),
            add.getTopicId(),
            add.getSpecificationStoreId(),
            add.getSpecificationId(),
            add.getPath(),
            IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }

    private static PersistenceRecord readRemoveTopic(InputStream in) throws IOException {
        // This reads the same three fields writeRemoveTopic writes after the type byte.
        final byte origin = EncodedDataCodec.readByte(in);
        final int storeId = EncodedDataCodec.readInt32(in);
        final int topicId = EncodedDataCodec.readInt32(in);

        return new RemoveTopicRecord(
            origin,
            storeId,
            topicId);
    }

    private PersistenceRecord readTopicSpecification(InputStream in)
        throws IOException {
        final byte origin = EncodedDataCodec.readByte(in);
        final int storeId = EncodedDataCodec.readInt32(in);
        final int specificationId = EncodedDataCodec.readInt32(in);
        // The specification serialiser consumes its own encoding from the stream, mirroring
        // writeTopicSpecification.
        final TopicSpecification specification = topicSpecificationSerialiser.read(in);

        // The specification is passed through the factory's intern before the record is built.
        return new TopicSpecificationRecord(origin, storeId, specificationId, topicSpecificationFactory.intern(specification));
    }

    private static PersistenceRecord readUpdateTopic(InputStream in)
        throws IOException {
        final byte origin = EncodedDataCodec.readByte(in);
        final int storeId = EncodedDataCodec.readInt32(in);
        final int topicId = EncodedDataCodec.readInt32(in);

        final UpdateTopicRecord.UpdateType updateType;

        try {
            // An unknown update-type byte is converted to an IOException, in the same way as an
            // unknown record type.
            updateType =
                UpdateRecordUpdateTypeConverter
                    .fromByte(EncodedDataCodec.readByte(in));
        } catch (final IllegalArgumentException ex) {
            throw new IOException(
                "Illegal value for update type in persistence update topic record",
                ex);
        }

        // The data array is read last, after the update type, matching writeUpdateTopic.
        final byte[] data = EncodedDataCodec.readByteArray(in);

        return new UpdateTopicRecord(
            origin,
            storeId,
            topicId,
            updateType,
            IBytes.toIBytes(data));
    }

    /**
     * Both fields are set once in the constructor.
     */
    private final Protocol14TopicSpecificationSerialiser topicSpecificationSerialiser;
    private final InternalTopicSpecificationFactory topicSpecificationFactory;
}
