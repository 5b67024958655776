package com.dortaria.diffusion.client.topics.details.impl;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import net.jcip.annotations.Immutable;

/**
 * The byte codes of the topic types, as written to the wire and to persistence files. Codes of
 * obsolete topic types (1, 7 and 12) are not reused.
 */
@Immutable
public final class TopicTypeCodes {

    /**
     * The codes of the current topic types.
     */
    public static final TopicTypeCodes TOPIC_TYPES = new TopicTypeCodes(
        new EnumConverter.Builder<>(TopicType.class)
            .bimap(14, TopicType.JSON)
            .bimap(15, TopicType.BINARY)
            .bimap(16, TopicType.RECORD_V2)
            .bimap(17, TopicType.STRING)
            .bimap(18, TopicType.INT64)
            .bimap(19, TopicType.DOUBLE)
            .bimap(20, TopicType.TIME_SERIES)
            .bimap(21, TopicType.UNKNOWN_TOPIC_TYPE)
            .build());

    private final EnumConverter<TopicType> theConverter;

    private TopicTypeCodes(EnumConverter<TopicType> converter) {
        theConverter = converter;
    }

    /**
     * @return the converter between topic types and codes
     */
    public EnumConverter<TopicType> converter() {
        return theConverter;
    }
}
