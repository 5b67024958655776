/*
 * Holds one prebuilt JSON patch remove operation for a pointer, formatted once in the constructor
 * and returned unchanged to any chain that asks for it. Equality and hashing use only the
 * pointer's text.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import net.jcip.annotations.Immutable;

/**
 * Remove operation of {@link com.dortaria.diffusion.json.JSONPatcher}.
 */
@Immutable
public final class RemoveOperation implements StaticOperation {

    private final String thePatchOperation;
    private final String thePointerString;

    /**
     * Constructor.
     *
     * @param pointer the JSON pointer.
     */
    public RemoveOperation(JSONPointer pointer) {
        // The patch text is built once here, so chains reuse it without formatting it again.
        thePatchOperation = JSONPatchUtils.formatRemovePatchOperation(pointer);
        thePointerString = pointer.toString();
    }

    @Override
    public String getPatchOperation() {
        return thePatchOperation;
    }

    @Override
    public int hashCode() {
        // The patch depends only on the pointer, so two removes with the same pointer text are
        // equal and hash alike.
        return thePointerString.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof RemoveOperation)) {
            return false;
        }

        RemoveOperation other = (RemoveOperation) obj;
        return thePointerString.equals(other.thePointerString);
    }

    @Override
    public String toString() {
        return "remove(" + thePointerString + ')';
    }

}
