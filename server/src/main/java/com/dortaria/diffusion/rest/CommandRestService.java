package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.rest.exception.CommandRestServiceException;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Boilerplate for REST services that are also Command Services.
 *
 * @param <Q> Type of request received by Command Service
 * @param <R> Type of result returned by Command Service
 */
public abstract class CommandRestService<Q, R> implements RestService {

    private static final Logger LOG = LoggerFactory.getLogger(CommandRestService.class);

    /**
     * The rest client manager.
     */
    private final RestClientManager restClientManager;

    /**
     * The command service that this wraps.
     */
    private final Service<Q, R, RestClient> commandService;

    /**
     * Constructor.
     *
     * @param restClientManager The rest client manager.
     * @param commandService The service wrapped by this, which may be a {@link CommandService}
     */
    protected CommandRestService(
        RestClientManager restClientManager,
        Service<Q, R, RestClient> commandService) {

        this.restClientManager = restClientManager;
        this.commandService = commandService;
    }

    /**
     * Verifies the session token of the HTTP request and handles the request in the scope of the
     * authenticated principal of the REST client that the token identifies.
     *
     * @param httpRequest HTTP request.
     * @return {@link CompletableFuture} completed with the response
     * @throws RequestValidationException request is invalid.
     */
    @Override
    public CompletableFuture<RestResponse> fetch(HTTPRequest httpRequest)
        throws RequestValidationException {

        // The guard avoids building the URL string when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Serving HTTP request for {}", httpRequest.getURL());
        }

        // Verification comes before the lookup. Unknown, timed-out or closed tokens are rejected
        // here and never reach handleRequest.
        String sessionToken = verifySessionToken(httpRequest);

        final RestClient restClient = restClientManager.get(sessionToken);
        // handleRequest runs with the client's principal. It is restored as soon as handleRequest
        // returns, which may be before the returned future completes.
        try (
            CurrentPrincipal.RestoreAuthentication restoreAuthentication =
                CurrentPrincipal.withAuthenticatedPrincipal(restClient)) {
                return handleRequest(httpRequest, restClient);
            }
    }

    /**
     * Override this method in implementing classes to handle the various different requests.
     * <P>
     * Note that this method will be invoked in a scope including an authenticated principal.
     *
     * @param httpRequest HTTP request.
     * @param restClient rest client
     * @return {@link CompletableFuture} completed with the response
     * @throws RequestValidationException request is invalid.
     */
    protected abstract CompletableFuture<RestResponse> handleRequest(HTTPRequest httpRequest, RestClient restClient)
        throws RequestValidationException;

    /**
     * The REST client is passed as the command session. The returned future is completed only by
     * the service calling respond or fail. A service that never calls back leaves it pending.
     */
    protected final CompletableFuture<R> sendRequest(
        final Q request, final RestClient source, final RestServiceCallBack<R> restServiceCallBack)  {

        if (commandService instanceof CommandService<Q, R, RestClient> callbackService) {
            callbackService.onRequest(source, request, restServiceCallBack);
        }
        else {
            restServiceCallBack.bind(commandService.onRequest(source, request));
        }

        return restServiceCallBack.getResponse();
    }

    /**
     * Sends a request to the wrapped service.
     *
     * @param request the request
     * @param source the REST client that sends it
     * @return the response, or a failure with a {@link CommandRestServiceException} if the
     *         service fails the request
     */
    protected final CompletableFuture<R> sendRequest(final Q request, final RestClient source) {
        return sendRequest(request, source, new RestServiceCallBack<>());
    }

    /**
     * Check the session token of the HTTP request.
     * <p>
     * This method uses {@link RestClientManager#verify(String)} to verify {@code sessionToken} of the request.
     *
     * @param httpRequest HTTPRequest.
     * @return String containing session token.
     * @throws RequestValidationException request is invalid.
     */
    private String verifySessionToken(final HTTPRequest httpRequest) throws RequestValidationException {
        String sessionToken = validateSessionToken(httpRequest);

        try {
            // Each failure from verify is mapped to a distinct REST error, so the caller can tell
            // a bad credential from an expired token from a session closed elsewhere.
            restClientManager.verify(sessionToken);
        }
        catch (AuthenticationException ex) {
            throw new RequestValidationException(RestError.AUTHENTICATION_FAILED) ;
        }
        // if session token was already removed because of time out,
        // or any other reason, return bad session id and token
        catch (IllegalArgumentException ex) {
            throw new RequestValidationException(RestError.UNKNOWN_SESSION_TOKEN) ;
        }
        catch (SessionClosedException ex) {
            throw new RequestValidationException(RestError.SESSION_CLOSED_BY_CONTROL_CLIENT);
        }
        return sessionToken;
    }

    /**
     * A {@link CommandService.ServiceCallback} implementation used by {@link CommandRestService}.
     *
     * @param <R> Type of result returned by Command Service
     */
    public static final class RestServiceCallBack<R> implements CommandService.ServiceCallback<R> {
        /**
         * The future completes once. Whichever of respond or fail comes first wins, and later
         * calls have no effect.
         */
        private final CompletableFuture<R> result = new CompletableFuture<>();

        @Override
        public void respond(final R response) {
            result.complete(response);
        }

        public CompletableFuture<R> getResponse() {
            return result;
        }

        @Override
        public void fail(final ErrorReason errorReason, final String description) {
            // The error reason and description are kept on the exception so the REST layer can
            // report them.
            result.completeExceptionally(new CommandRestServiceException(errorReason, description));
        }
    }
}
