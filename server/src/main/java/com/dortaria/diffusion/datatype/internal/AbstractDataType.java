/*
 * Gives each data type its name, reading from a byte array by wrapping it, validation by reading
 * and discarding a value, and one binary delta type built over its own toBytes and readValue.
 * Delta lookups accept only binary delta classes.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * The behaviour that the server's data types share: validation by reading, and binary deltas
 * between serialised forms.
 *
 * @param <V> the value type
 */
public abstract class AbstractDataType<V> implements DataType<V> {

    private final String theTypeName;
    /**
     * Built with this during construction, but BinaryDeltaType only stores it and calls toBytes
     * and readValue later, once the subclass is ready.
     */
    private final BinaryDeltaType<V, ArrayIBytes> theBinaryDeltaType = new BinaryDeltaType<>(this);

    /**
     * Constructor.
     *
     * @param typeName the name of the type
     */
    protected AbstractDataType(String typeName) {
        theTypeName = typeName;
    }

    @Override
    public final String getTypeName() {
        return theTypeName;
    }

    @Override
    public final V readValue(byte[] bytes) throws InvalidDataException {
        return readValue(IBytes.toIBytes(bytes));
    }

    @Override
    public void validate(Bytes bytes) throws InvalidDataException {
        // Only the InvalidDataException matters here; types that accept any bytes override this to
        // skip the read.
        readValue(bytes);
    }

    /**
     * @return the binary delta type of this type's values
     */
    public final BinaryDeltaType<V, ArrayIBytes> binaryDeltaType() {
        return theBinaryDeltaType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <D> DeltaType<V, D> deltaType(Class<D> deltaClass) {
        // Both classes get the same delta type; any other class, such as String, throws.
        if (deltaClass == BinaryDelta.class || deltaClass == InternalBinaryDelta.class) {
            return (DeltaType<V, D>) theBinaryDeltaType;
        }
        throw new IllegalArgumentException(theTypeName + " has no delta type for " + deltaClass);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public final DeltaType<Bytes, BinaryDelta> serializedBinaryDeltaType() {
        // Raw cast, because the shared BytesDataType's delta type works on IBytes values rather
        // than Bytes.
        return (DeltaType) BytesDataType.INSTANCE.binaryDeltaType();
    }

    @Override
    public String toString() {
        return theTypeName;
    }
}
