/*
 * Represents one JSON Patch "add" step, holding a target pointer and an encoded value, and turns
 * it into a binary delta against an existing value. The constructor only rejects a null path and
 * copies the bytes. Pointer syntax is checked only when validate is called. computeDelta hands the
 * path and bytes to JsonPatchFunctions.add, together with the caller's source value and CBOR
 * index.
 */
package com.dortaria.diffusion.json.patch.operations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.index.JsonPatchFunctions;

import java.util.Arrays;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Add operation in JSON Patch operations.
 */
@Immutable
public final class AddOperation extends AbstractPatchOperation {
    private final String path;

    /**
     * Filled by the AbstractPatchOperation deserialiser when the operation is read through
     * Jackson's creator.
     */
    @JsonDeserialize(using = AbstractPatchOperation.ValueDeserialiser.class)
    private final byte[] value;

    /**
     * Constructor.
     *
     * @param path the path of the new value
     * @param value the value for the path
     */
    @JsonCreator
    public AddOperation(String path, byte[] value) {
        this.path = Objects.requireNonNull(path, "Add operation path is null.");
        // Copying stops later changes to the caller's array from altering this immutable
        // operation; a null value fails here with a NullPointerException from value.length.
        this.value = Arrays.copyOf(value, value.length);
    }

    @Override
    public void validate() throws JSONPatchException {
        try {
            // The parsed pointer is discarded; the call is made only for the exception it throws
            // on malformed syntax.
            JSONPointer.parse(path);
        }
        catch (final IllegalArgumentException ex) {
            throw new JSONPatchException("JSON pointer in add operation is invalid : " + ex.getMessage());
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the value for the path
     */
    public byte[] getValue() {
        // Returns a fresh copy each time, so callers cannot change the stored bytes.
        return Arrays.copyOf(value, value.length);
    }

    @Override
    public InternalBinaryDelta computeDelta(IBytes sourceValue, CborIndex index) throws TopicUpdate.FailedPatchException {
        return JsonPatchFunctions.add(sourceValue, index, path, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AddOperation that = (AddOperation) o;
        return path.equals(that.path) && Arrays.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(path);
        // Mixes the path hash with the array's content hash so that operations equal by path and
        // byte content hash equally; for value {1}, Arrays.hashCode gives 31*1+1 = 32, added to 31
        // times the path part.
        result = 31 * result + Arrays.hashCode(value);
        return result;
    }

    @Override
    public String toString() {
        return "AddOperation{" +
            "path='" + path + '\'' +
            ", value=" + Arrays.toString(value) +
            '}';
    }
}
