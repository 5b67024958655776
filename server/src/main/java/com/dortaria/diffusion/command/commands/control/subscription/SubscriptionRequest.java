package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A request to subscribe or unsubscribe a session to or from the topics of a selector.
 */
@Immutable
public class SubscriptionRequest extends AbstractSessionIdRequest {

    private final String selectorExpression;

    /**
     * Constructor.
     *
     * @param sessionId the session
     * @param selectorExpression the selector expression
     */
    public SubscriptionRequest(InternalSessionId sessionId, String selectorExpression) {
        super(sessionId);
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return the selector expression
     */
    public final String getSelectorExpression() {
        return selectorExpression;
    }
}
