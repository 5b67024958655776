package com.dortaria.diffusion.datatype;

/**
 * Computes, applies and serialises deltas between values of a data type.
 *
 * @param <V> the value type
 * @param <D> the delta type
 */
public interface DeltaType<V, D> {

    /**
     * @param oldValue the old value
     * @param newValue the new value
     * @return a delta that turns {@code oldValue} into {@code newValue}; {@link #noChange()} if
     *         they are equal
     */
    D diff(V oldValue, V newValue);

    /**
     * @param oldValue the value to change
     * @param delta the delta
     * @return the changed value
     * @throws InvalidDataException if the delta does not fit the value
     */
    V apply(V oldValue, D delta) throws InvalidDataException;

    /**
     * @param bytes a serialised delta
     * @return the delta
     * @throws InvalidDataException if the bytes are not a valid delta
     */
    D readDelta(Bytes bytes) throws InvalidDataException;

    /**
     * @param bytes a serialised delta
     * @return the delta
     * @throws InvalidDataException if the bytes are not a valid delta
     */
    D readDelta(byte[] bytes) throws InvalidDataException;

    /**
     * @param delta a delta
     * @return its serialised form
     */
    Bytes toBytes(D delta);

    /**
     * @return the delta that makes no change
     */
    D noChange();

    /**
     * @param value a new value
     * @param delta a delta that produces it
     * @return true if sending the value costs no more than sending the delta
     */
    boolean isValueCheaper(V value, D delta);
}
