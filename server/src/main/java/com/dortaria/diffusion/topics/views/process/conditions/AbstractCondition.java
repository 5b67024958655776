package com.dortaria.diffusion.topics.views.process.conditions;

import net.jcip.annotations.Immutable;

/**
 * Base class of conditions, holding the operator.
 */
@Immutable
abstract class AbstractCondition implements Condition {

    private final Operator theOperator;

    /**
     * @param operator the operator
     */
    AbstractCondition(Operator operator) {
        theOperator = operator;
    }

    /**
     * @return the operator
     */
    final Operator getOperator() {
        return theOperator;
    }
}
