package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A request that applies to one session.
 */
@Immutable
public abstract class AbstractSessionIdRequest {

    private final InternalSessionId sessionId;

    /**
     * Constructor.
     *
     * @param sessionId the session the request applies to
     */
    protected AbstractSessionIdRequest(InternalSessionId sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the session the request applies to
     */
    public final InternalSessionId getSessionId() {
        return sessionId;
    }
}
