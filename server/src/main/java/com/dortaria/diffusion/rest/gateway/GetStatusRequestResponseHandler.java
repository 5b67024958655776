package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayInfoRequest;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.jcip.annotations.Immutable;

/**
 * Maps a GET of the status of a gateway client, named by the {@code sessionId} query parameter,
 * to a request for it; the body of the response is the status.
 */
@Immutable
public final class GetStatusRequestResponseHandler extends JsonResponseRequestResponseHandler {

    /**
     * The one instance; it has no state.
     */
    static final GetStatusRequestResponseHandler GET_STATUS_REQUEST_RESPONSE_HANDLER =
        new GetStatusRequestResponseHandler();

    private GetStatusRequestResponseHandler() {
    }

    @Override
    public GatewayClientRequest getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException {
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        return new GatewayClientRequest(
            GatewayHTTPRequestValidator.validateClientSessionId(httpRequest),
            GatewayInfoRequest.GET_STATUS);
    }
}
