package com.dortaria.diffusion.datatype.binary.impl;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * The binary data type. A value is serialised as its own bytes; null as no bytes.
 */
@Immutable
public final class BinaryDataTypeImpl extends AbstractDataType<Binary> {

    /**
     * Constructor.
     */
    public BinaryDataTypeImpl() {
        super("binary");
    }

    @Override
    public Bytes toBytes(Binary value) {
        return value == null ? IBytes.EMPTY_BYTES : value;
    }

    @Override
    public Binary readValue(Bytes bytes) {
        if (bytes instanceof Binary) {
            return (Binary) bytes;
        }
        final IBytes b = IBytes.toIBytes(bytes);
        return new BinaryImpl(b.toByteArrayInternal(), 0, b.length());
    }

    @Override
    public void validate(Bytes bytes) {
        // Every byte sequence is a valid binary value.
    }
}
