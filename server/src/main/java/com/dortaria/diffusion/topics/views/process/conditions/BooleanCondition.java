/*
 * Tests a field, addressed by a JSON pointer, against a fixed boolean, and supports only equals
 * and not-equals. The constructor picks one of two shared comparison functions from the operator
 * and rejects any other operator, so a clause such as /flag > true fails when the condition is
 * built. Evaluation reads the field as a scalar through the cursor and applies the chosen function
 * to it and the stored value.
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
 * Processor for evaluating equals/not equals conditions on boolean fields
 *
 */
@Immutable
final class BooleanCondition extends AbstractCondition {

    private static final Logger LOG = I18nLogger.getLogger(BooleanCondition.class);
    private static final BiFunction<CborScalar, Boolean, Boolean> EQUALS_FUNCTION =
        (a, b) -> a.asBoolean() == b;
    private static final BiFunction<CborScalar, Boolean, Boolean> NOT_EQUALS_FUNCTION =
        (a, b) -> a.asBoolean() != b;

    private final JSONPointer thePointer;
    private final boolean theValue;
    private final BiFunction<CborScalar, Boolean, Boolean> theFunction;

    BooleanCondition(JSONPointer pointer, Condition.Operator operator, Boolean value)
        throws InvalidProcessException {
        super(operator);
        this.thePointer = pointer;
        this.theValue = value;
        // The function is chosen once here, so isTrue never has to branch on the operator during
        // evaluation.
        switch (operator) {
        case EQUALS:
            theFunction = EQUALS_FUNCTION;
            break;
        case NOT_EQUALS:
            theFunction = NOT_EQUALS_FUNCTION;
            break;
        default:
            throw new InvalidProcessException("Unsupported boolean operator " + operator.getSymbol());
        }
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            return theFunction.apply(cursor.readScalar(thePointer), theValue);
        } catch (InvalidCborException e) {
            // field doesn't exist in data
            LOG.debug("{} field not found", this);
            // A missing field gives false for both operators, so /flag != true does not match data
            // that lacks /flag.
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
        if (!(obj instanceof BooleanCondition)) {
            return false;
        }
        BooleanCondition other = (BooleanCondition) obj;
        // The operator must match as well, since = and != on the same pointer and value are
        // different conditions.
        return (getOperator() == other.getOperator())
            && thePointer.equals(other.thePointer)
            && theValue == other.theValue;
    }

    @Override
    public String toString() {
        return thePointer.toString() + ' ' + getOperator().getSymbol() + ' ' + theValue;
    }
}
