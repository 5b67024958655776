/*
 * Guards an operation chain with a condition: process tests the condition against the cursor and,
 * only when it holds, returns whatever the chain produces. Otherwise it returns null, which
 * TopicViewProcessImpl treats as "try the next statement". Equality, hashing and the text form are
 * all built from the condition and the chain together.
 */
package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.topics.views.process.conditions.Condition;
import com.dortaria.diffusion.topics.views.process.operations.OperationChain;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of 'if' statement of {@link TopicViewProcess}
 */
@Immutable
public final class IfStatement implements Statement {

    private final Condition theCondition;
    private final OperationChain theOperations;

    /**
     * Construction
     */
    public IfStatement(Condition condition, OperationChain operations) {
        theCondition = condition;
        theOperations = operations;
    }

    @Override
    public CborIndex.Cursor process(CborIndex.Cursor cursor) {
        // A null result means either the condition was false or the chain itself produced null;
        // callers cannot tell these apart.
        return theCondition.isTrue(cursor) ? theOperations.process(cursor) : null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theCondition, theOperations);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IfStatement)) {
            return false;
        }
        IfStatement other = (IfStatement) obj;
        return theCondition.equals(other.theCondition) && theOperations.equals(other.theOperations);
    }

    @Override
    public String toString() {
        // The condition is quoted so that TopicViewProcessImpl.toString can place it directly
        // after "if " or " elseif ".
        return "\"" + theCondition + "\" " + theOperations;
    }
}
