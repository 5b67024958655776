package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceIdImpl;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Checks the HTTP method, query parameters and body of gateway REST requests.
 */
public final class GatewayHTTPRequestValidator {

    /** The query parameter naming the session of the gateway client. */
    static final String SESSION_ID_PARAMETER = "sessionId";
    /** The query parameter naming a service. */
    static final String SERVICE_NAME_PARAMETER = "serviceName";
    /** The query parameter giving the type of a service. */
    static final String SERVICE_TYPE_PARAMETER = "serviceType";
    /** The query parameter naming an operation. */
    static final String OPERATION_NAME_PARAMETER = "operationName";

    private GatewayHTTPRequestValidator() {
    }

    /**
     * @param request a request
     * @param method the method the endpoint takes
     * @throws RequestValidationException if the request has another method
     */
    public static void validateHttpMethod(HTTPRequest request, HTTPMethod method) throws RequestValidationException {
        if (request.getMethod() != method) {
            throw new RequestValidationException(RestError.REST_ENDPOINT_NOT_FOUND);
        }
    }

    /**
     * @param request a request
     * @return the session of the gateway client it names
     * @throws RequestValidationException if it names no valid session id
     */
    public static InternalSessionId validateClientSessionId(HTTPRequest request) throws RequestValidationException {
        try {
            return SessionIdImpl.parseString(request.getParameter(SESSION_ID_PARAMETER));
        }
        catch (IllegalArgumentException e) {
            throw new RequestValidationException(RestError.INVALID_REQUEST_BODY);
        }
    }

    /**
     * @param request a request
     * @return the service it names
     * @throws RequestValidationException if it names no service
     */
    public static Gateway.ServiceId validateServiceId(HTTPRequest request) throws RequestValidationException {
        final String name = request.getParameter(SERVICE_NAME_PARAMETER);
        final String type = request.getParameter(SERVICE_TYPE_PARAMETER);
        if (name == null || name.isEmpty() || type == null || type.isEmpty()) {
            throw new RequestValidationException(RestError.INVALID_REQUEST_BODY);
        }
        return new ServiceIdImpl(type, name);
    }

    /**
     * @param request a request
     * @return the operation it names
     * @throws RequestValidationException if it names no operation
     */
    public static String validateOperationName(HTTPRequest request) throws RequestValidationException {
        final String name = request.getParameter(OPERATION_NAME_PARAMETER);
        if (name == null || name.isEmpty()) {
            throw new RequestValidationException(RestError.INVALID_REQUEST_BODY);
        }
        return name;
    }

    /**
     * @param request a request
     * @param objectMapper the JSON mapper
     * @return its body, which must be JSON
     * @throws RequestValidationException if the body is not JSON
     */
    public static JsonNode validateJsonBody(HTTPRequest request, ObjectMapper objectMapper)
        throws RequestValidationException {
        final byte[] content = request.getContent();
        try {
            final JsonNode body = content == null ? null : objectMapper.readTree(content);
            if (body == null || body.isMissingNode()) {
                throw new RequestValidationException(RestError.INVALID_REQUEST_BODY);
            }
            return body;
        }
        catch (IOException e) {
            throw new RequestValidationException(RestError.INVALID_REQUEST_BODY);
        }
    }
}
