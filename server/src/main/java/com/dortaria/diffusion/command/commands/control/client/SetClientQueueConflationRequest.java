package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A request to turn the conflation of a session's queue on or off.
 */
@Immutable
public final class SetClientQueueConflationRequest extends AbstractSessionIdRequest {

    private final boolean conflate;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param conflate the conflate
     */
    public SetClientQueueConflationRequest(InternalSessionId sessionId, boolean conflate) {
        super(sessionId);
        this.conflate = conflate;
    }

    /**
     * @return the conflate
     */
    public boolean getConflate() {
        return conflate;
    }

    @Override
    public String toString() {
        return "SetClientQueueConflationRequest[" + "sessionId=" + getSessionId() + ", " + "conflate=" + conflate + ']';
    }
}
