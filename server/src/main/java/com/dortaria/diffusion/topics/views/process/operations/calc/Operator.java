package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.topics.views.process.operations.OperationException;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.jcip.annotations.Immutable;

/**
 * A calculator operator.
 * 
 */
public interface Operator extends RuntimeToken {

    /**
     * Add operator ({@code +}).
     */
    Operator ADD = new Add();
    
    /**
     * Subtract operator ({@code -}).
     */
    Operator SUBTRACT = new Subtract();
    
    /**
     * Multiply operator ({@code *}).
     */
    Operator MULTIPLY = new Multiply();
    
    /**
     * Divide operator ({@code /}).
     */
    Operator DIVIDE = new Divide();
    
    /**
     * Apply this operator to the two values.
     * 
     * @param op1 The first value
     * @param op2 The second value
     * @return The result of the operator
     * @throws OperationException if the calculation fails
     */
    long calculate(long op1, long op2) throws OperationException;

    /**
     * Apply this operator to the two values.
     * 
     * @param op1 The first value
     * @param op2 The second value
     * @param scale The scale of the result
     * @param roundingMode The rounding to use (if necessary)
     * @return The result of the operator
     * @throws OperationException If the calculation fails
     */
    BigDecimal calculate(
        BigDecimal op1,
        BigDecimal op2,
        int scale,
        RoundingMode roundingMode) throws OperationException;
    
    /**
     * Base class for all operators.
     * 
     */
    abstract class AbstractOperator implements Operator {

        /**
         * Equality and hashing rest only on this symbol, so two operators with the same symbol are
         * treated as the same operator.
         */
        private final String theSymbol;
        
        /**
         * Constructor.
         * 
         * @param symbol The symbol for this operator.
         */
        /* package */AbstractOperator(String symbol) {
            theSymbol = symbol;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public final int hashCode() {
            // Final and built from the symbol alone, so it stays consistent with equals for every
            // subclass.
            return theSymbol.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Accepts any AbstractOperator subclass, so equality is decided by symbol, not by
            // concrete class.
            if (!(obj instanceof AbstractOperator)) {
                return false;
            }

            final AbstractOperator other = (AbstractOperator) obj;
            return theSymbol.equals(other.theSymbol);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final String toString() {
            // The symbol is the text form of the operator, for example "+" for ADD.
            return theSymbol;
        }
    }
    
    /**
     * Add operator.
     *
     */
    @Immutable
    static class Add extends AbstractOperator {
        /**
         * Constructor.
         */
        Add() {
            super("+");
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public long calculate(long op1, long op2) throws OperationException {
            try {
                // Overflow raises an error instead of wrapping, for example Long.MAX_VALUE + 1.
                return Math.addExact(op1, op2);
            }
            catch (ArithmeticException ex) {
                // Overflow reaches callers as an OperationException, not as an
                // ArithmeticException.
                throw new OperationException(
                    "Arithmetic overflow adding " + op1 + " to " + op2);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BigDecimal calculate(
            BigDecimal op1,
            BigDecimal op2,
            int scale,
            RoundingMode roundingMode) {

            // Scale and rounding mode are not applied here; the result keeps BigDecimal's own
            // scale for addition.
            return op1.add(op2);
        }
    }
    
    /**
     * Subtract operator.
     *
     */
    @Immutable
    static class Subtract extends AbstractOperator {
        /**
         * Constructor.
         */
        Subtract() {
            super("-");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long calculate(long op1, long op2) throws OperationException {
            try {
                // Overflow raises an error instead of wrapping, for example Long.MIN_VALUE - 1.
                return Math.subtractExact(op1, op2);
            }
            catch (ArithmeticException ex) {
                throw new OperationException(
                    "Arithmetic overflow subtracting " + op2 + " from " + op1);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BigDecimal calculate(
            BigDecimal op1,
            BigDecimal op2,
            int scale,
            RoundingMode roundingMode) {

            // Scale and rounding mode are not applied here; the result keeps BigDecimal's own
            // scale for subtraction.
            return op1.subtract(op2);
        }
    }

    /**
     * Multiply operator.
     *
     */
    @Immutable
    static class Multiply extends AbstractOperator {
        /**
         * Constructor.
         */
        Multiply() {
            super("*");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long calculate(long op1, long op2) throws OperationException {
            try {
                // Overflow raises an error instead of wrapping, for example Long.MAX_VALUE * 2.
                return Math.multiplyExact(op1, op2);
            }
            catch (ArithmeticException ex) {
                throw new OperationException(
                    "Arithmetic overflow multiplying " + op1 + " by " + op2);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BigDecimal calculate(
            BigDecimal op1,
            BigDecimal op2,
            int scale,
            RoundingMode roundingMode) {

            // Scale and rounding mode are not applied; the result scale is the sum of the operand
            // scales.
            return op1.multiply(op2);
        }
    }

    /**
     * Divide operator.
     *
     */
    @Immutable
    static class Divide extends AbstractOperator {
        /**
         * Constructor.
         */
        Divide() {
            super("/");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long calculate(long op1, long op2) {
            // Division has no long form; reaching this method is treated as a programming error,
            // so division must go through the BigDecimal form.
            throw new AssertionError("Long division");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BigDecimal calculate(
            BigDecimal op1,
            BigDecimal op2,
            int scale,
            RoundingMode roundingMode) throws OperationException {

            try {
                // Only division uses the scale and rounding mode, for example 1 / 3 at scale 2
                // with HALF_UP gives 0.33.
                return op1.divide(op2, scale, roundingMode);
            }
            catch (ArithmeticException ex) {
                // A zero divisor surfaces as an OperationException rather than an
                // ArithmeticException.
                throw new OperationException("Zero divide.");
            }
        }
    }
}
