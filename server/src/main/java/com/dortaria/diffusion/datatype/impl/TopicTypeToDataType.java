package com.dortaria.diffusion.datatype.impl;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;

import net.jcip.annotations.Immutable;

/**
 * Gives the data type of the values of each topic type.
 */
@Immutable
public final class TopicTypeToDataType {

    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the data types
     */
    public TopicTypeToDataType(DataTypes dataTypes) {
        theDataTypes = dataTypes;
    }

    /**
     * @param topicType a topic type
     * @return the data type of its values
     * @throws IllegalArgumentException if the topic type's values have no single data type
     */
    public DataType<?> get(TopicType topicType) {
        switch (topicType) {
        case JSON:
            return theDataTypes.json();
        case BINARY:
            return theDataTypes.binary();
        case STRING:
            return theDataTypes.string();
        case INT64:
            return theDataTypes.int64();
        case DOUBLE:
            return theDataTypes.doubleFloat();
        default:
            throw new IllegalArgumentException("No data type for topic type " + topicType);
        }
    }
}
