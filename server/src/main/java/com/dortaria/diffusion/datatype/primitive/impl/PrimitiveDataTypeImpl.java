/*
 * Implements the string, int64 and double data types, whose values are each one CBOR scalar, and
 * delegates the byte work to CborCodec. The constructor is private, so these three constants are
 * the only instances. Each one pairs a type name with the Java class its values must have. toBytes
 * picks an encoder from the runtime class of the value. readValue decodes one scalar and then
 * checks and casts it against that class.
 */
package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * The string, int64 and double data types, whose values are single CBOR scalars.
 *
 * @param <V> the value type
 */
@Immutable
public final class PrimitiveDataTypeImpl<V> extends AbstractDataType<V> {

    /** The string data type. */
    public static final PrimitiveDataTypeImpl<String> STRING = new PrimitiveDataTypeImpl<>("string", String.class);
    /** The int64 data type. */
    public static final PrimitiveDataTypeImpl<Long> INT64 = new PrimitiveDataTypeImpl<>("int64", Long.class);
    /** The double data type. */
    public static final PrimitiveDataTypeImpl<Double> DOUBLE = new PrimitiveDataTypeImpl<>("double", Double.class);

    /**
     * readValue uses this to check the decoded value and to cast it.
     */
    private final Class<V> theValueClass;

    private PrimitiveDataTypeImpl(String typeName, Class<V> valueClass) {
        super(typeName);
        theValueClass = valueClass;
    }

    @Override
    public Bytes toBytes(V value) {
        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl(16);
        try {
            // Null encodes as CBOR null for every type, and readValue returns it as null.
            if (value == null) {
                CborCodec.encodeNull(out);
            }
            else if (value instanceof String) {
                CborCodec.encodeString(out, (String) value);
            }
            else if (value instanceof Long) {
                CborCodec.encodeInteger(out, (Long) value);
            }
            else {
                // Any value that is neither a String nor a Long is cast to Double here.
                CborCodec.encodeDouble(out, (Double) value);
            }
        }
        catch (IOException e) {
            // An I/O failure while encoding is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return out.toIBytes();
    }

    @Override
    public V readValue(Bytes bytes) throws InvalidDataException {
        Object value = CborCodec.decodeScalar(IBytes.toIBytes(bytes));
        // For DOUBLE, an integer item is accepted by widening it: a decoded Long 3 becomes Double
        // 3.0.
        if (theValueClass == Double.class && value instanceof Long) {
            value = ((Long) value).doubleValue();
        }
        // Null passes for every type. Any other value that is not of the type's class fails, for
        // example a string item read as INT64. A Boolean, which decodeScalar can return, fails for
        // all three types.
        if (value != null && !theValueClass.isInstance(value)) {
            throw new InvalidDataException("Value is not a valid " + getTypeName() + ": " + value);
        }
        // Class.cast returns null when given null, so a null value comes back as null.
        return theValueClass.cast(value);
    }
}
