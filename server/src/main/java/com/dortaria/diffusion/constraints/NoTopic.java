package com.dortaria.diffusion.constraints;

import net.jcip.annotations.Immutable;

/**
 * The constraint that no topic exists at the path.
 */
@Immutable
public final class NoTopic implements Constraint {

    private static final NoTopic INSTANCE = new NoTopic();

    private NoTopic() {
    }

    /**
     * @return the constraint
     */
    public static NoTopic get() {
        return INSTANCE;
    }

    @Override
    public int getId() {
        return 5;
    }

    @Override
    public String toString() {
        return "NoTopic";
    }
}
