package com.dortaria.diffusion.json.patch.operations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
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
 * Operation for moving data from one location to another in a JSON patch.
 * <p>Move operation Object Syntax
 * <pre>
 * 	{
 * 	   "op": "move",
 * 	   "from": "/a/b/c",
 * 	   "path": "/a/b/e"
 * 	}
 * </pre>
 *
 */
@Immutable
public final class MoveOperation extends AbstractPatchOperation {
    private final String path;
    private final String from;

    /**
     * Creates a move operation.
     *
     * @param path the path in the JSON object where the move should be performed.
     * @param from the path in the JSON object from where the move should be performed.
     */
    @JsonCreator
    public MoveOperation(@JsonProperty("path") String path,
                         @JsonProperty("from") String from) {
        // Both pointers must be non-null. Their syntax is checked only later, by validate.
        this.path = Objects.requireNonNull(path, "Move operation path is null.");
        this.from = Objects.requireNonNull(from, "Move operation from is null.");
    }

    @Override
    public void validate() throws JSONPatchException {

        try {
            // The path is parsed before from, so when both are invalid the message reports the
            // path error.
            JSONPointer.parse(path);
            JSONPointer.parse(from);
        } catch (IllegalArgumentException ex) {
            // Converts the parser's unchecked error into the checked patch exception and keeps its
            // message.
            throw new JSONPatchException("JSON pointer in move operation is invalid : " + ex.getMessage());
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
        // The arguments run from first, then path, which is the reverse of the constructor's
        // order.
        return JsonPatchFunctions.move(value, index, from, path);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MoveOperation that = (MoveOperation) o;
        return path.equals(that.path) &&
            from.equals(that.from);
    }

    @Override
    public int hashCode() {
        // Hashes both fields, as equals compares both, so equal operations hash alike.
        return Objects.hash(path, from);
    }

    @Override
    public String toString() {
        return "MoveOperation{" +
            "path='" + path + '\'' +
            ", from='" + from + '\'' +
            '}';
    }
}
