package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A request for properties of a session.
 */
@Immutable
public final class GetSessionPropertiesRequest extends AbstractSessionIdRequest {

    private final List<String> requiredProperties;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param requiredProperties the required properties
     */
    public GetSessionPropertiesRequest(InternalSessionId sessionId, List<String> requiredProperties) {
        super(sessionId);
        this.requiredProperties = requiredProperties;
    }

    /**
     * @return the required properties
     */
    public List<String> getRequiredProperties() {
        return requiredProperties;
    }

    @Override
    public String toString() {
        return "GetSessionPropertiesRequest[" + "sessionId=" + getSessionId() + ", " + "requiredProperties=" + requiredProperties + ']';
    }
}
