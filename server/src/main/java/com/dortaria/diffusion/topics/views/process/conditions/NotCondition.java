/*
 * Inverts a single child condition for a cursor. The parser builds one for a not clause once its
 * inner part has parsed cleanly.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Processor for evaluating NOT in conditions
 *
 */
@Immutable
final class NotCondition extends AbstractCondition {

    private final Condition theCondition;

    NotCondition(Condition condition) {
        super(Operator.NOT);
        this.theCondition = condition;
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        // A leaf that returns false for a missing field becomes true here, so not(/x = 1) matches
        // data that has no /x.
        return !theCondition.isTrue(cursor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOperator(), theCondition);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NotCondition)) {
            return false;
        }
        NotCondition other = (NotCondition) obj;
        // The class check already fixes the operator, so only the wrapped condition needs
        // comparing.
        return theCondition.equals(other.theCondition);
    }

    @Override
    public String toString() {
        return "not(" + theCondition.toString() + ')';
    }
}
