package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A request to the gateway client of a session.
 */
@Immutable
public final class GatewayClientRequest {

    private final InternalSessionId sessionId;
    private final GatewayRequest request;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param request the request
     */
    public GatewayClientRequest(InternalSessionId sessionId, GatewayRequest request) {
        this.sessionId = sessionId;
        this.request = request;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the request
     */
    public GatewayRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "GatewayClientRequest[" + "sessionId=" + sessionId + ", " + "request=" + request + ']';
    }
}
