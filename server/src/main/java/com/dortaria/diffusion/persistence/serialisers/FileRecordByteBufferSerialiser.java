/*
 * Encodes record objects into a ByteBuffer in the layouts that FileRecordByteBufferDeserialiser
 * reads back. doWrite dispatches on the record's type and casts it to the matching record class.
 * Each writer starts with the type byte from FileRecordTypeConverter and then appends fields with
 * relative puts, so successive records are laid end to end from the buffer position.
 * Variable-length fields are preceded by an int length. Serialised object records are first
 * encoded into a byte array so that their length is known before it is written.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.records.RemoveSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link FileRecord} byte buffer serialiser.
 *
 */
@ThreadSafe
public final class FileRecordByteBufferSerialiser
        extends AbstractByteBufferSerialiser<FileRecord> {

    /**
     * Encodes serialised object payloads; for remove records only its key serialiser is used.
     */
    private final SerialisedObjectSerialiser theSerialisedObjectSerialiser;

    /**
     * @param serialisedSerialiser the serialiser for serialised object records
     */
    public FileRecordByteBufferSerialiser(
            SerialisedObjectSerialiser serialisedSerialiser) {
        this.theSerialisedObjectSerialiser = serialisedSerialiser;
    }

    @Override
    protected void doWrite(ByteBuffer buffer, FileRecord object)
            throws BufferOverflowException {

        // Each cast relies on getType matching the record's class. A put without enough room
        // throws BufferOverflowException, leaving the record partly written.
        switch (object.getType()) {
        case ADD_SERIALISED_OBJECT:
            writeAddSerialisedObject((AddSerialisedObjectRecord) object, buffer);
            break;
        case ADD_TOPIC:
            writeAddTopic((AddTopicRecord) object, buffer);
            break;
        case ADD_AND_SET_TOPIC:
            writeAddAndSetTopic((AddAndSetTopicRecord) object, buffer);
            break;
        case REMOVE_SERIALISED_OBJECT:
            writeRemoveSerialisedObject(
                    (RemoveSerialisedObjectRecord) object,
                    buffer);
            break;
        case REMOVE_TOPIC:
            writeRemoveTopic((RemoveTopicRecord) object, buffer);
            break;
        case TOPIC_SPECIFICATION:
            writeTopicSpecification((TopicSpecificationRecord) object, buffer);
            break;
        case UPDATE_TOPIC:
            writeUpdateTopic((UpdateTopicRecord) object, buffer);
            break;
        default:
            throw new IllegalArgumentException(object.toString());
        }
    }

    /**
     * Writes object.getType() rather than a fixed constant, so when called from
     * writeAddAndSetTopic the leading byte is that of ADD_AND_SET_TOPIC.
     */
    private static void writeAddTopic(
            AddTopicRecord object,
            ByteBuffer buffer) {

        buffer.put(FileRecordTypeConverter.toByte(object.getType()));
        buffer.put(object.origin());
        buffer.putInt(object.getStoreId());
        buffer.putInt(object.getTopicId());
        buffer.putInt(object.getSpecificationStoreId());
        buffer.putInt(object.getSpecificationId());
        writeString(buffer, object.getPath());
    }

    private static void writeAddAndSetTopic(
            AddAndSetTopicRecord object,
            ByteBuffer buffer) {

        // An add-and-set record is the add topic layout followed by an int value length and the
        // value bytes.
        writeAddTopic(object, buffer);
        final IBytes value = object.getValue();
        buffer.putInt(value.length());
        buffer.put(value.toByteArrayInternal());
    }

    private static void writeRemoveTopic(
            RemoveTopicRecord object,
            ByteBuffer buffer) {

        buffer.put(
                FileRecordTypeConverter.toByte(FileRecord.Type.REMOVE_TOPIC));
        buffer.put(object.origin());
        buffer.putInt(object.getStoreId());
        buffer.putInt(object.getTopicId());
    }

    private static void writeTopicSpecification(
            TopicSpecificationRecord object,
            ByteBuffer buffer) {

        buffer.put(
                FileRecordTypeConverter.toByte(
                        FileRecord.Type.TOPIC_SPECIFICATION));
        buffer.put(object.origin());
        buffer.putInt(object.getStoreId());
        buffer.putInt(object.getSpecificationId());

        // Specification
        final TopicSpecification specification = object.getSpecification();
        // The type code comes from TopicTypeCodes, the same table that resolveTopicType consults
        // for current codes.
        buffer.put(TopicTypeCodes.TOPIC_TYPES.converter().toByte(
                specification.getType()));
        final Map<String, String> properties = specification.getProperties();
        // The count goes first so that the reader knows how many pairs follow; pairs are written
        // in map iteration order, which the reader does not depend on.
        buffer.putInt(properties.size());
        properties.forEach((k, v) -> {
            writeString(buffer, k);
            writeString(buffer, v);
        });
    }

    private static void writeUpdateTopic(
            UpdateTopicRecord object,
            ByteBuffer buffer) {

        buffer.put(FileRecordTypeConverter.toByte(FileRecord.Type.UPDATE_TOPIC));
        buffer.put(object.origin());
        buffer.putInt(object.getStoreId());
        buffer.putInt(object.getTopicId());
        buffer.put(UpdateRecordUpdateTypeConverter.toByte(
                object.getUpdateType()));
        // This completes the 15-byte header before the data, so the data length sits at offset 11,
        // where getRecordLength reads it.
        IBytes data = object.getData();
        buffer.putInt(data.length());
        buffer.put(data.toByteArrayInternal());
    }

    private void writeAddSerialisedObject(
            AddSerialisedObjectRecord object,
            ByteBuffer buffer) {

        buffer.put(FileRecordTypeConverter.toByte(
                FileRecord.Type.ADD_SERIALISED_OBJECT));
        // Encoded into a byte array first because the length prefix must precede the payload.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            theSerialisedObjectSerialiser.write(out, object.getSerialisedObject());
        }
        catch (IOException ex) {
            // Wrapped because doWrite may throw only unchecked exceptions.
            throw new UncheckedIOException(ex);
        }
        // No origin byte is written for serialised object records, so the length sits at offset 1.
        buffer.putInt(out.size());
        buffer.put(out.toByteArray());
    }

    private void writeRemoveSerialisedObject(
            RemoveSerialisedObjectRecord object,
            ByteBuffer buffer) {

        buffer.put(FileRecordTypeConverter.toByte(
                FileRecord.Type.REMOVE_SERIALISED_OBJECT));
        // Same framing as the add record, but only the key is encoded.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            theSerialisedObjectSerialiser.getKeySerialiser().write(out, object.getKey());
        }
        catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        buffer.putInt(out.size());
        buffer.put(out.toByteArray());
    }

    /**
     * Write a string to the buffer.
     *
     * @param buffer the byte buffer
     * @param value the string value
     */
    public static void writeString(ByteBuffer buffer, String value) {
        // The prefix is the UTF-8 byte count, not the char count: "abc" gives 3, and "é" gives 2.
        buffer.putInt(FastEncoder.utf8Length(value));
        FastEncoder.utf8Encode(value, buffer);
    }

}
