package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A request for the topic selections of a session.
 */
@Immutable
public final class GetSelectorsRequest extends AbstractSessionIdRequest {

    /**
     * Constructor.
     *
     * @param sessionId the session id
     */
    public GetSelectorsRequest(InternalSessionId sessionId) {
        super(sessionId);
    }

    @Override
    public String toString() {
        return "GetSelectorsRequest[" + "sessionId=" + getSessionId() + ']';
    }
}
