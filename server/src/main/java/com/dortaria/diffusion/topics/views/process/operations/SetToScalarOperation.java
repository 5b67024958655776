package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The operation {@code set(target, source)}: sets the target to the scalar at the source, formatted if a format is
 * given.
 */
@Immutable
public final class SetToScalarOperation implements DynamicOperation {

    private final JSONPointer theTargetPointer;
    private final JSONPointer theSourcePointer;
    private final Formatter theFormatter;

    /**
     * Constructor.
     *
     * @param targetPointer the target
     * @param sourcePointer the source
     * @param formatter the format, or {@code null}
     * @throws InvalidProcessException if the target and source are the same and there is no format, so that the
     *         operation would do nothing
     */
    public SetToScalarOperation(JSONPointer targetPointer, JSONPointer sourcePointer, Formatter formatter)
        throws InvalidProcessException {
        if (formatter == null && targetPointer.equals(sourcePointer)) {
            throw new InvalidProcessException("Duplicate pointers without format");
        }
        theTargetPointer = targetPointer;
        theSourcePointer = sourcePointer;
        theFormatter = formatter;
    }

    @Override
    public String calculatePatchOperation(CborIndex.Cursor cursor) throws OperationException {
        final CborScalar scalar;
        try {
            scalar = cursor.readScalar(theSourcePointer);
        }
        catch (InvalidCborException ex) {
            throw new OperationException("Field '" + theSourcePointer + "' not found");
        }
        final String jsonValue =
            theFormatter == null ? Value.fromCborScalar(scalar).getJsonValue() : theFormatter.format(scalar);
        return JSONPatchUtils.formatAddPatchOperation(theTargetPointer, jsonValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theTargetPointer, theSourcePointer, theFormatter);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SetToScalarOperation)) {
            return false;
        }
        final SetToScalarOperation other = (SetToScalarOperation) obj;
        return theTargetPointer.equals(other.theTargetPointer) &&
            theSourcePointer.equals(other.theSourcePointer) &&
            Objects.equals(theFormatter, other.theFormatter);
    }

    @Override
    public String toString() {
        return "set(" + theTargetPointer + ',' + theSourcePointer + (theFormatter == null ? "" : ",\"" + theFormatter + '"') + ')';
    }
}
