package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A request to revoke the authentication of a session.
 */
@Immutable
public final class RevokeAuthenticationRequest {
    private final InternalSessionId sessionId;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     */
    public RevokeAuthenticationRequest(InternalSessionId sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "RevokeAuthenticationRequest[" + "sessionId=" + sessionId + ']';
    }
}
