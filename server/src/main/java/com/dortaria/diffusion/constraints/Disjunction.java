/*
 * Value object for two update constraints of which either may hold; equality, hash and text follow
 * the order of the two sides.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Satisfied when either constraint is.
 */
@Immutable
public final class Disjunction implements Constraint {

    private final UpdateConstraint left;
    private final UpdateConstraint right;

    /**
     * Constructor.
     *
     * @param left the first constraint
     * @param right the second constraint
     */
    public Disjunction(UpdateConstraint left, UpdateConstraint right) {
        // Null sides fail here with NullPointerException, so later methods need no checks.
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
        // Identifier 7 marks a disjunction in the list of kinds in Constraint.
        return 7;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test means a Conjunction of the same sides never equals this.
        return o instanceof Disjunction && left.equals(((Disjunction) o).left) && right.equals(((Disjunction) o).right);
    }

    @Override
    public int hashCode() {
        // The added 1 makes this hash differ from that of a Conjunction with the same sides.
        return 31 * left.hashCode() + right.hashCode() + 1;
    }

    @Override
    public String toString() {
        return "(" + left + " or " + right + ")";
    }
}
