/*
 * Maps each FileRecord.Type to the one-byte code that leads every persisted record, in both
 * directions. The serialiser and deserialiser in this package both use this one table, so a type
 * written as a code reads back as the same type.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.persistence.records.FileRecord;

final class FileRecordTypeConverter {

    /**
     * These codes are stored in persistence files, so changing or reusing one makes existing
     * records misread. Bytes outside 1-7 are unmapped, and doRead turns an
     * IllegalArgumentException from fromByte into UNRECOGNISED.
     */
    private static final EnumConverter<FileRecord.Type> TYPE_CONVERTER =
            new EnumConverter.Builder<>(FileRecord.Type.class).bimap(
                    (byte) 1,
                    FileRecord.Type.TOPIC_SPECIFICATION).bimap(
                            (byte) 2,
                            FileRecord.Type.ADD_TOPIC).bimap(
                                    (byte) 3,
                                    FileRecord.Type.REMOVE_TOPIC).bimap(
                                            (byte) 4,
                                            FileRecord.Type.UPDATE_TOPIC).bimap(
                                                    (byte) 5,
                                                    FileRecord.Type.ADD_SERIALISED_OBJECT).bimap(
                                                            (byte) 6,
                                                            FileRecord.Type.REMOVE_SERIALISED_OBJECT).bimap(
                                                                    (byte) 7,
                                                                    FileRecord.Type.ADD_AND_SET_TOPIC).build();

    /**
     * Static holder only; it is never instantiated.
     */
    private FileRecordTypeConverter() {
    }

    /**
     * Applied to the leading byte of a record by doRead and by getRecordLength, which reports an
     * unmapped byte as a DeserialisationException.
     */
    static FileRecord.Type fromByte(byte byteValue) {
        return TYPE_CONVERTER.fromByte(byteValue);
    }

    /**
     * Used by every writer for its leading byte; UPDATE_TOPIC, for example, gives 4.
     */
    static byte toByte(FileRecord.Type topicType) {
        return TYPE_CONVERTER.toByte(topicType);
    }
}
