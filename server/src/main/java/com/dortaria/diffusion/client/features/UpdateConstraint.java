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
        EQUALS,
        /** Does not equal. */
        NOT_EQUALS,
        /** Greater than. */
        GREATER_THAN,
        /** Greater than or equal to. */
        GREATER_THAN_OR_EQUALS,
        /** Less than. */
        LESS_THAN,
        /** Less than or equal to. */
        LESS_THAN_OR_EQUALS,
        /** Logical and. */
        AND,
        /** Logical or. */
        OR,
        /** Logical not. */
        NOT,
        /** Addition. */
        ADD,
        /** Subtraction. */
        SUBTRACT,
        /** Multiplication. */
        MULTIPLY,
        /** Division. */
        DIVIDE
    }
}
