package com.dortaria.diffusion.datatype.json;

import com.dortaria.diffusion.datatype.Bytes;

/**
 * A value of the JSON data type, held in its CBOR form.
 */
public interface JSON extends Bytes {

    /**
     * @return the value as JSON text
     */
    String toJsonString();
}
