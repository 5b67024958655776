package com.dortaria.diffusion.topics.views.process.operations;

import net.jcip.annotations.Immutable;

/**
 * The {@code continue} operation: the value passes on unchanged. It is the only operation of its branch.
 */
@Immutable
public final class ContinueOperation implements Operation {

    /**
     * The instance.
     */
    public static final ContinueOperation INSTANCE = new ContinueOperation();

    private ContinueOperation() {
    }

    @Override
    public String toString() {
        return "continue";
    }
}
