package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A request of a session that a server forwards to the cluster member that handles it: the service, the session and the encoded request.
 */
@Immutable
public final class ForwardedCommandRequest {

    private final int serviceId;
    private final SessionDescription sessionDescription;
    private final IBytes request;

    /**
     * Constructor.
     *
     * @param serviceId the service id
     * @param sessionDescription the session description
     * @param request the request
     */
    public ForwardedCommandRequest(int serviceId, SessionDescription sessionDescription, IBytes request) {
        this.serviceId = serviceId;
        this.sessionDescription = sessionDescription;
        this.request = request;
    }

    /**
     * @return the service id
     */
    public int getServiceId() {
        return serviceId;
    }

    /**
     * @return the session description
     */
    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    /**
     * @return the request
     */
    public IBytes getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "ForwardedCommandRequest[" + "serviceId=" + serviceId + ", " + "sessionDescription=" + sessionDescription + ", " + "request=" + request + ']';
    }
}
