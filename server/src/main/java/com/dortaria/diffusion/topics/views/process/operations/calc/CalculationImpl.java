/*
 * Evaluates a calculation, held as tokens in reverse polish order, against a CBOR cursor and
 * renders the result as text through a formatter. calculate first resolves every operand through
 * the cursor. It then uses long arithmetic when no operand is decimal and no divide operator is
 * present, and BigDecimal arithmetic otherwise. Both evaluation paths walk the same token array
 * with a stack, reading operand values from a parallel array filled in the first pass. The tokens,
 * the optional formatter and the divide flag are fixed at construction, so one instance can be
 * evaluated against many cursors.
 */
package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.topics.views.process.operations.Formatter;
import com.dortaria.diffusion.topics.views.process.operations.OperationException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Parsed and tokenized calculation expression that can be evaluated with a
 * given CBOR cursor.
 *
 */
@Immutable
public final class CalculationImpl implements Calculation {
    /**
     * Tokens in reverse polish order, held in a private copy of the constructor's array so that
     * later reassignments in the caller's array do not reach this instance.
     */
    private final RuntimeToken[] theTokens;
    /**
     * May be null, in which case calculate picks a default formatter and, on the decimal path, a
     * default scale and rounding mode.
     */
    private final Formatter theFormatter;
    /**
     * True if any token is a divide operator. It is computed once because division forces the
     * decimal path even when every operand is an integer.
     */
    private final boolean thisDivides;

    /**
     * Constructor.
     *
     * @param tokens array of runtime tokens forming a reverse polish expression.
     * @param formatter the format in which to render the final result.
     */
    public CalculationImpl(RuntimeToken[] tokens, Formatter formatter) {
        theTokens = new RuntimeToken[tokens.length];
        System.arraycopy(tokens, 0, theTokens, 0, tokens.length);
        theFormatter = formatter;
        thisDivides = divides(tokens);
    }

    private static boolean divides(RuntimeToken[] tokens) {
        for (RuntimeToken token : tokens) {
            if (token instanceof Operator.Divide) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String calculate(CborIndex.Cursor cursor) throws OperationException {
        // Indexed like theTokens: slot i holds the resolved value of operand i and stays null at
        // operator positions, which neither evaluator reads.
        CalcValue[] values = new CalcValue[theTokens.length];
        boolean decimals = false;
        for (int i = 0; i < theTokens.length; i++) {
            RuntimeToken token = theTokens[i];
            if (token instanceof Operand) {
                CalcValue value = ((Operand) token).getValue(cursor);
                if (value.isDecimal()) {
                    decimals = true;
                }
                values[i] = value;
            }
        }
        // Tokens 2 3 + with no formatter take this branch and are formatted by
        // DEFAULT_LONG_FORMATTER. Any decimal operand or any divide sends evaluation to BigDecimal
        // instead.
        if (!decimals && !thisDivides) {
            Formatter formatter = theFormatter != null ? theFormatter : Formatter.DEFAULT_LONG_FORMATTER;
            return formatter.format(longCalculate(values));
        }
        int scale;
        RoundingMode roundingMode;
        Formatter formatter;
        // Without a formatter, the decimal path uses scale 4 with HALF_UP. The formatter stays the
        // long one unless an operand was decimal, so 7 2 / with integer operands is still rendered
        // by DEFAULT_LONG_FORMATTER.
        if (theFormatter == null) {
            formatter = decimals ? Formatter.DEFAULT_DECIMAL_FORMATTER : Formatter.DEFAULT_LONG_FORMATTER;
            scale = 4;
            roundingMode = RoundingMode.HALF_UP;
        } else {
            formatter = theFormatter;
            scale = formatter.getScale();
            roundingMode = formatter.getRoundingMode();
        }
        return formatter.format(decimalCalculate(values, scale, roundingMode));
    }

    private BigDecimal decimalCalculate(
            CalcValue[] values,
            int scale,
            RoundingMode roundingMode) throws OperationException {
        Deque<BigDecimal> stack = new ArrayDeque<>(theTokens.length);
        for (int i = 0; i < theTokens.length; i++) {
            RuntimeToken token = theTokens[i];
            if (token instanceof Operand) {
                stack.push(values[i].asDecimal());
            } else {
                // The right operand is on top, so it is popped first. For tokens 8 3 - this gives
                // op1 8 and op2 3, which keeps the operands in source order for the operator.
                BigDecimal op2 = stack.pop();
                BigDecimal op1 = stack.pop();
                stack.push(((Operator) token).calculate(op1, op2, scale, roundingMode));
            }
        }
        // For a well-formed reverse polish expression the single remaining entry is the result.
        return stack.pop();
    }

    /**
     * Same stack walk as decimalCalculate but with long operands. It runs only when every operand
     * reported isDecimal false and no divide is present.
     */
    private long longCalculate(CalcValue[] values) throws OperationException {
        Deque<Long> stack = new ArrayDeque<>(theTokens.length);
        for (int i = 0; i < theTokens.length; i++) {
            RuntimeToken token = theTokens[i];
            if (token instanceof Operand) {
                stack.push(values[i].asLong());
            } else {
                long op2 = stack.pop().longValue();
                long op1 = stack.pop().longValue();
                stack.push(((Operator) token).calculate(op1, op2));
            }
        }
        return stack.pop().longValue();
    }

    @Override
    public int hashCode() {
        // thisDivides is left out of hashCode and equals because it is derived from theTokens.
        return Objects.hash(Arrays.hashCode(theTokens), theFormatter);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CalculationImpl)) {
            return false;
        }
        CalculationImpl other = (CalculationImpl) obj;
        return Arrays.equals(theTokens, other.theTokens) && Objects.equals(theFormatter, other.theFormatter);
    }

    @Override
    public String toString() {
        // Renders as calc"/a 2 +" with the tokens in reverse polish order, space-separated. A
        // format"..." suffix is added only when a formatter is set.
        StringBuilder sb = new StringBuilder(100);
        sb.append("calc\"");
        String[] strings = new String[theTokens.length];
        for (int i = 0; i < theTokens.length; i++) {
            strings[i] = theTokens[i].toString();
        }
        sb.append(String.join(" ", strings));
        sb.append('"');
        if (theFormatter != null) {
            sb.append(" format\"");
            sb.append(theFormatter.toString());
            sb.append('"');
        }
        return sb.toString();
    }
}
