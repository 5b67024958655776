/*
 * Combines two child conditions so a cursor matches only when both match. The parser builds one
 * from an AND node, and only once both children have parsed without error. Equality and hashing
 * use both children, so two trees built from the same text compare equal.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Processor for evaluating AND in conditions
 *
 */
@Immutable
final class AndCondition extends AbstractCondition {

    private final Condition theLeftCondition;
    private final Condition theRightCondition;

    AndCondition(Condition leftCondition, Condition rightCondition) {
        super(Operator.AND);
        this.theLeftCondition = leftCondition;
        this.theRightCondition = rightCondition;
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        // Short-circuits: when the left side is false, the right side is never evaluated against
        // the cursor.
        return theLeftCondition.isTrue(cursor) && theRightCondition.isTrue(cursor);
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
        if (!(obj instanceof AndCondition)) {
            return false;
        }
        AndCondition other = (AndCondition) obj;
        return theLeftCondition.equals(other.theLeftCondition)
            && theRightCondition.equals(other.theRightCondition);
    }

    @Override
    public String toString() {
        // The output is always parenthesised so nested AND/OR trees print with clear grouping,
        // e.g. (/x = 1 & /y = 2).
        return '(' + theLeftCondition.toString() + ' ' + Operator.AND.getSymbol() + ' ' + theRightCondition.toString()
            + ')';
    }
}
