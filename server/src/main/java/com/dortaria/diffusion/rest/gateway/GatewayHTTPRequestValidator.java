package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

/**
 * Checks the HTTP method and query parameters of gateway REST requests.
 */
public final class GatewayHTTPRequestValidator {

    /** The query parameter naming the session of the gateway client. */
    static final String SESSION_ID_PARAMETER = "sessionId";
    /** The query parameter naming a service. */
    static final String SERVICE_NAME_PARAMETER = "serviceName";
    /** The query parameter giving the type of a service. */
    static final String SERVICE_TYPE_PARAMETER = "serviceType";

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
        return new Gateway.ServiceId() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public String toString() {
                return type + "/" + name;
            }
        };
    }
}
