package com.dortaria.diffusion.datatype.binary;

import com.dortaria.diffusion.datatype.Bytes;

/**
 * A value of the binary data type: uninterpreted bytes.
 */
public interface Binary extends Bytes {
}
