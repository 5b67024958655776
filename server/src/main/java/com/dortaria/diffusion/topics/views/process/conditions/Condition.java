package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;

/**
 * Define the conditions to run processors.
 *
 */
public interface Condition {

    /**
     * Check if this condition is true for this field
     *
     * @param cborIndex to check the condition against
     * @return true if condition is true
     */
    boolean isTrue(CborIndex.Cursor cborIndex);

    /**
     * Condition operators
     *
     */
    enum Operator {
        /**
         * Symbols appear in toString output and in the messages for unsupported operators. NOT is
         * spelt as a word.
         */
        AND("&"),
        OR("|"),
        NOT("not"),
        EQUALS("="),
        GREATER_THAN(">"),
        LESS_THAN("<"),
        NOT_EQUALS("!="),
        LESS_THAN_OR_EQUALS("<="),
        GREATER_THAN_OR_EQUALS(">=");

        private final String theSymbol;

        Operator(String symbol) {
            theSymbol = symbol;
        }

        /**
         * @return the symbol describing this operator
         */
        String getSymbol() {
            return theSymbol;
        }
    }
}
