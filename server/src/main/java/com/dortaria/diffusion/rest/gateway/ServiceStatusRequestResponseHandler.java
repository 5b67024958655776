package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceRequest;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.jcip.annotations.Immutable;

/**
 * Maps a GET of the status of a service of a gateway client to a request for it. The query
 * parameters {@code sessionId}, {@code serviceName} and {@code serviceType} name the client and
 * the service; the body of the response is the status.
 */
@Immutable
public final class ServiceStatusRequestResponseHandler extends JsonResponseRequestResponseHandler {

    /**
     * The one instance; it has no state.
     */
    static final ServiceStatusRequestResponseHandler SERVICE_STATUS_REQUEST_RESPONSE_HANDLER =
        new ServiceStatusRequestResponseHandler();

    private ServiceStatusRequestResponseHandler() {
    }

    @Override
    public GatewayClientRequest getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException {
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        final InternalSessionId sessionId = GatewayHTTPRequestValidator.validateClientSessionId(httpRequest);
        return new GatewayClientRequest(
            sessionId,
            new ServiceRequest(
                GatewayRequest.Type.GET_SERVICE_STATUS,
                GatewayHTTPRequestValidator.validateServiceId(httpRequest)));
    }
}
