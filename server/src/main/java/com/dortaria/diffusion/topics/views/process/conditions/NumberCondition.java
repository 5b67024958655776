/*
 * Tests one numeric value inside a CBOR document against a fixed decimal. The constructor maps the
 * operator once to one of six shared comparison functions. isTrue then reads the scalar at the
 * pointer through the cursor, converts it to a BigDecimal and applies the chosen function, turning
 * read or conversion failures into false. Instances compare by operator, pointer and value.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Implementation of {@link Condition} that focuses on numeric content for
 * comparisons.
 */
@Immutable
final class NumberCondition extends AbstractCondition {

    private static final Logger LOG = I18nLogger.getLogger(NumberCondition.class);

    /**
     * Each function relies on BigDecimal.compareTo, which ignores scale and returns -1, 0 or 1. So
     * a stored 2.50 compared with a value of 2.5 gives 0, and EQUALS holds.
     */
    static final BiFunction<CborScalar, BigDecimal, Boolean>
        EQUALS_FUNCTION = (scalar, value) -> scalar.asDecimal().compareTo(value) == 0;
    static final BiFunction<CborScalar, BigDecimal, Boolean>
        NOT_EQUALS_FUNCTION = (scalar, value) -> scalar.asDecimal().compareTo(value) != 0;
    static final BiFunction<CborScalar, BigDecimal, Boolean>
        GREATER_THAN_FUNCTION = (scalar, value) -> scalar.asDecimal().compareTo(value) == 1;
    static final BiFunction<CborScalar, BigDecimal, Boolean>
        LESS_THAN_FUNCTION = (scalar, value) -> scalar.asDecimal().compareTo(value) == -1;
    static final BiFunction<CborScalar, BigDecimal, Boolean>
        GREATER_THAN_OR_EQUALS_FUNCTION = (scalar, value) -> scalar.asDecimal().compareTo(value) > -1;
    static final BiFunction<CborScalar, BigDecimal, Boolean>
        LESS_THAN_OR_EQUALS_FUNCTION = (scalar, value) -> scalar.asDecimal().compareTo(value) < 1;

    private final JSONPointer thePointer;
    private final BigDecimal theValue;
    private final BiFunction<CborScalar, BigDecimal, Boolean> theFunction;

    /**
     * Construct condition.
     *
     * @param pointer the JSON pointer to referenced values.
     * @param operator the operation to apply.
     * @param value the value compare.
     * @throws InvalidProcessException if the operator is unsupported by the
     * condition.
     */
    NumberCondition(JSONPointer pointer, Condition.Operator operator, BigDecimal value)
        throws InvalidProcessException {
        super(operator);
        thePointer = pointer;
        theValue = value;

        // Only the six comparison operators are accepted. Any other operator, such as OR, fails
        // construction, so a built condition always holds a function.
        switch (operator) {
            case EQUALS:
                theFunction = EQUALS_FUNCTION;
                break;
            case GREATER_THAN:
                theFunction = GREATER_THAN_FUNCTION;
                break;
            case GREATER_THAN_OR_EQUALS:
                theFunction = GREATER_THAN_OR_EQUALS_FUNCTION;
                break;
            case LESS_THAN:
                theFunction = LESS_THAN_FUNCTION;
                break;
            case LESS_THAN_OR_EQUALS:
                theFunction = LESS_THAN_OR_EQUALS_FUNCTION;
                break;
            case NOT_EQUALS:
                theFunction = NOT_EQUALS_FUNCTION;
                break;
            default:
                throw new InvalidProcessException("Unsupported decimal operator " + operator.getSymbol());
        }
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            // The scalar is read afresh for every cursor; nothing is cached between calls.
            return theFunction.apply(cursor.readScalar(thePointer), theValue);
        } catch (NumberFormatException | InvalidCborException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} condition failed to apply : {}", this, ex.getMessage());
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOperator(), thePointer, theValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof NumberCondition)) {
            return false;
        }

        NumberCondition other = (NumberCondition) obj;
        // BigDecimal.equals is scale-sensitive, so conditions built from 1.0 and 1.00 are unequal
        // here even though they match the same inputs.
        return getOperator() == other.getOperator()
            && thePointer.equals(other.thePointer)
            && theValue.equals(other.theValue);
    }

    @Override
    public String toString() {
        return thePointer.toString() + ' ' + getOperator().getSymbol() + ' ' + theValue;
    }

}
