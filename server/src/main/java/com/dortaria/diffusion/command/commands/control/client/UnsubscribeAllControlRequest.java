package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A request to unsubscribe a session from the topics of a selector in every scope.
 */
@Immutable
public final class UnsubscribeAllControlRequest extends AbstractSessionIdRequest {

    private final String selector;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param selector the selector
     */
    public UnsubscribeAllControlRequest(InternalSessionId sessionId, String selector) {
        super(sessionId);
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
        return "UnsubscribeAllControlRequest[" + "sessionId=" + getSessionId() + ", " + "selector=" + selector + ']';
    }
}
