package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

/**
 * An update constraint as the server evaluates it. The identifier selects the
 * kind of constraint.
 */
public interface Constraint extends UpdateConstraint {

    /**
     * @return the kind of constraint: 0 unconstrained, 1 conjunction, 2 topic
     * value, 3 no value, 4 locked, 5 no topic, 6 partial JSON, 7 disjunction
     */
    int getId();
}
