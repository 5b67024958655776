package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;

import java.util.concurrent.CompletableFuture;

/**
 * A REST endpoint.
 */
public interface RestService {

    /**
     * The scheme of the authorization header that carries a session token.
     */
    String BEARER = "Bearer ";

    /**
     * Handles a request.
     *
     * @param httpRequest the request
     * @return completes with the response
     * @throws RequestValidationException if the request is not valid
     */
    CompletableFuture<RestResponse> fetch(HTTPRequest httpRequest) throws RequestValidationException;

    /**
     * Reads the session token of a request, from its {@code Authorization: Bearer} header.
     *
     * @param httpRequest the request
     * @return the session token
     * @throws RequestValidationException if the request has no session token
     */
    default String validateSessionToken(HTTPRequest httpRequest) throws RequestValidationException {
        final String authorization = httpRequest.getHeader("authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
            throw new RequestValidationException(RestError.AUTHENTICATION_FAILED);
        }
        final String token = authorization.substring(BEARER.length()).trim();
        if (token.isEmpty()) {
            throw new RequestValidationException(RestError.AUTHENTICATION_FAILED);
        }
        return token;
    }
}
