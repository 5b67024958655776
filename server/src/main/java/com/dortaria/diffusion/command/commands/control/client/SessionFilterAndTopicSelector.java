package com.dortaria.diffusion.command.commands.control.client;

import net.jcip.annotations.Immutable;

/**
 * A request to subscribe or unsubscribe the sessions that a filter selects to or from the topics of a selector.
 */
@Immutable
public class SessionFilterAndTopicSelector {

    private final String sessionFilter;
    private final String selectorExpression;

    /**
     * Constructor.
     *
     * @param sessionFilter the session filter
     * @param selectorExpression the selector expression
     */
    public SessionFilterAndTopicSelector(String sessionFilter, String selectorExpression) {
        this.sessionFilter = sessionFilter;
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return the session filter
     */
    public final String getSessionFilter() {
        return sessionFilter;
    }

    /**
     * @return the selector expression
     */
    public final String getSelectorExpression() {
        return selectorExpression;
    }

    @Override
    public String toString() {
        return "SessionFilterAndTopicSelector[" + "sessionFilter=" + sessionFilter + ", " + "selectorExpression=" + selectorExpression + ']';
    }
}
