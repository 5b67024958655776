/*
 * Represents a JSON Patch "test" step, which checks that the value at a pointer matches the given
 * encoded bytes. The constructor checks only that the path is non-null and stores a private copy
 * of the value. validate parses the pointer and reports bad syntax as a JSONPatchException.
 * computeDelta wraps the bytes as IBytes and asks JsonPatchFunctions.test to compare them against
 * the source value through the CBOR index.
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
 * Test operation in JSON Patch operations.
 */
@Immutable
public final class TestOperation extends AbstractPatchOperation {
    private final String path;

    /**
     * Filled through the AbstractPatchOperation value deserialiser when the operation is created
     * by Jackson.
     */
    @JsonDeserialize(using = AbstractPatchOperation.ValueDeserialiser.class)
    private final byte[] value;

    /**
     * Constructor.
     *
     * @param path path of the value to be tested
     * @param value value to compare with the value at the path
     */
    @JsonCreator
    public TestOperation(String path, byte[] value) {
        this.path = Objects.requireNonNull(path, "Test operation path is null.");
        // Copying prevents the caller from changing the expected value after construction; passing
        // null throws NullPointerException from value.length.
        this.value = Arrays.copyOf(value, value.length);
    }

    @Override
    public void validate() throws JSONPatchException {
        try {
            // Called only for its exception on malformed pointers; the parsed result is dropped.
            JSONPointer.parse(path);
        }
        catch (final IllegalArgumentException ex) {
            throw new JSONPatchException("JSON pointer in test operation is invalid : " + ex.getMessage());
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * @return value to compare with value at the path
     */
    public byte[] getValue() {
        // Returns a new array on every call, so the expected bytes stay fixed.
        return Arrays.copyOf(value, value.length);
    }

    @Override
    public InternalBinaryDelta computeDelta(IBytes sourceValue, CborIndex index) throws TopicUpdate.FailedPatchException {
        // Unlike the other value operations, the raw array is converted to IBytes before the call,
        // since test takes its expected value in that form.
        return JsonPatchFunctions.test(sourceValue, index, path, IBytes.toIBytes(value));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final TestOperation that = (TestOperation) o;

        // Objects.equals also tolerates null, though path can never be null after construction.
        return Objects.equals(path, that.path) && Arrays.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(path);
        // Multiplies the path-based hash by 31 and adds Arrays.hashCode of the bytes, matching the
        // content comparison in equals.
        result = 31 * result + Arrays.hashCode(value);
        return result;
    }

    @Override
    public String toString() {
        return "TestOperation{" +
            "path='" + path + '\'' +
            ", value=" + Arrays.toString(value) +
            '}';
    }
}
