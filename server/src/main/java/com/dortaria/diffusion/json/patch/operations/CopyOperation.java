/*
 * Represents a JSON Patch "copy" step, which duplicates the sub-value at the from pointer to the
 * path pointer. Construction rejects null pointers but does not parse them. validate parses both
 * and reports a bad one as a JSONPatchException. computeDelta delegates to JsonPatchFunctions.copy
 * with the source value and CBOR index.
 */
package com.dortaria.diffusion.json.patch.operations;

import com.fasterxml.jackson.annotation.JsonCreator;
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
 * Copy operation in JSON Patch operations.
 */

@Immutable
public final class CopyOperation extends AbstractPatchOperation {
    private final String path;
    private final String from;

    /**
     * Constructor.
     *
     * @param path the path to copy a sub-value to
     * @param from the source sub-value to be copied
     */
    @JsonCreator
    public CopyOperation(String path, String from) {
        this.path = Objects.requireNonNull(path, "Copy operation path is null.");
        this.from = Objects.requireNonNull(from, "Copy operation from is null.");
    }

    @Override
    public void validate() throws JSONPatchException {
        try {
            JSONPointer.parse(path);
            // from is parsed only after path succeeds, so when both are malformed the message
            // describes the path error.
            JSONPointer.parse(from);
        }
        catch (final IllegalArgumentException ex) {
            throw new JSONPatchException("JSON pointer in copy operation is invalid : " + ex.getMessage());
        }
    }

    public String getPath() {
        return path;
    }

    public String getFrom() {
        return from;
    }

    @Override
    public InternalBinaryDelta computeDelta(IBytes value, CborIndex index) throws TopicUpdate.FailedPatchException {
        // from is passed before path, the reverse of the constructor's parameter order, so keep
        // this order when editing either signature.
        return JsonPatchFunctions.copy(value, index, from, path);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CopyOperation that = (CopyOperation) o;

        // Both fields are non-null from construction, so plain equals calls cannot throw here.
        return path.equals(that.path) && from.equals(that.from);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two methods consistent.
        return Objects.hash(path, from);
    }

    @Override
    public String toString() {
        return "CopyOperation{" +
            "path='" + path + '\'' +
            ", from='" + from + '\'' +
            '}';
    }
}
