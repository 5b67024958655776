package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

/**
 * Converts the update type of an update record to and from its byte in a
 * persistence file.
 */
final class UpdateRecordUpdateTypeConverter {

    private static final EnumConverter<UpdateTopicRecord.UpdateType> CONVERTER =
        new EnumConverter.Builder<>(UpdateTopicRecord.UpdateType.class)
            .bimap((byte) 0, UpdateTopicRecord.UpdateType.VALUE)
            .bimap((byte) 1, UpdateTopicRecord.UpdateType.DELTA)
            .build();

    private UpdateRecordUpdateTypeConverter() {
    }

    /**
     * @param byteValue a byte read from a file
     * @return the update type
     * @throws IllegalArgumentException if the byte is not an update type
     */
    static UpdateTopicRecord.UpdateType fromByte(byte byteValue) {
        return CONVERTER.fromByte(byteValue);
    }

    /**
     * @param updateType an update type
     * @return its byte
     */
    static byte toByte(UpdateTopicRecord.UpdateType updateType) {
        return CONVERTER.toByte(updateType);
    }
}
