/*
 * Sets the location named by a pointer to a value computed from each input document. Unlike the
 * static operations, it holds no patch text. calculatePatchOperation runs the calculation against
 * the cursor and formats the result as an add patch operation, so a chain must call it for every
 * input.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.process.operations.calc.Calculation;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Set-to-calculated operation of {@link com.dortaria.diffusion.json.JSONPatcher}.
 */
@Immutable
public final class SetToCalcOperation implements DynamicOperation {

    private final JSONPointer thePointer;
    private final Calculation theCalculation;

    /**
     * Constructor.
     *
     * @param pointer the JSON pointer.
     * @param calculation the value calculator.
     */
    public SetToCalcOperation(JSONPointer pointer, Calculation calculation) {
        thePointer = pointer;
        theCalculation = calculation;
    }

    @Override
    public String calculatePatchOperation(CborIndex.Cursor cursor) throws OperationException {
        // Any OperationException from the calculation propagates to the caller; the dynamic chain
        // then returns null for that input.
        return JSONPatchUtils.formatAddPatchOperation(thePointer, theCalculation.calculate(cursor));
    }

    @Override
    public int hashCode() {
        return Objects.hash(thePointer, theCalculation);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SetToCalcOperation)) {
            return false;
        }

        SetToCalcOperation other = (SetToCalcOperation) obj;
        // Equality also depends on the Calculation's own equals, so two set operations match only
        // if their calculations do.
        return thePointer.equals(other.thePointer) && theCalculation.equals(other.theCalculation);
    }

    @Override
    public String toString() {
        return "set(" + thePointer + ',' + theCalculation + ')';
    }

}
