package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationRequest;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.jcip.annotations.Immutable;

/**
 * Maps a POST that invokes an operation of a gateway client to a request to invoke it. The query
 * parameters {@code sessionId} and {@code operationName} name the client and the operation, the
 * JSON body is the input; the body of the response is the output.
 */
@Immutable
public final class InvokeClientOperationRequestResponseHandler extends JsonResponseRequestResponseHandler {

    /**
     * The one instance; it has no state.
     */
    static final InvokeClientOperationRequestResponseHandler INVOKE_CLIENT_OPERATION_REQUEST_RESPONSE_HANDLER =
        new InvokeClientOperationRequestResponseHandler();

    private InvokeClientOperationRequestResponseHandler() {
    }

    @Override
    public GatewayClientRequest getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException {
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.POST);
        return new GatewayClientRequest(
            GatewayHTTPRequestValidator.validateClientSessionId(httpRequest),
            new InvokeOperationRequest(
                GatewayHTTPRequestValidator.validateOperationName(httpRequest),
                GatewayHTTPRequestValidator.validateJsonBody(httpRequest, objectMapper).toString()));
    }
}
