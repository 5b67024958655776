package com.dortaria.diffusion.constraints;

import net.jcip.annotations.Immutable;

/**
 * The constraint that a topic exists at the path and has no value.
 */
@Immutable
public final class NoValue implements Constraint {

    private static final NoValue INSTANCE = new NoValue();

    private NoValue() {
    }

    /**
     * @return the constraint
     */
    public static NoValue get() {
        return INSTANCE;
    }

    @Override
    public int getId() {
        return 3;
    }

    @Override
    public String toString() {
        return "NoValue";
    }
}
