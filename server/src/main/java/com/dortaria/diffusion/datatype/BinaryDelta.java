package com.dortaria.diffusion.datatype;

/**
 * A delta between two binary values.
 */
public interface BinaryDelta {

    /**
     * @return false if the delta leaves the value unchanged
     */
    boolean hasChanges();
}
