/*
 * Tests whether a field, addressed by a JSON pointer, holds the CBOR null type, and supports only
 * the equals and not-equals operators. The constructor picks a shared function once and rejects
 * other operators, such as < used with null. Evaluation reads the scalar through the cursor and
 * checks its type.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.CborType;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.util.Objects;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Processor for evaluating null conditions on data
 *
 */
@Immutable
final class NullCondition extends AbstractCondition {

    private static final Logger LOG = I18nLogger.getLogger(NullCondition.class);
    private static final Function<CborScalar, Boolean> EQUALS_FUNCTION =
        a -> a.type() == CborType.NULL;
    private static final Function<CborScalar, Boolean> NOT_EQUALS_FUNCTION =
        a -> a.type() != CborType.NULL;

    private final JSONPointer thePointer;
    private final Function<CborScalar, Boolean> theFunction;

    NullCondition(JSONPointer pointer, Condition.Operator operator) throws InvalidProcessException {
        super(operator);
        this.thePointer = pointer;
        switch (operator) {
        case EQUALS:
            theFunction = EQUALS_FUNCTION;
            break;
        case NOT_EQUALS:
            theFunction = NOT_EQUALS_FUNCTION;
            break;
        default:
            throw new InvalidProcessException("Unsupported null operator " + operator.getSymbol());
        }
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            CborScalar fieldValue = cursor.readScalar(thePointer);
            return theFunction.apply(fieldValue);
        }
        catch (InvalidCborException ex) {
            // field doesn't exist in data
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} condition failed to apply : {}", this, ex.getMessage());
            }
            // An absent field gives false for both = null and != null, so absence differs from an
            // explicit null; wrapping the condition in not makes absent fields match.
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOperator(), thePointer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NullCondition)) {
            return false;
        }
        NullCondition other = (NullCondition) obj;
        // The operator is compared so that = null and != null on the same pointer stay distinct.
        return (getOperator() == other.getOperator())
            && thePointer.equals(other.thePointer);
    }

    @Override
    public String toString() {
        return thePointer.toString() + ' ' + getOperator().getSymbol() + " null";
    }
}
