/*
 * Decodes persistence file records from a ByteBuffer into record objects, using the layouts that
 * FileRecordByteBufferSerialiser writes. doRead consumes the leading type byte through
 * FileRecordTypeConverter and passes the buffer to one reader per record type. Each reader
 * consumes its fields with relative gets in the order they were written, so the buffer position
 * ends just past the record. Only topic specification records depend on the file version:
 * resolveTopicType maps legacy topic type codes before it consults the current table. The static
 * getRecordLength methods size variable-length records with absolute reads, which leave the buffer
 * position unchanged.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.file.FileVersion;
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
 * {@link FileRecord} {@link ByteBufferDeserialiser}.
 * <P>
 * This implementation functions as a 'row'-based deserialiser, supporting
 * versioned deserialisers with variable data lengths.
 *
 */
@ThreadSafe
public final class FileRecordByteBufferDeserialiser
        extends AbstractByteBufferDeserialiser {

    /**
     * Logs a localised warning, by message key and argument, when resolveTopicType meets a legacy
     * topic type code.
     */
    private static final Logger LOG =
            I18nLogger.getLogger(FileRecordByteBufferDeserialiser.class);

    /**
     * Byte offset of the update record's data length: type 1 + origin 1 + store id 4 + topic id 4
     * + update type 1 = 11.
     */
    private static final int UPDATE_TOPIC_DATA_LENGTH_INDEX = 11;
    /**
     * In add serialised object records the length int follows the type byte directly, at offset 1,
     * because these records carry no origin or ids.
     */
    private static final int ADD_SERIALISED_OBJECT_DATA_LENGTH_INDEX = 1;
    /**
     * Read only by resolveTopicType, to decide which legacy topic type codes apply; the other
     * readers ignore the file version.
     */
    private final FileVersion theFileVersion;
    /**
     * Decodes the payloads of serialised object records; remove records use only its key
     * serialiser.
     */
    private final SerialisedObjectSerialiser theSerialisedObjectSerialiser;
    /**
     * Builds specifications for known topic types; UNKNOWN_TOPIC_TYPE gets a shared constant
     * instead.
     */
    private final InternalTopicSpecificationFactory specificationFactory;

    /**
     * @param fileVersion the data versioning model version
     * @param serialisedSerialiser the serialiser for serialised object records
     * @param specificationFactory the factory for topic specifications
     */
    public FileRecordByteBufferDeserialiser(
            FileVersion fileVersion,
            SerialisedObjectSerialiser serialisedSerialiser,
            InternalTopicSpecificationFactory specificationFactory) {
        this.theFileVersion = fileVersion;
        this.theSerialisedObjectSerialiser = serialisedSerialiser;
        this.specificationFactory = specificationFactory;
    }

    @Override
    protected Object doRead(ByteBuffer buffer)
            throws BufferUnderflowException, DeserialisationException {

        final FileRecord.Type recordType;
        try {
            // The type byte is consumed before conversion, so on UNRECOGNISED the position has
            // already advanced by one; an unmapped byte returns UNRECOGNISED rather than throwing.
            recordType = FileRecordTypeConverter.fromByte(buffer.get());
        } catch (IllegalArgumentException ex) {
            return ByteBufferDeserialiser.DeserialisationResult.UNRECOGNISED;
        }

        switch (recordType) {
        case ADD_TOPIC:
            return readAddTopic(buffer);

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
        // A type that converts but has no case above, such as ADD_AND_SET_TOPIC, reaches here and
        // throws instead of returning UNRECOGNISED.
        default:
            throw new DeserialisationException("Unknown Record Type");
        }
    }

    /**
     * After the type byte, 17 fixed bytes (origin 1 plus four ints) precede the path string, in
     * the same order writeAddTopic puts them.
     */
    private static FileRecord readAddTopic(ByteBuffer buffer)
            throws DeserialisationException {

        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int topicId = buffer.getInt();
        final int specificationStoreId = buffer.getInt();
        final int specificationId = buffer.getInt();
        final String topicPath = readString(buffer);

        return new AddTopicRecord(
                origin,
                storeId,
                topicId,
                specificationStoreId,
                specificationId,
                topicPath);
    }

    /**
     * Fixed size: 9 bytes after the type byte, the origin plus two ints, matching
     * writeRemoveTopic.
     */
    private static FileRecord readRemoveTopic(ByteBuffer buffer) {

        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int topicId = buffer.getInt();

        return new RemoveTopicRecord(origin, storeId, topicId);
    }

    /**
     * Reads the header and the topic type byte, then numberOfProperties key and value string
     * pairs, matching writeTopicSpecification.
     */
    private FileRecord readTopicSpecification(ByteBuffer buffer)
            throws DeserialisationException {

        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int specificationId = buffer.getInt();
        final byte topicTypeByte = buffer.get();
        final int numberOfProperties = buffer.getInt();

        // The type is resolved from the raw byte against the file version, so the same byte can
        // give different types in old and new files.
        final TopicType topicType = resolveTopicType(topicTypeByte);

        final InternalTopicSpecification<?> specification;
        if (topicType == TopicType.UNKNOWN_TOPIC_TYPE) {
            specification =
                    InternalTopicSpecificationImpl.UNKNOWN_TOPIC_TYPE_SPECIFICATION;
            // For an unknown type the pairs are still read and discarded, so that the buffer
            // position ends after this record and the next record is read from the right place.
            for (int i = 0; i < numberOfProperties; ++i) {
                readString(buffer);
                readString(buffer);
            }
        }
        else {
            final TopicPropertyNormalisers.Normaliser normaliser =
                    TopicPropertyNormalisers.NORMALISERS.normaliserFor(topicType);
            // Sized for every stored pair plus the one extra entry that may be added below.
            final Map<String, String> properties =
                    new HashMap<>(numberOfProperties + 1);
            for (int i = 0; i < numberOfProperties; ++i) {
                final String k = readString(buffer);
                final String v = readString(buffer);
                final String normalisedValue =
                        normaliser.normaliseValue(k, v);
                // A null from the normaliser drops that property from the specification.
                if (normalisedValue != null) {
                    properties.put(k, normalisedValue);
                }
            }

            // Handle the stateless topic type stored at code 1, which is
            // represented by the DONT_RETAIN_VALUE property.
            if (topicTypeByte == (byte) 1) {
                // This keys on the raw byte, not the resolved type: a file earlier than version 2
                // with byte 1 gives BINARY with DONT_RETAIN_VALUE set to "true".
                properties.put("DONT_RETAIN_VALUE", "true");
            }

            specification =
                    specificationFactory.newInternalTopicSpecification(
                            topicType,
                            properties);
        }

        return new TopicSpecificationRecord(
                origin,
                storeId,
                specificationId,
                specification);
    }

    /**
     * Legacy checks run before the current table so that reused codes in old files are not read as
     * their current types; for example, byte 12 in a version 6 file gives UNKNOWN_TOPIC_TYPE,
     * while in a version 7 file it goes to the table.
     */
    private TopicType resolveTopicType(byte topicTypeByte)
            throws DeserialisationException {

        /*
         * STATELESS was Type=1 value in persistence files earlier than
         * version 2. It is read as binary.
         */
        if (topicTypeByte == (byte) 1 &&
                theFileVersion.isEarlierThan(FileVersion.VERSION_2)) {

            LOG.warn(
                    "PERSISTENCE_LEGACY_TOPIC_TYPE", //$NON-NLS-1$
                    "STATELESS"); //$NON-NLS-1$
            return TopicType.BINARY;
        }

        /*
         * SLAVE was Type=7 value in persistence files earlier than version 3.
         * It has no direct mapping.
         */
        if (topicTypeByte == (byte) 7 &&
                theFileVersion.isEarlierThan(FileVersion.VERSION_3)) {

            LOG.warn(
                    "PERSISTENCE_LEGACY_TOPIC_TYPE", //$NON-NLS-1$
                    "SLAVE"); //$NON-NLS-1$
            // Returning UNKNOWN here makes readTopicSpecification skip the properties and use the
            // shared unknown specification.
            return TopicType.UNKNOWN_TOPIC_TYPE;
        }

        /*
         * ROUTING was Type=12 value in persistence files earlier than
         * version 7. It has no direct mapping.
         */
        if (topicTypeByte == (byte) 12 &&
                theFileVersion.isEarlierThan(FileVersion.VERSION_7)) {

            LOG.warn(
                    "PERSISTENCE_LEGACY_TOPIC_TYPE", //$NON-NLS-1$
                    "ROUTING"); //$NON-NLS-1$
            return TopicType.UNKNOWN_TOPIC_TYPE;
        }

        try {
            // An unmapped topic type byte is an error here, unlike an unmapped record type byte,
            // which doRead reports as UNRECOGNISED.
            return (TopicType) TopicTypeCodes.TOPIC_TYPES.converter().fromByte(
                    topicTypeByte);
        }
        catch (IllegalArgumentException ex) {
            throw new DeserialisationException(
                    "Illegal topic type in persistence specification record",
                    ex);
        }
    }

    /**
     * Layout: a 15-byte header (type, origin, store id, topic id, update type, data length), then
     * the data; getRecordLength(int) relies on this header size.
     */
    private static FileRecord readUpdateTopic(ByteBuffer buffer)
            throws DeserialisationException {

        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int topicId = buffer.getInt();
        final UpdateTopicRecord.UpdateType updateType;
        try {
            updateType = UpdateRecordUpdateTypeConverter.fromByte(
                    buffer.get());
        }
        catch (IllegalArgumentException ex) {
            throw new DeserialisationException(
                    "Illegal value update type in persistence update record", //$NON-NLS-1$
                    ex);
        }
        final int dataLength = buffer.getInt();
        // Rejected before allocation, since new byte[] with a negative size would throw a
        // different, unchecked exception.
        if (dataLength < 0) {
            throw new DeserialisationException(
                    "Negative data length in persistence update record"); //$NON-NLS-1$
        }
        final byte[] data = new byte[dataLength];
        // Throws BufferUnderflowException if fewer than dataLength bytes remain.
        buffer.get(data);

        return new UpdateTopicRecord(
                origin,
                storeId,
                topicId,
                updateType,
                IBytes.toIBytes(data));

    }

    private FileRecord readAddSerialisedObject(ByteBuffer buffer)
            throws DeserialisationException {

        // The length int comes straight after the type byte, which doRead has already consumed.
        final int length = buffer.getInt();
        final byte[] bytes = new byte[length];
        buffer.get(bytes);
        // The payload is decoded from its own copy, so the object serialiser sees only this
        // record's bytes.
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        try {
            return new AddSerialisedObjectRecord(
                    theSerialisedObjectSerialiser.read(in));
        }
        catch (IOException ex) {
            throw new DeserialisationException(
                    "Error reading add serialised record",
                    ex);
        }
    }

    private FileRecord readRemoveSerialisedObject(ByteBuffer buffer)
            throws DeserialisationException {

        // Same framing as the add record, but the payload holds only a key, decoded with the key
        // serialiser.
        final int length = buffer.getInt();
        final byte[] bytes = new byte[length];
        buffer.get(bytes);
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        try {
            return new RemoveSerialisedObjectRecord(
                    theSerialisedObjectSerialiser.getKeySerialiser().read(
                            in));
        }
        catch (IOException ex) {
            throw new DeserialisationException(
                    "Error reading remove serialised record",
                    ex);
        }
    }

    /**
     * Gets the length of this {@link FileRecord} based on the data within the
     * supplied buffer. Many variable data-length records contain encoded data
     * lengths.
     *
     * @param buffer the data buffer to determine the record length from
     * @return the record data length
     * @throws DeserialisationException if the buffer does not contain a
     *         recognised record with a valid data length
     */
    public static int getRecordLength(ByteBuffer buffer)
            throws DeserialisationException {

        // Absolute reads from index 0 require the record's type byte to sit at buffer index 0,
        // whatever the current position is.
        try {
            final FileRecord.Type recordType = FileRecordTypeConverter.fromByte(
                    buffer.get(0));

            final int length;
            switch (recordType) {
            case UPDATE_TOPIC:
                // For an update record with 100 data bytes, this reads 100 from offset 11.
                length = buffer.getInt(UPDATE_TOPIC_DATA_LENGTH_INDEX);
                break;
            case ADD_SERIALISED_OBJECT:
                length = buffer.getInt(ADD_SERIALISED_OBJECT_DATA_LENGTH_INDEX);
                break;
            default:
                // Only update and add serialised object records are sized here; a
                // DeserialisationException thrown here is not caught by the clauses below.
                throw new DeserialisationException(
                        "Truncated " + //$NON-NLS-1$
                                recordType + " record in buffer"); //$NON-NLS-1$
            }

            if (length < 0) {
                throw new DeserialisationException(
                        "Negative data length in persistence update record");
            }

            // The total is the type byte plus the length int plus the payload: a length of 20
            // gives 20 + 1 + 4 = 25.
            if (recordType == FileRecord.Type.ADD_SERIALISED_OBJECT) {
                return length + ADD_SERIALISED_OBJECT_DATA_LENGTH_INDEX +
                        Integer.BYTES;
            }

            return getRecordLength(length);
        }
        catch (IndexOutOfBoundsException ex) {
            throw new DeserialisationException(
                    "Insufficient data in buffer - possible data corruption",
                    ex);
        }
        catch (IllegalArgumentException ex) {
            throw new DeserialisationException(
                    "Unrecognised record type in buffer - possible data corruption",
                    ex);
        }
    }

    /**
     * Gets the length of this {@link FileRecord} given the supplied data
     * length, adding the fixed record header length.
     *
     * @param dataLength the data field length
     * @return the record data length
     */
    public static int getRecordLength(int dataLength) {
        // 15 is the update record header size that readUpdateTopic consumes; 100 data bytes give
        // 115.
        return dataLength + 15;
    }

}
