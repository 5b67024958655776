package com.dortaria.diffusion.datatype;

import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.json.JSONDataType;

/**
 * The standard data types.
 */
public interface DataTypes {

    /**
     * @return the JSON data type
     */
    JSONDataType json();

    /**
     * @return the binary data type
     */
    DataType<Binary> binary();

    /**
     * @return the string data type
     */
    DataType<String> string();

    /**
     * @return the 64-bit integer data type
     */
    DataType<Long> int64();

    /**
     * @return the double precision floating point data type
     */
    DataType<Double> doubleFloat();
}
