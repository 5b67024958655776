package com.dortaria.diffusion.datatype.json;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;

/**
 * The JSON data type.
 */
public interface JSONDataType extends DataType<JSON> {

    /**
     * @param json JSON text
     * @return the value
     * @throws InvalidDataException if the text is not valid JSON
     */
    JSON fromJsonString(String json) throws InvalidDataException;
}
