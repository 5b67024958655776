package com.dortaria.diffusion.command.commands.control.topics;

import net.jcip.annotations.Immutable;

/**
 * A request to remove the topics that a selector selects.
 */
@Immutable
public final class RemoveTopicsRequest {

    private final String selectorExpression;

    /**
     * Constructor.
     *
     * @param selectorExpression the selector expression
     */
    public RemoveTopicsRequest(String selectorExpression) {
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return the selector expression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    @Override
    public String toString() {
        return "RemoveTopicsRequest[" + "selectorExpression=" + selectorExpression + ']';
    }
}
