package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base {@link RestService} to handle and validate incoming {@link HTTPRequest HTTP requests}. Client authentication is
 * carried out by a {@link RestClientManager} which also maintains an active list of REST clients. Command based REST
 * services extend this class  to send out command requests instead of directly interacting with the underlying session
 * and thread manager components.
 *
 * @param <Q> the type of the request
 * @param <R> the type of the response
 */
public abstract class CommandRestService<Q, R> implements RestService {

    private static final Logger LOG = LoggerFactory.getLogger(CommandRestService.class);

    private final RestClientManager restClientManager;

    private final Service<Q, R, RestClient> delegateService;

    /**
     * Constructor.
     *
     * @param restClientManager the {@link RestClientManager}
     * @param delegateService the delegate service
     */
    protected CommandRestService(RestClientManager restClientManager, Service<Q, R, RestClient> delegateService) {
        this.restClientManager = restClientManager;
        this.delegateService = delegateService;
    }

    /**
     * This method takes an HTTP request and if the session token is valid, handles the request as the session's
     * principal, otherwise throws a {@link RequestValidationException}.
     *
     * @param httpRequest the HTTP request
     * @return A {@link CompletableFuture} of the returned results (possible error or valid)
     * @throws RequestValidationException thrown when the request was invalid
     */
    @Override
    public CompletableFuture<RestResponse> fetch(HTTPRequest httpRequest) throws RequestValidationException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Serving HTTP request for {}", httpRequest.getURL());
        }

        // The token is verified before the lookup. An unknown, timed-out or server-closed token
        // has already become a RequestValidationException by this point.
        String sessionToken = verifySessionToken(httpRequest);
        RestClient restClient = restClientManager.get(sessionToken);

        // The client's principal is installed only while handleRequest runs. The previous
        // authentication is restored when handleRequest returns, not when the returned future
        // completes.
        try (CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withAuthenticatedPrincipal(restClient)) {
            return handleRequest(httpRequest, restClient);
        }
    }

    /**
     * Response handler for requests to be implemented by subclasses.
     * @param httpRequest the HTTP request.
     * @param restClient The rest client making the request
     * @return The response future.
     * @throws RequestValidationException thrown when the request was invalid
     */
    protected abstract CompletableFuture<RestResponse> handleRequest(HTTPRequest httpRequest, RestClient restClient)
        throws RequestValidationException;

    /**
     * Build and send the request.
     *
     * @param request the request
     * @param source the session source
     * @return the response
     */
    protected final CompletableFuture<R> sendRequest(Q request, RestClient source) {
        // The delegate's stage is converted so that subclasses can chain on a CompletableFuture.
        return delegateService.onRequest(source, request).toCompletableFuture();
    }

    /**
     * Maps each failure from verify onto a REST error: authentication failure, an unknown or
     * expired token, or a session closed on the server side.
     */
    private String verifySessionToken(HTTPRequest httpRequest) throws RequestValidationException {
        String sessionToken = validateSessionToken(httpRequest);
        try {
            restClientManager.verify(sessionToken);
            return sessionToken;
        } catch (AuthenticationException ex) {
            throw new RequestValidationException(RestError.AUTHENTICATION_FAILED);
        } catch (IllegalArgumentException ex) {
            throw new RequestValidationException(RestError.UNKNOWN_SESSION_TOKEN);
        } catch (SessionClosedException ex) {
            throw new RequestValidationException(RestError.SESSION_CLOSED_BY_CONTROL_CLIENT);
        }
    }
}
