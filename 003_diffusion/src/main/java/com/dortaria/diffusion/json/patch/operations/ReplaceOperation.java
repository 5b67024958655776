package com.dortaria.diffusion.json.patch.operations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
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
 * Operation for replacing data in an object in a JSON patch.
 * <p>Replace operation Object Syntax
 * <pre>
 * 	{
 * 	   "op": "replace",
 * 	   "path": "/a/b/e",
 * 	   "value": "bar"
 * 	}
 * </pre>
 *
 */
@Immutable
public final class ReplaceOperation extends AbstractPatchOperation {
    private final String path;
    @JsonDeserialize(using = ValueDeserialiser.class)
    private final byte[] value;

    /**
     * Creates a replace operation.
     *
     * @param path the path in the JSON object where the replace should be performed.
     * @param value an array of bytes representing the json value to be written to the path.
     */
    @JsonCreator
    public ReplaceOperation(@JsonProperty("path") String path,
                            @JsonProperty("value") byte[] value) {
        this.path = Objects.requireNonNull(path, "Replace operation path is null.");
        // Copies the caller's array so later changes to it cannot alter this immutable operation.
        // A null value fails here with NullPointerException, as a null path does above.
        this.value = Arrays.copyOf(value, value.length);
    }

    @Override
    public void validate() throws JSONPatchException {
        // Only the pointer syntax is checked. The value bytes are not examined, and the
        // constructor never calls this method, so an invalid path is accepted until validate runs.
        try {
            JSONPointer.parse(path);
        } catch(IllegalArgumentException ex) {
            // Converts the parser's unchecked error into the checked patch exception and keeps its
            // message.
            throw new JSONPatchException("JSON pointer in replace operation is invalid : " + ex.getMessage());
        }
    }

    public String getPath() {
        return path;
    }

    public byte[] getValue() {
        // Returns a fresh copy so callers cannot change the stored bytes.
        return Arrays.copyOf(value, value.length);
    }

    @Override
    public InternalBinaryDelta computeDelta(IBytes sourceValue, CborIndex index) throws TopicUpdate.FailedPatchException {
        return JsonPatchFunctions.replace(sourceValue, index, path, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReplaceOperation that = (ReplaceOperation) o;
        return path.equals(that.path) &&
            Arrays.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(path);
        // Hashes the byte contents, matching Arrays.equals in equals, so equal operations hash
        // alike.
        result = 31 * result + Arrays.hashCode(value);
        return result;
    }

    @Override
    public String toString() {
        // Prints the bytes as signed decimal numbers, not as JSON text.
        return "ReplaceOperation{" +
            "path='" + path + '\'' +
            ", value=" + Arrays.toString(value) +
            '}';
    }
}
