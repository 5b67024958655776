package com.dortaria.diffusion.command.commands.control.client;

import net.jcip.annotations.Immutable;

/**
 * A request to subscribe or unsubscribe the sessions that a filter selects to or from the topics of a selector within a scope.
 */
@Immutable
public final class SubscriptionByFilterRequest extends SessionFilterAndTopicSelector {

    private final String scope;

    /**
     * Constructor.
     *
     * @param sessionFilter the session filter
     * @param selectorExpression the selector expression
     * @param scope the scope
     */
    public SubscriptionByFilterRequest(String sessionFilter, String selectorExpression, String scope) {
        super(sessionFilter, selectorExpression);
        this.scope = scope;
    }

    /**
     * @return the scope
     */
    public String getScope() {
        return scope;
    }

    @Override
    public String toString() {
        return "SubscriptionByFilterRequest[" + "sessionFilter=" + getSessionFilter() + ", " + "selectorExpression=" + getSelectorExpression() + ", " + "scope=" + scope + ']';
    }
}
