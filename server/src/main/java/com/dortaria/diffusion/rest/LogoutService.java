/*
 * Ends a REST session: a POST whose bearer token names a known session gets that session
 * invalidated in the shared client manager and a 200 response with an empty JSON object. Each
 * failure is thrown before any future is made, so callers see it as an exception, not as a failed
 * future.
 */
package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * The REST logout endpoint: a POST with a session token ends the REST session of the token.
 */
@Immutable
public final class LogoutService implements RestService {

    private final RestClientManager theRestClientManager;

    /**
     * Constructor.
     *
     * @param restClientManager the REST sessions
     */
    public LogoutService(RestClientManager restClientManager) {
        theRestClientManager = restClientManager;
    }

    @Override
    public CompletableFuture<RestResponse> fetch(HTTPRequest httpRequest) throws RequestValidationException {
        // Any method but POST is reported as a missing endpoint, status 404.
        if (httpRequest.getMethod() != HTTPMethod.POST) {
            throw new RequestValidationException(RestError.REST_ENDPOINT_NOT_FOUND);
        }
        final String sessionToken = validateSessionToken(httpRequest);
        // An unknown token is refused with status 401 before invalidate is called, so only known
        // tokens reach it.
        if (theRestClientManager.get(sessionToken) == null) {
            throw new RequestValidationException(RestError.UNKNOWN_SESSION_TOKEN);
        }
        theRestClientManager.invalidate(sessionToken);
        return CompletableFuture.completedFuture(new RestResponse.ValidRestResponse("{}"));
    }
}
