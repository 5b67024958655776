package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A request from a session, forwarded to a cluster peer whose control session handles the path.
 */
@Immutable
public final class PeerMessagingSendRequest {

    private final InternalSessionId origin;
    private final Map<String, String> properties;
    private final MessagingSendRequest request;

    /**
     * Constructor.
     *
     * @param origin the origin
     * @param properties the properties
     * @param request the request
     */
    public PeerMessagingSendRequest(InternalSessionId origin, Map<String, String> properties, MessagingSendRequest request) {
        this.origin = origin;
        this.properties = properties;
        this.request = request;
    }

    /**
     * @return the origin
     */
    public InternalSessionId getOrigin() {
        return origin;
    }

    /**
     * @return the properties
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @return the request
     */
    public MessagingSendRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "PeerMessagingSendRequest[" + "origin=" + origin + ", " + "properties=" + properties + ", " + "request=" + request + ']';
    }
}
