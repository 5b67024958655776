package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A request to subscribe or unsubscribe a session to or from the topics of a selector within a scope.
 */
@Immutable
public final class SubscriptionRequest extends com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest {

    private final String scope;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param selectorExpression the selector expression
     * @param scope the scope
     */
    public SubscriptionRequest(InternalSessionId sessionId, String selectorExpression, String scope) {
        super(sessionId, selectorExpression);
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
        return "SubscriptionRequest[" + "sessionId=" + getSessionId() + ", " + "selectorExpression=" + getSelectorExpression() + ", " + "scope=" + scope + ']';
    }
}
