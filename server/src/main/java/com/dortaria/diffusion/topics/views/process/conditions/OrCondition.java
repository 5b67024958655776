/*
 * Combines two conditions so that a document passes when either one does, testing left then right.
 * The text form is parenthesised so that nested conditions print unambiguously.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Condition} that evaluates to Left-OR-Right.
 */
@Immutable
final class OrCondition extends AbstractCondition {

    private final Condition theLeftCondition;
    private final Condition theRightCondition;

    /**
     * Construct condition.
     *
     * @param leftCondition the first condition.
     * @param rightCondition the second condition.
     */
    OrCondition(Condition leftCondition, Condition rightCondition) {
        // The operator is always OR, which is why equals compares only the two child conditions.
        super(Condition.Operator.OR);

        theLeftCondition = leftCondition;
        theRightCondition = rightCondition;
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        // Java's || short-circuits: when the left condition is true, the right condition is never
        // evaluated against this cursor.
        return theLeftCondition.isTrue(cursor) || theRightCondition.isTrue(cursor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOperator(), theLeftCondition, theRightCondition);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof OrCondition)) {
            return false;
        }

        OrCondition other = (OrCondition) obj;
        // Order matters: (a OR b) is not equal to (b OR a), and hashCode also depends on the order
        // of the children.
        return theLeftCondition.equals(other.theLeftCondition) && theRightCondition.equals(other.theRightCondition);
    }

    @Override
    public String toString() {
        return '('
            + theLeftCondition.toString()
            + ' '
            + Condition.Operator.OR.getSymbol()
            + ' '
            + theRightCondition.toString()
            + ')';
    }

}
