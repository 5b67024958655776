package com.dortaria.diffusion.datatype.binary.impl;

import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;

import net.jcip.annotations.Immutable;

/**
 * A binary value held in part of a byte array.
 */
@Immutable
public final class BinaryImpl extends ArrayIBytes implements Binary {

    /**
     * Constructor.
     *
     * @param bytes the array, which must not be changed afterwards
     * @param offset the offset of the first byte
     * @param length the number of bytes
     */
    public BinaryImpl(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public String toString() {
        return "Binary[" + length() + " bytes]";
    }
}
