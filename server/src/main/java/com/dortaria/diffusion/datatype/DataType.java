package com.dortaria.diffusion.datatype;

/**
 * A data type: how values are serialised, validated and compared by delta.
 *
 * @param <V> the value type
 */
public interface DataType<V> {

    /**
     * @return the name of the type, such as "string" or "json"
     */
    String getTypeName();

    /**
     * @param value a value, or null
     * @return the serialised form of the value
     */
    Bytes toBytes(V value);

    /**
     * @param bytes a serialised value
     * @return the value
     * @throws InvalidDataException if the bytes are not a valid value of this type
     */
    V readValue(Bytes bytes) throws InvalidDataException;

    /**
     * @param bytes a serialised value
     * @return the value
     * @throws InvalidDataException if the bytes are not a valid value of this type
     */
    V readValue(byte[] bytes) throws InvalidDataException;

    /**
     * Checks that bytes are a valid serialised value of this type.
     *
     * @param bytes the serialised value
     * @throws InvalidDataException if they are not
     */
    void validate(Bytes bytes) throws InvalidDataException;

    /**
     * @param <D> the delta type
     * @param deltaClass the delta class
     * @return the delta type for values of this type with deltas of the given class
     * @throws IllegalArgumentException if this data type has no such delta type
     */
    <D> DeltaType<V, D> deltaType(Class<D> deltaClass);

    /**
     * @return the binary delta type for the serialised form of this type's values, or null if
     *         binary deltas are not supported
     */
    DeltaType<Bytes, BinaryDelta> serializedBinaryDeltaType();
}
