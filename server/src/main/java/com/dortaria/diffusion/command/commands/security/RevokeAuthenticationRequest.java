package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A request to revoke the authentication of a session.
 */
@Immutable
public final class RevokeAuthenticationRequest extends AbstractSessionIdRequest {

    /**
     * Constructor.
     *
     * @param sessionId the session id
     */
    public RevokeAuthenticationRequest(InternalSessionId sessionId) {
        super(sessionId);
    }

    @Override
    public String toString() {
        return "RevokeAuthenticationRequest[" + "sessionId=" + getSessionId() + ']';
    }
}
