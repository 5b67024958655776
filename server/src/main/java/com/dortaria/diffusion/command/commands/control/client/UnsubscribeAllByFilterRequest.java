package com.dortaria.diffusion.command.commands.control.client;

import net.jcip.annotations.Immutable;

/**
 * A request to unsubscribe the sessions that a filter selects from the topics of a selector in every scope.
 */
@Immutable
public final class UnsubscribeAllByFilterRequest {

    private final String sessionFilter;
    private final String selectorExpression;

    /**
     * Constructor.
     *
     * @param sessionFilter the session filter
     * @param selectorExpression the selector expression
     */
    public UnsubscribeAllByFilterRequest(String sessionFilter, String selectorExpression) {
        this.sessionFilter = sessionFilter;
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return the session filter
     */
    public String getSessionFilter() {
        return sessionFilter;
    }

    /**
     * @return the selector expression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    @Override
    public String toString() {
        return "UnsubscribeAllByFilterRequest[" + "sessionFilter=" + sessionFilter + ", " + "selectorExpression=" + selectorExpression + ']';
    }
}
