package com.dortaria.diffusion.command.commands;

import net.jcip.annotations.Immutable;

/**
 * A request of a session to unsubscribe from the topics of a selector in every scope.
 */
@Immutable
public final class UnsubscribeAllRequest {

    private final String selector;

    /**
     * Constructor.
     *
     * @param selector the selector
     */
    public UnsubscribeAllRequest(String selector) {
        this.selector = selector;
    }

    /**
     * @return the selector
     */
    public String getSelector() {
        return selector;
    }

    @Override
    public String toString() {
        return "UnsubscribeAllRequest[" + "selector=" + selector + ']';
    }
}
