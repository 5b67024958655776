package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A request to close a session.
 */
@Immutable
public final class CloseClientRequest extends AbstractSessionIdRequest {

    /**
     * Constructor.
     *
     * @param sessionId the session id
     */
    public CloseClientRequest(InternalSessionId sessionId) {
        super(sessionId);
    }

    @Override
    public String toString() {
        return "CloseClientRequest[" + "sessionId=" + getSessionId() + ']';
    }
}
