package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * The types of record in a delay buffer.
 */
enum RecordType {
    /** Starts the records that share a timestamp. */
    PERIOD,
    /** A topic was added. */
    ADD,
    /** A topic was removed. */
    REMOVE,
    /** A topic value was set. */
    UPDATE,
    /** A delta was applied to a topic value. */
    DELTA;

    /**
     * Converts record types to and from their byte codes.
     */
    static final EnumConverter<RecordType> CONVERTER =
        new EnumConverter.Builder<>(RecordType.class)
            .bimap(0, PERIOD)
            .bimap(1, ADD)
            .bimap(2, REMOVE)
            .bimap(3, UPDATE)
            .bimap(4, DELTA)
            .build();

    /**
     * @return whether records of this type carry a body
     */
    boolean hasBody() {
        return this == UPDATE || this == DELTA;
    }
}
