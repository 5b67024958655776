package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayInfoRequest;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.jcip.annotations.Immutable;

/**
 * Maps a GET of the configuration of a gateway client, named by the {@code sessionId} query
 * parameter, to a request for it; the body of the response is the configuration.
 */
@Immutable
public final class GetConfigurationRequestResponseHandler extends JsonResponseRequestResponseHandler {

    /**
     * The one instance; it has no state.
     */
    static final GetConfigurationRequestResponseHandler GET_CONFIGURATION_REQUEST_RESPONSE_HANDLER =
        new GetConfigurationRequestResponseHandler();

    private GetConfigurationRequestResponseHandler() {
    }

    @Override
    public GatewayClientRequest getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException {
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        return new GatewayClientRequest(
            GatewayHTTPRequestValidator.validateClientSessionId(httpRequest),
            GatewayInfoRequest.GET_CONFIGURATION);
    }
}
