package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * The data type of uninterpreted bytes: every byte sequence is a valid value.
 */
public final class BytesDataType extends AbstractDataType<IBytes> {

    /**
     * The instance.
     */
    public static final BytesDataType INSTANCE = new BytesDataType();

    private BytesDataType() {
        super("bytes");
    }

    @Override
    public Bytes toBytes(IBytes value) {
        return value == null ? IBytes.EMPTY_BYTES : value;
    }

    @Override
    public IBytes readValue(Bytes bytes) {
        return IBytes.toIBytes(bytes);
    }

    @Override
    public void validate(Bytes bytes) {
        // Every byte sequence is a valid value.
    }
}
