package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.services.InvokeServiceOperationRequest;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.jcip.annotations.Immutable;

/**
 * Maps a POST that invokes an operation of a service of a gateway client to a request to invoke
 * it. The query parameters {@code sessionId}, {@code serviceName}, {@code serviceType} and
 * {@code operationName} name the client, the service and the operation, the JSON body is the
 * input; the body of the response is the output.
 */
@Immutable
public final class InvokeServiceOperationRequestResponseHandler extends JsonResponseRequestResponseHandler {

    /**
     * The one instance; it has no state.
     */
    static final InvokeServiceOperationRequestResponseHandler INVOKE_SERVICE_OPERATION_REQUEST_RESPONSE_HANDLER =
        new InvokeServiceOperationRequestResponseHandler();

    private InvokeServiceOperationRequestResponseHandler() {
    }

    @Override
    public GatewayClientRequest getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException {
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.POST);
        final InternalSessionId sessionId = GatewayHTTPRequestValidator.validateClientSessionId(httpRequest);
        return new GatewayClientRequest(
            sessionId,
            new InvokeServiceOperationRequest(
                GatewayHTTPRequestValidator.validateServiceId(httpRequest),
                GatewayHTTPRequestValidator.validateOperationName(httpRequest),
                GatewayHTTPRequestValidator.validateJsonBody(httpRequest, objectMapper).toString()));
    }
}
