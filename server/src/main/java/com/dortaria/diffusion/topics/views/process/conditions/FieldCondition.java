/*
 * Compares two fields of the same data, each addressed by a JSON pointer, using any of the six
 * comparison operators. The constructor binds one shared comparison function per operator and
 * rejects AND, OR and NOT. Evaluation reads both scalars through the cursor and applies the
 * function. Equality and inequality compare numerically when either side is a number and by scalar
 * equality otherwise, while the ordering operators always compare as decimals.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.util.Objects;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Processor for evaluating field conditions on data.
 * <p>
 * Evaluate numerical values when either field is a number otherwise
 * compare the values for equality.
 *
 */
@Immutable
final class FieldCondition extends AbstractCondition {

    private static final Logger LOG = I18nLogger.getLogger(FieldCondition.class);

    /**
     * BigDecimal compareTo ignores scale, so 2 and 2.00 count as equal here, which BigDecimal
     * equals would not give.
     */
    private static final BiFunction<CborScalar, CborScalar, Boolean> EQUALS_FUNCTION =
        (a, b) -> (a.isNumber() || b.isNumber())
            ? a.asDecimal().compareTo(b.asDecimal()) == 0
            : a.equals(b);
    /**
     * Unlike equals, this function catches a NumberFormatException from converting a value and
     * counts it as not equal. So a number compared with non-numeric text gives true here instead
     * of reaching the catch in isTrue and giving false.
     */
    private static final BiFunction<CborScalar, CborScalar, Boolean> NOT_EQUALS_FUNCTION =
            (a, b) -> {
                try {
                    return !(a.isNumber() || b.isNumber())
                        ? !a.equals(b)
                        : a.asDecimal().compareTo(b.asDecimal()) != 0;
                }
                catch (NumberFormatException ex) {
                    return true;
                }
            };
    private static final BiFunction<CborScalar, CborScalar, Boolean> GREATER_THAN_FUNCTION =
        (a, b) -> a.asDecimal().compareTo(b.asDecimal()) > 0;
    private static final BiFunction<CborScalar, CborScalar, Boolean> LESS_THAN_FUNCTION =
            (a, b) -> a.asDecimal().compareTo(b.asDecimal()) < 0;
    /**
     * BigDecimal compareTo returns -1, 0 or 1, so > -1 means greater than or equal, and < 1 below
     * means less than or equal.
     */
    private static final BiFunction<CborScalar, CborScalar, Boolean> GREATER_THAN_OR_EQUALS_FUNCTION =
            (a, b) -> a.asDecimal().compareTo(b.asDecimal()) > -1;
    private static final BiFunction<CborScalar, CborScalar, Boolean> LESS_THAN_OR_EQUALS_FUNCTION =
            (a, b) -> a.asDecimal().compareTo(b.asDecimal()) < 1;

    private final JSONPointer theLeftPointer;
    private final JSONPointer theRightPointer;
    private final BiFunction<CborScalar, CborScalar, Boolean> theFunction;

    FieldCondition(JSONPointer leftPointer, Condition.Operator operator, JSONPointer rightPointer)
        throws InvalidProcessException {
        super(operator);
        this.theLeftPointer = leftPointer;
        this.theRightPointer = rightPointer;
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
            throw new InvalidProcessException("Unsupported field operator " + operator.getSymbol());
        }
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            CborScalar leftValue = cursor.readScalar(theLeftPointer);
            // Both fields must be readable; if either read throws, the whole condition is false.
            CborScalar rightValue = cursor.readScalar(theRightPointer);
            return theFunction.apply(leftValue, rightValue);
        }
        catch (InvalidCborException | NumberFormatException ex) {
            // field doesn't exist in data or one of the values isn't a number
            // and attempting to do a numeric comparison
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} condition failed to apply : {}", this, ex.getMessage());
            }
            // A failed read or numeric conversion makes the result false, e.g. /a > /b is false
            // when /b holds text that cannot be converted.
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOperator(), theLeftPointer, theRightPointer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldCondition)) {
            return false;
        }
        FieldCondition other = (FieldCondition) obj;
        // The operator is part of identity, since the same two pointers with different operators
        // are different conditions.
        return (getOperator() == other.getOperator())
            && theLeftPointer.equals(other.theLeftPointer)
            && theRightPointer.equals(other.theRightPointer);
    }

    @Override
    public String toString() {
        return theLeftPointer.toString() + ' ' + getOperator().getSymbol() + ' ' + theRightPointer.toString();
    }
}
