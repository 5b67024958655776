/*
 * Gives operation chains value semantics over their operation array. Equality needs the same
 * concrete class and element-wise equal operations. The text form lists the operations separated
 * by single spaces.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * Base class of operation chains. Chains with equal operations are equal.
 */
@Immutable
abstract class AbstractOperationChain implements OperationChain {

    private final Operation[] theOperations;

    /**
     * @param operations the operations, which the chain keeps
     */
    AbstractOperationChain(Operation[] operations) {
        theOperations = operations;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(theOperations);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class comparison, so chains of different subclasses are never equal, even with
        // equal arrays.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return Arrays.equals(theOperations, ((AbstractOperationChain) obj).theOperations);
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        for (Operation operation : theOperations) {
            // The separator goes before every element but the first; an empty chain yields an
            // empty string.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(operation);
        }
        return sb.toString();
    }
}
