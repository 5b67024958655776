/*
 * Parses a JSON patch, an array of operation objects, into validated operations, re-encoding each
 * 'value' member as CBOR. The three apply methods run the operations in order: each operation
 * computes a binary delta against the value as changed by the earlier ones, and the same CborIndex
 * is passed to every operation. calculateDelta composes the deltas into one, while patch and
 * patchLenient return the patched bytes. Errors in an operation become JSONPatchException carrying
 * that operation's zero-based index.
 */
package com.dortaria.diffusion.json;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.datatype.internal.CompositeBinaryDelta;
import com.dortaria.diffusion.datatype.internal.DeltaModifiedIBytes;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.patch.operations.AbstractPatchOperation;
import com.dortaria.diffusion.json.patch.operations.AddOperation;
import com.dortaria.diffusion.json.patch.operations.CopyOperation;
import com.dortaria.diffusion.json.patch.operations.MoveOperation;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.json.patch.operations.RemoveOperation;
import com.dortaria.diffusion.json.patch.operations.ReplaceOperation;
import com.dortaria.diffusion.json.patch.operations.TestOperation;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.repackaged.jackson.core.JsonGenerator;
import com.dortaria.repackaged.jackson.core.JsonParser;
import com.dortaria.repackaged.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Compiles JSON patches (RFC 6902) into operations and applies them as binary deltas to CBOR
 * values.
 */
@ThreadSafe
public final class JSONPatcherImpl implements JSONPatcher {

    @Override
    public PatchOperation[] compilePatch(String patch) throws JSONPatchException {
        final List<PatchOperation> result = new ArrayList<>();
        try (JsonParser parser = JacksonContext.createJsonParser(patch)) {
            // An empty string gives a null token, so it is rejected here.
            if (parser.nextToken() != JsonToken.START_ARRAY) {
                throw new JSONPatchException("Patch is not a JSON array");
            }
            // The loop stops at the first element that is not an object. For [{...}, 5] it stops
            // on the number, and the check below rejects it. For "[]" the loop never runs and an
            // empty array is returned.
            while (parser.nextToken() == JsonToken.START_OBJECT) {
                final AbstractPatchOperation operation = compile(parser, result.size());
                operation.validate();
                result.add(operation);
            }
            // Rejects a non-object element, and also any content after the closing bracket.
            if (parser.currentToken() != JsonToken.END_ARRAY || parser.nextToken() != null) {
                throw new JSONPatchException("Patch is not a JSON array of operations");
            }
        }
        catch (IOException e) {
            // Parse failures have no operation index, so getFailedOperation gives -1.
            throw new JSONPatchException("Patch is not valid JSON: " + e.getMessage());
        }
        return result.toArray(new PatchOperation[0]);
    }

    /**
     * Reads one operation object; the parser is at its start and is left at its end.
     */
    private static AbstractPatchOperation compile(JsonParser parser, int i) throws IOException, JSONPatchException {
        String op = null;
        String path = null;
        String from = null;
        byte[] value = null;
        // Ends at END_OBJECT. If a field repeats, its last occurrence is the one kept.
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            final String field = parser.currentName();
            final JsonToken token = parser.nextToken();
            switch (field) {
            case "op":
                // Only a string value is kept; any other token sets the field to null, as if it
                // were absent.
                op = token == JsonToken.VALUE_STRING ? parser.getText() : null;
                break;
            case "path":
                path = token == JsonToken.VALUE_STRING ? parser.getText() : null;
                break;
            case "from":
                from = token == JsonToken.VALUE_STRING ? parser.getText() : null;
                break;
            case "value":
                // Any JSON value counts here, including null. copyCurrentStructure copies a whole
                // nested array or object and leaves the parser at its end.
                value = toCbor(parser);
                break;
            default:
                // Unknown fields are ignored; skipChildren passes over a nested structure and does
                // nothing for a scalar.
                parser.skipChildren();
            }
        }
        if (op == null || path == null) {
            throw new JSONPatchException("Operation " + i + " needs 'op' and 'path' strings", i);
        }
        // Fields that an op does not use, such as 'from' on add, are ignored.
        switch (op) {
        case "add":
            return new AddOperation(path, required(value, "value", i));
        case "remove":
            return new RemoveOperation(path);
        case "replace":
            return new ReplaceOperation(path, required(value, "value", i));
        case "move":
            return new MoveOperation(path, required(from, "from", i));
        case "copy":
            return new CopyOperation(path, required(from, "from", i));
        case "test":
            return new TestOperation(path, required(value, "value", i));
        default:
            throw new JSONPatchException("Operation " + i + " has unknown op '" + op + "'", i);
        }
    }

    private static <T> T required(T value, String field, int i) throws JSONPatchException {
        if (value == null) {
            throw new JSONPatchException("Operation " + i + " has no '" + field + "'", i);
        }
        return value;
    }

    /**
     * Copies the value at the parser to CBOR.
     */
    private static byte[] toCbor(JsonParser parser) throws IOException {
        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl();
        // Closing the generator in this block flushes its output before the bytes are taken.
        try (JsonGenerator generator = JacksonContext.createCBORGenerator(out)) {
            generator.copyCurrentStructure(parser);
        }
        return out.toByteArray();
    }

    @Override
    public IBytes calculateDelta(IBytes value, CborIndex index, PatchOperation[] operations)
        throws JSONPatchException {
        // With no operations the result is the no-change delta.
        InternalBinaryDelta total = InternalBinaryDelta.NO_CHANGE;
        IBytes current = value;
        for (int i = 0; i < operations.length; i++) {
            final InternalBinaryDelta delta = computeDelta(operations[i], current, index, i);
            // Later operations see the value as changed by the earlier ones; the same delta is
            // also folded into the total.
            current = DeltaModifiedIBytes.create(current, delta);
            total = CompositeBinaryDelta.compose(total, delta);
        }
        return total.toIBytes();
    }

    private static InternalBinaryDelta computeDelta(PatchOperation operation, IBytes value, CborIndex index, int i)
        throws JSONPatchException {
        try {
            return operation.computeDelta(value, index);
        }
        catch (TopicUpdate.FailedPatchException | TopicUpdate.InvalidPatchException | InvalidDataException e) {
            // Only the message is kept, tagged with the index of the failing operation.
            throw new JSONPatchException(e.getMessage(), i);
        }
    }

    @Override
    public IBytes patch(IBytes value, PatchOperation[] operations) throws JSONPatchException {
        final CborIndex index;
        try {
            // Unlike in patchLenient, a CBOR failure here is wrapped as a JSONPatchException with
            // index -1.
            index = CborIndex.buildIndex(value);
        }
        catch (IOException e) {
            throw new JSONPatchException("Value is not valid CBOR: " + e.getMessage());
        }
        IBytes current = value;
        for (int i = 0; i < operations.length; i++) {
            // The first failing operation aborts the call, and no partly patched value is
            // returned.
            current = DeltaModifiedIBytes.create(current, computeDelta(operations[i], current, index, i));
        }
        return current;
    }

    @Override
    public IBytes patchLenient(IBytes value, PatchOperation[] operations) throws JSONPatchException, IOException {
        final CborIndex index = CborIndex.buildIndex(value);
        IBytes current = value;
        for (int i = 0; i < operations.length; i++) {
            try {
                current = DeltaModifiedIBytes.create(current, operations[i].computeDelta(current, index));
            }
            catch (TopicUpdate.FailedPatchException e) {
                // A failed operation, such as a test that does not match, is skipped: current is
                // left unchanged and the later operations still run.
                continue;
            }
            catch (TopicUpdate.InvalidPatchException | InvalidDataException e) {
                // Invalid operations or data still abort the whole patch.
                throw new JSONPatchException(e.getMessage(), i);
            }
        }
        return current;
    }
}
