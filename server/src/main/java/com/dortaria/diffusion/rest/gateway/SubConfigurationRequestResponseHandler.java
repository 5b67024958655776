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
 * Maps a GET of the configuration of a service or shared configuration of a gateway client to a
 * request for it. The query parameters {@code sessionId}, {@code serviceName} and
 * {@code serviceType} name the client and the service; the body of the response is the
 * configuration.
 */
@Immutable
public final class SubConfigurationRequestResponseHandler extends JsonResponseRequestResponseHandler {

    /**
     * The one instance; it has no state.
     */
    static final SubConfigurationRequestResponseHandler SUB_CONFIGURATION_REQUEST_RESPONSE_HANDLER =
        new SubConfigurationRequestResponseHandler();

    private SubConfigurationRequestResponseHandler() {
    }

    @Override
    public GatewayClientRequest getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException {
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        final InternalSessionId sessionId = GatewayHTTPRequestValidator.validateClientSessionId(httpRequest);
        return new GatewayClientRequest(
            sessionId,
            new ServiceRequest(
                GatewayRequest.Type.GET_SUB_CONFIGURATION,
                GatewayHTTPRequestValidator.validateServiceId(httpRequest)));
    }
}
