package com.dortaria.diffusion.client.features;

/**
 * A condition that must hold for a topic update to be applied.
 */
public interface UpdateConstraint {

    /**
     * Makes constraints.
     */
    interface Factory {
    }

    /**
     * The operators of constraint expressions.
     */
    enum Operator {
        /** Is the same value. */
        IS,
        /** Equals. */
        EQ,
        /** Does not equal. */
        NE,
        /** Greater than. */
        GT,
        /** Greater than or equal to. */
        GE,
        /** Less than. */
        LT,
        /** Less than or equal to. */
        LE
    }
}
