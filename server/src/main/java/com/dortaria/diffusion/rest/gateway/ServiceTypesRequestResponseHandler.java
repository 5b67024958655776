package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayInfoRequest;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.jcip.annotations.Immutable;

/**
 * Maps a GET of the service types, or at a path ending in {@code sharedConfigTypes} the shared
 * configuration types, of a gateway client named by the {@code sessionId} query parameter to a
 * request for them; the body of the response is the types.
 */
@Immutable
public final class ServiceTypesRequestResponseHandler extends JsonResponseRequestResponseHandler {

    /**
     * The one instance; it has no state.
     */
    static final ServiceTypesRequestResponseHandler SERVICE_TYPES_REQUEST_RESPONSE_HANDLER =
        new ServiceTypesRequestResponseHandler();

    private static final String SHARED_CONFIG_TYPES = "/sharedConfigTypes";

    private ServiceTypesRequestResponseHandler() {
    }

    @Override
    public GatewayClientRequest getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException {
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        return new GatewayClientRequest(
            GatewayHTTPRequestValidator.validateClientSessionId(httpRequest),
            httpRequest.getPath().endsWith(SHARED_CONFIG_TYPES) ?
                GatewayInfoRequest.GET_SHARED_CONFIG_TYPES :
                GatewayInfoRequest.GET_SERVICE_TYPES);
    }
}
