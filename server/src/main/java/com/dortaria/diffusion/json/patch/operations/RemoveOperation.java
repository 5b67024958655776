/*
 * Represents one JSON patch remove step as a pointer string. validate only parses the pointer to
 * reject bad syntax, and computeDelta hands the value, its CBOR index and the pointer to
 * JsonPatchFunctions.remove, which builds the delta and updates the index. Equality and hash code
 * depend only on the path.
 */
package com.dortaria.diffusion.json.patch.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.index.JsonPatchFunctions;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Remove operation in JSON Patch operations.
 */
@Immutable
public final class RemoveOperation extends AbstractPatchOperation {
    /**
     * Kept as unparsed text: the constructor checks only for null, so a malformed pointer is
     * caught by validate, not here.
     */
    private final String path;

    /**
     * Constructor.
     *
     * @param path the path of the value to remove
     */
    public RemoveOperation(String path) {
        this.path = Objects.requireNonNull(path, "Remove operation path is null.");
    }

    @Override
    public void validate() throws JSONPatchException {
        try {
            JSONPointer.parse(path);
        }
        catch (final IllegalArgumentException ex) {
            // The parser's unchecked IllegalArgumentException becomes the checked
            // JSONPatchException, keeping the parser's message after the prefix.
            throw new JSONPatchException("JSON pointer in remove operation is invalid : " + ex.getMessage());
        }
    }

    @Override
    public InternalBinaryDelta computeDelta(IBytes value, CborIndex index) throws TopicUpdate.FailedPatchException {
        return JsonPatchFunctions.remove(value, index, path);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without reaching the cast.
        return this == o || o instanceof RemoveOperation && path.equals(((RemoveOperation) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "RemoveOperation{path='" + path + "'}";
    }
}
