package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.json.patch.operations.PatchOperation;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * A transformation described by a sequence of {@link PatchOperation PatchOperations}.
 *
 */
@Immutable
final class PatchTransformation extends Transformation {
    private final PatchOperation[] thePatchOperations;

    /**
     * The array is kept without copying, and the getter returns the same array. Changing its
     * contents changes this object's equality and hash.
     */
    PatchTransformation(PatchOperation[] patchOperations) {
        thePatchOperations = patchOperations;
    }

    @Override
    public boolean needsIndependentValue() {
        // We never want to auto-apply this transformation to the default update value as our patch must be specific to
        // this performer
        return true;
    }

    @Override
    public boolean requiresJSON() {
        return true;
    }

    PatchOperation[] getPatchOperations() {
        return thePatchOperations;
    }

    /**
     * Equality and hash follow the operations' contents in order.
     */
    @Override
    public int hashCode() {
        return Arrays.deepHashCode(thePatchOperations);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PatchTransformation)) {
            return false;
        }
        final PatchTransformation other = (PatchTransformation) obj;
        return Arrays.equals(thePatchOperations, other.thePatchOperations);
    }
}
