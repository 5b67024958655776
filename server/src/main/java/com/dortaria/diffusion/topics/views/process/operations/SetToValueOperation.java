/*
 * Holds a prebuilt add patch operation that sets a pointer to a fixed value, formatted once in the
 * constructor. The pointer and value text are kept only for toString; equality and hashing use the
 * formatted patch text.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import net.jcip.annotations.Immutable;

/**
 * Set-to-value operation of {@link com.dortaria.diffusion.json.JSONPatcher}.
 */
@Immutable
public final class SetToValueOperation implements StaticOperation {

    private final String thePatchOperation;
    private final String thePointerString;
    private final String theValueString;

    /**
     * Constructor.
     *
     * @param pointer the JSON pointer.
     * @param value the value.
     */
    public SetToValueOperation(JSONPointer pointer, Value value) {
        thePatchOperation = JSONPatchUtils.formatAddPatchOperation(pointer, value);
        thePointerString = pointer.toString();
        // The value is stored as text, so toString does not need to keep the Value object.
        theValueString = value.toString();
    }

    @Override
    public String getPatchOperation() {
        return thePatchOperation;
    }

    @Override
    public int hashCode() {
        // Two operations with the same pointer and value produce identical patch text and so
        // compare equal. Value objects that format the same are treated as the same value.
        return thePatchOperation.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SetToValueOperation)) {
            return false;
        }

        SetToValueOperation other = (SetToValueOperation) obj;
        return thePatchOperation.equals(other.thePatchOperation);
    }

    @Override
    public String toString() {
        return "set(" + thePointerString + ',' + theValueString + ')';
    }

}
