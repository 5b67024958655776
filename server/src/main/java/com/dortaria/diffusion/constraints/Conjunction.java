/*
 * Value object for two update constraints that must both hold; equality, hash and text follow the
 * order of the two sides.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Satisfied when both constraints are.
 */
@Immutable
public final class Conjunction implements Constraint {

    private final UpdateConstraint left;
    private final UpdateConstraint right;

    /**
     * Constructor.
     *
     * @param left the first constraint
     * @param right the second constraint
     */
    public Conjunction(UpdateConstraint left, UpdateConstraint right) {
        // Null sides fail here with NullPointerException, so equals, hashCode and toString use
        // both fields without checks.
        this.left = Objects.requireNonNull(left);
        this.right = Objects.requireNonNull(right);
    }

    /** @return the first constraint */
    public UpdateConstraint getLeft() {
        return left;
    }

    /** @return the second constraint */
    public UpdateConstraint getRight() {
        return right;
    }

    @Override
    public int getId() {
        // Identifier 1 marks a conjunction in the list of kinds in Constraint.
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        // Order counts: (a and b) does not equal (b and a).
        return o instanceof Conjunction && left.equals(((Conjunction) o).left) && right.equals(((Conjunction) o).right);
    }

    @Override
    public int hashCode() {
        return 31 * left.hashCode() + right.hashCode();
    }

    @Override
    public String toString() {
        return "(" + left + " and " + right + ")";
    }
}
