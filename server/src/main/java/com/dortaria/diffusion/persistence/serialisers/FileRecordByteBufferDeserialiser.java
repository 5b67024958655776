/*
 * Turns bytes from a persistence file into record objects. doRead reads a leading type byte and
 * hands the buffer to a per-type reader, which consumes fixed-width header fields and then
 * length-prefixed strings, byte arrays or property pairs. In TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY
 * mode, the topic and specification readers still consume their whole record so the position lands
 * on the next record, but they return the discard object instead of a record. The file version
 * given at construction decides how legacy topic type codes are mapped. The static getRecordLength
 * methods let a caller work out an update or add-serialised-object record's size from its header
 * without moving the buffer position.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.io.bytes.ByteBufferIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.file.FileVersion;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.records.RemoveSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationImpl;
import com.dortaria.diffusion.topics.details.TopicPropertyNormalisers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Deserialise FileRecord objects from a ByteBuffer.
 * This deserializer must be thread-safe.
 */
@ThreadSafe
public final class FileRecordByteBufferDeserialiser extends AbstractByteBufferDeserialiser {
    private static final Logger LOG =
        I18nLogger.getLogger(FileRecordByteBufferDeserialiser.class);

    /**
     * Offset of the data length int in an update record: type byte (1) + origin (1) + store id (4)
     * + topic id (4) + update type (1) = 11. This matches the field order that readUpdateTopic
     * consumes.
     */
    private static final int UPDATE_TOPIC_DATA_LENGTH_INDEX = 11;
    /**
     * In an add serialised object record, the length int follows directly after the single type
     * byte, so it starts at offset 1.
     */
    private static final int ADD_SERIALISED_OBJECT_DATA_LENGTH_INDEX = 1;
    /**
     * In modes with transient update records, update payloads longer than this many bytes go
     * through wrapBuffer rather than being copied. For example, a 65-byte payload is wrapped,
     * while a 64-byte payload is copied.
     */
    private static final int SHARE_BUFFER_THRESHOLD = 64;
    private final FileVersion theFileVersion;
    private final SerialisedObjectSerialiser theSerialisedObjectSerialiser;
    private final InternalTopicSpecificationFactory specificationFactory;
    private final PersistenceRecordsIterator.Mode mode;
    /**
     * Returned in place of a record when the mode does not want it; the serialised object readers
     * return UNRECOGNISED instead.
     */
    private final Object discardResult;


    /**
     * Constructor.
     * @param fileVersion file version
     * @param serialisedSerialiser serialiser for serialised object records
     * @param specificationFactory factory for topic specifications
     * @param mode which records are read
     * @param discardResult object to return for records to be discarded
     */
    public FileRecordByteBufferDeserialiser(
            FileVersion fileVersion,
            SerialisedObjectSerialiser serialisedSerialiser,
            InternalTopicSpecificationFactory specificationFactory,
            PersistenceRecordsIterator.Mode mode,
            Object discardResult) {
        this.theFileVersion = fileVersion;
        this.theSerialisedObjectSerialiser = serialisedSerialiser;
        this.specificationFactory = specificationFactory;
        this.mode = mode;
        this.discardResult = discardResult;
    }

    @Override
    protected Object doRead(ByteBuffer buffer) throws BufferUnderflowException, DeserialisationException {
        final FileRecord.Type recordType;

        try {
            // The relative get advances the position past the type byte. An unrecognised type byte
            // is reported as UNRECOGNISED rather than thrown.
            recordType = FileRecordTypeConverter.fromByte(buffer.get());
        }
        catch (IllegalArgumentException ex) {
            return ByteBufferDeserialiser.DeserialisationResult.UNRECOGNISED;
        }

        switch (recordType) {
        case ADD_TOPIC:
            return readAddTopic(buffer);
        case ADD_AND_SET_TOPIC:
            return readAddAndSetTopic(buffer);
        case REMOVE_TOPIC:
            return readRemoveTopic(buffer);
        case TOPIC_SPECIFICATION:
            return readTopicSpecification(buffer);
        case UPDATE_TOPIC:
            return readUpdateTopic(buffer);
        case ADD_SERIALISED_OBJECT:
            return readAddSerialisedObject(buffer);
        case REMOVE_SERIALISED_OBJECT:
            return readRemoveSerialisedObject(buffer);
        default:
            // Reached only if the converter yields a record type that none of the cases above
            // handle.
            throw new DeserialisationException("Unknown Record Type");
        }
    }

    private Object readAddTopic(ByteBuffer buffer) throws DeserialisationException {
        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int topicId = buffer.getInt();
        final int specificationStoreId = buffer.getInt();
        final int specificationId = buffer.getInt();

        // The header fields are read before the mode check, so that a discarded record leaves the
        // position at the start of the next record once its path has been skipped.
        if (mode == PersistenceRecordsIterator.Mode.TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY) {
            skipString(buffer);
            return discardResult;
        }

        final String topicPath = readString(buffer);
        return new AddTopicRecord(
            origin,
            storeId,
            topicId,
            specificationStoreId,
            specificationId,
            topicPath);
    }

    private Object readAddAndSetTopic(ByteBuffer buffer) throws DeserialisationException {
        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int topicId = buffer.getInt();
        final int specificationStoreId = buffer.getInt();
        final int specificationId = buffer.getInt();

        // Both the path string and the length-prefixed value must be skipped to keep the buffer
        // aligned.
        if (mode == PersistenceRecordsIterator.Mode.TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY) {
            skipString(buffer);
            skipIBytes(buffer);
            return discardResult;
        }

        final String topicPath = readString(buffer);
        final IBytes value = readIBytes(buffer);
        return new AddAndSetTopicRecord(
            origin,
            storeId,
            topicId,
            specificationStoreId,
            specificationId,
            topicPath,
            value);
    }

    private Object readRemoveTopic(ByteBuffer buffer) {
        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int topicId = buffer.getInt();

        // A remove record has no variable-length part, so no skipping is needed once its header is
        // read.
        if (mode == PersistenceRecordsIterator.Mode.TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY) {
            return discardResult;
        }

        return new RemoveTopicRecord(origin, storeId, topicId);
    }

    private Object readTopicSpecification(ByteBuffer buffer) throws DeserialisationException {
        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int specificationId = buffer.getInt();
        final byte topicTypeByte = buffer.get();
        // Used only as a loop bound when reading or skipping property pairs, so a count of zero
        // reads no pairs.
        final int numberOfProperties = buffer.getInt();

        final TopicType topicType = resolveTopicType(topicTypeByte);

        // UNKNOWN_TOPIC_TYPE comes back for legacy slave and routing codes; their properties are
        // consumed but never parsed.
        if (topicType == TopicType.UNKNOWN_TOPIC_TYPE) {
            skipTopicProperties(buffer, numberOfProperties);

            if (mode == PersistenceRecordsIterator.Mode.TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY) {
                return discardResult;
            }

            // Topics added with this specification are skipped by the restorer.
            return new TopicSpecificationRecord(
                origin, storeId, specificationId,
                InternalTopicSpecificationImpl.UNKNOWN_TOPIC_TYPE_SPECIFICATION);
        }
        else {
            if (mode == PersistenceRecordsIterator.Mode.TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY) {
                skipTopicProperties(buffer, numberOfProperties);
                return discardResult;
            }

            final Map<String, String> properties = readTopicProperties(buffer, numberOfProperties, topicType);

            // The check uses the raw stored byte rather than the resolved type, so it applies to
            // any record whose stored code is 1 and whose type resolved without error.
            if (topicTypeByte == 1) {
                // Change obsolete stateless records to indicate not to retain values.
                properties.put("DONT_RETAIN_VALUE", "true");
            }

            InternalTopicSpecification<?> specification =
                specificationFactory.newInternalTopicSpecification(topicType, properties);

            return new TopicSpecificationRecord(origin, storeId, specificationId, specification);
        }
    }

    private static Map<String, String> readTopicProperties(ByteBuffer buffer, int numberOfProperties,
        TopicType topicType) throws DeserialisationException {

        final TopicPropertyNormalisers.Normaliser normaliser =
            TopicPropertyNormalisers.NORMALISERS.normaliserFor(topicType);
        // One slot beyond the stored count leaves room for the extra property that may be added
        // for code 1.
        final Map<String, String> properties = new HashMap<>(numberOfProperties + 1);

        for (int i = 0; i < numberOfProperties; ++i) {
            final String k = readString(buffer);
            final String v = readString(buffer);
            // The normaliser may return null, in which case the property is dropped rather than
            // stored.
            final String normalisedValue = normaliser.normaliseValue(k, v);
            if (normalisedValue != null) {
                properties.put(k, normalisedValue);
            }
        }

        return properties;
    }

    private static void skipTopicProperties(ByteBuffer buffer, int numberOfProperties)
        throws DeserialisationException {

        // Each property is stored as a key string followed by a value string, so each iteration
        // skips two strings.
        for (int i = 0; i < numberOfProperties; ++i) {
            skipString(buffer);
            skipString(buffer);
        }
    }

    private TopicType resolveTopicType(byte topicTypeByte) throws DeserialisationException {
        // Legacy codes are remapped only for files older than the named version. For newer files
        // the same byte goes to the converter below, so for example code 7 in a VERSION_3 file is
        // not treated as a slave topic.
        if (topicTypeByte == 1 && theFileVersion.isEarlierThan(FileVersion.VERSION_2)) {
            LOG.warn("PERSISTENCE_LEGACY_TOPIC_TYPE", "STATELESS");
            // Obsolete topic, treated as binary; we'll fix it.
            return TopicType.BINARY;
        }

        if (topicTypeByte == 7 && theFileVersion.isEarlierThan(FileVersion.VERSION_3)) {
            LOG.warn("PERSISTENCE_LEGACY_TOPIC_TYPE", "SLAVE");
            // Obsolete topic, we'll ignore it.
            return TopicType.UNKNOWN_TOPIC_TYPE;
        }

        if (topicTypeByte == 12 && theFileVersion.isEarlierThan(FileVersion.VERSION_7)) {
            LOG.warn("PERSISTENCE_LEGACY_TOPIC_TYPE", "ROUTING");
            // Obsolete topic, we'll ignore it.
            return TopicType.UNKNOWN_TOPIC_TYPE;
        }

        try {
            return TopicTypeCodes.TOPIC_TYPES.converter().fromByte(topicTypeByte);
        }
        catch (IllegalArgumentException ex) {
            // An unknown code is fatal here, unlike an unknown record type in doRead, which is
            // reported as UNRECOGNISED.
            throw new DeserialisationException("Illegal topic type in persistence specification record", ex);
        }
    }

    private FileRecord readUpdateTopic(ByteBuffer buffer) throws DeserialisationException {
        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int topicId = buffer.getInt();
        final UpdateTopicRecord.UpdateType updateType;

        try {
            updateType = UpdateRecordUpdateTypeConverter.fromByte(buffer.get());
        }
        catch (IllegalArgumentException ex) {
            throw new DeserialisationException("Illegal value update type in persistence update record", ex);
        }

        // readDataLength rejects a negative length before any bytes are taken.
        final int dataLength = readDataLength(buffer);

        final IBytes data;
        // Larger payloads in transient-update modes go through wrapBuffer. Smaller ones, and all
        // payloads in other modes, are copied into a fresh array by readIBytes.
        if (mode.transientUpdateRecords() && dataLength > SHARE_BUFFER_THRESHOLD) {
            data = ByteBufferIBytes.wrapBuffer(buffer, dataLength);
        }
        else {
            data = readIBytes(buffer, dataLength);
        }

        return new UpdateTopicRecord(origin, storeId, topicId, updateType, data);
    }

    private static void skipString(ByteBuffer buffer) throws BufferUnderflowException, DeserialisationException {
        int stringLength = buffer.getInt();
        // A negative length is rejected. skip then throws BufferUnderflowException if fewer bytes
        // remain, the same exception a relative get would throw.
        if (stringLength < 0) {
            throw new DeserialisationException("Negative string size");
        }
        skip(buffer, stringLength);
    }

    private static IBytes readIBytes(ByteBuffer buffer) throws DeserialisationException {
        final int dataLength = readDataLength(buffer);
        return readIBytes(buffer, dataLength);
    }

    private static IBytes readIBytes(ByteBuffer buffer, final int dataLength) {
        // If fewer than dataLength bytes remain, the bulk get throws BufferUnderflowException and
        // the position does not move.
        final byte[] data = new byte[dataLength];
        buffer.get(data);
        return IBytes.toIBytes(data);
    }

    private static void skipIBytes(ByteBuffer buffer) throws BufferUnderflowException, DeserialisationException {
        final int dataLength = readDataLength(buffer);
        skip(buffer, dataLength);
    }

    private static int readDataLength(ByteBuffer buffer) throws DeserialisationException {
        final int length = buffer.getInt();
        if (length < 0) {
            throw new DeserialisationException("Negative data length in persistence record");
        }
        return length;
    }

    private static void skip(ByteBuffer buffer, int length) {
        int pos = buffer.position();
        // The check compares against the remaining byte count instead of computing pos + length
        // first, so a very large length cannot overflow and pass.
        if (length > buffer.limit() - pos) {
            throw new BufferUnderflowException();
        }
        buffer.position(pos + length);
    }

    private Object readAddSerialisedObject(ByteBuffer buffer) throws DeserialisationException {

        if (mode == PersistenceRecordsIterator.Mode.TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY) {
            return ByteBufferDeserialiser.DeserialisationResult.UNRECOGNISED;
        }

        // The serialised payload is copied into its own array and read through a stream, so the
        // serialiser sees only this record's bytes.
        final int length = buffer.getInt();
        final byte[] bytes = new byte[length];
        buffer.get(bytes);

        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);

        try {
            // An IOException from the serialiser is rethrown as a DeserialisationException with
            // the original exception as its cause.
            return new AddSerialisedObjectRecord(theSerialisedObjectSerialiser.read(in));
        }
        catch (IOException ex) {
            throw new DeserialisationException("Error reading add serialised record", ex);
        }
    }

    private Object readRemoveSerialisedObject(ByteBuffer buffer) throws DeserialisationException {

        if (mode == PersistenceRecordsIterator.Mode.TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY) {
            return ByteBufferDeserialiser.DeserialisationResult.UNRECOGNISED;
        }

        final int length = buffer.getInt();
        final byte[] bytes = new byte[length];
        buffer.get(bytes);

        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);

        try {
            // A remove record carries only the object's key, so it is read with the key serialiser
            // rather than the full serialiser.
            return new RemoveSerialisedObjectRecord(theSerialisedObjectSerialiser.getKeySerialiser().read(in));
        }
        catch (IOException ex) {
            throw new DeserialisationException("Error reading remove serialised record", ex);
        }
    }

    /**
     * Calculate the actual record length of the update record from the data length index.
     * @param buffer a {@link ByteBuffer}
     * @return length of the record according to the data length index
     * @throws DeserialisationException if data length index is truncated or negative
     */
    public static int getRecordLength(ByteBuffer buffer) throws DeserialisationException {

        try {
            // The absolute gets here do not move the position, so the caller can size a record
            // first and still call doRead from its start.
            FileRecord.Type recordType = FileRecordTypeConverter.fromByte(buffer.get(0));
            final int length;
            switch (recordType) {
            case UPDATE_TOPIC:
                length = buffer.getInt(UPDATE_TOPIC_DATA_LENGTH_INDEX);
                break;
            case ADD_SERIALISED_OBJECT:
                length = buffer.getInt(ADD_SERIALISED_OBJECT_DATA_LENGTH_INDEX);
                break;
            default:
                // Only update and add serialised object records can be sized from a header; for
                // any other type this reports the record as truncated.
                throw new DeserialisationException(
                    "Truncated " + recordType + " record in buffer");
            }
            if (length < 0) {
                throw new DeserialisationException("Negative data length in persistence update record");
            }

            // For example, an add serialised object record with length 20 takes 1 + 4 + 20 = 25
            // bytes, and an update with 100 data bytes takes 15 + 100 = 115 bytes.
            return recordType == FileRecord.Type.ADD_SERIALISED_OBJECT
                ? Byte.BYTES + Integer.BYTES + length
                : getRecordLength(length);
        }
        catch (IndexOutOfBoundsException ex) {
            // An absolute get past the limit throws IndexOutOfBoundsException, which means the
            // header itself is incomplete in the buffer.
            throw new DeserialisationException(
                "Insufficient data in buffer - possible data corruption",
                ex);
        }
        catch (IllegalArgumentException ex) {
            // Unrecognised record type.
            throw new DeserialisationException(
                "Unrecognised record type in buffer - possible data corruption",
                ex);
        }
    }

    /**
     * Gets the actual record size. Only valid for UPDATE_TOPIC
     * @param dataLength length of the data
     * @return actual record size
     */
    public static int getRecordLength(int dataLength) {
        // The fixed update header is type, origin, store id, topic id, update type and data
        // length, 15 bytes in all, so a zero-length update takes 15 bytes.
        return Byte.BYTES           // 1
                + Byte.BYTES        // 1
                + Integer.BYTES     // 4
                + Integer.BYTES     // 4
                + Byte.BYTES        // 1
                + Integer.BYTES     // 4
                + dataLength;
    }
}
