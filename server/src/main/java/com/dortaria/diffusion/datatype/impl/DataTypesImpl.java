package com.dortaria.diffusion.datatype.impl;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.impl.BinaryDataTypeImpl;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.PrimitiveDataTypeImpl;

import net.jcip.annotations.Immutable;

/**
 * The standard data types, one instance of each.
 */
@Immutable
public final class DataTypesImpl implements DataTypes {

    private static final JSONDataType JSON = new JSONDataTypeImpl();
    private static final DataType<Binary> BINARY = new BinaryDataTypeImpl();

    @Override
    public JSONDataType json() {
        return JSON;
    }

    @Override
    public DataType<Binary> binary() {
        return BINARY;
    }

    @Override
    public DataType<String> string() {
        return PrimitiveDataTypeImpl.STRING;
    }

    @Override
    public DataType<Long> int64() {
        return PrimitiveDataTypeImpl.INT64;
    }

    @Override
    public DataType<Double> doubleFloat() {
        return PrimitiveDataTypeImpl.DOUBLE;
    }

    /**
     * @param typeName the name of a data type
     * @return the topic type whose values have that data type; UNKNOWN_TOPIC_TYPE if none
     */
    public static TopicType toTopicType(String typeName) {
        if (typeName == null) {
            return TopicType.UNKNOWN_TOPIC_TYPE;
        }
        switch (typeName.toLowerCase()) {
        case "json":
            return TopicType.JSON;
        case "binary":
            return TopicType.BINARY;
        case "string":
            return TopicType.STRING;
        case "int64":
            return TopicType.INT64;
        case "double":
            return TopicType.DOUBLE;
        default:
            return TopicType.UNKNOWN_TOPIC_TYPE;
        }
    }

    /**
     * @param dataType a data type
     * @return the topic type whose values have that data type; UNKNOWN_TOPIC_TYPE if none
     */
    public static TopicType toTopicType(DataType<?> dataType) {
        return toTopicType(dataType.getTypeName());
    }
}
