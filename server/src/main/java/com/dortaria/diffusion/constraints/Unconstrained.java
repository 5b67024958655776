/*
 * Provides the single always-satisfied constraint; the private constructor means get() is the only
 * way to reach it.
 */
package com.dortaria.diffusion.constraints;

import net.jcip.annotations.Immutable;

/**
 * The constraint that is always satisfied.
 */
@Immutable
public final class Unconstrained implements Constraint {

    private static final Unconstrained INSTANCE = new Unconstrained();

    private Unconstrained() {
    }

    /**
     * @return the constraint
     */
    public static Unconstrained get() {
        return INSTANCE;
    }

    @Override
    public int getId() {
        // Id 0 is the byte that the update constraint serialiser decodes back to this one
        // instance.
        return 0;
    }

    @Override
    public String toString() {
        return "Unconstrained";
    }
}
