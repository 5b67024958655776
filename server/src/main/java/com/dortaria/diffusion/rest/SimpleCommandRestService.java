package com.dortaria.diffusion.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.rest.exception.RequestValidationException;

import java.util.concurrent.CompletableFuture;

/**
 * A {@link CommandRestService} that is limited to a single standalone command request/ response. The handler is
 * required to map raw parameters to the request and response object that will be fed to the delegate service.
 *
 * @param <Q> the type of the request
 * @param <R> the type of the response
 */
public abstract class SimpleCommandRestService<Q, R> extends CommandRestService<Q, R> {

    private final ObjectMapper objectMapper;

    /**
     * Constructor.
     *  @param restClientManager the {@link RestClientManager}.
     * @param objectMapper the {@link ObjectMapper} to use to map data objects to/from JSON format
     * @param commandService the delegate service to handle the command request
     */
    protected SimpleCommandRestService(
        RestClientManager restClientManager,
        ObjectMapper objectMapper,
        Service<Q, R, RestClient> commandService) {
        super(restClientManager, commandService);
        this.objectMapper = objectMapper;
    }

    @Override
    public final CompletableFuture<RestResponse> handleRequest(HTTPRequest httpRequest, RestClient restClient)
        throws RequestValidationException {
        // The handler is chosen by path, so one service instance can serve several endpoints with
        // different request and response mappings.
        RequestResponseHandler<Q, R> requestResponseHandler = getRequestResponseHandler(httpRequest.getPath());

        // Build the request and send it to the delegate service
        Q request = requestResponseHandler.getRequest(httpRequest, objectMapper);
        // Request mapping runs synchronously, so its RequestValidationException is thrown from
        // handleRequest. Response conversion runs when the delegate completes, and a failure there
        // completes the returned future exceptionally.
        return sendRequest(request, restClient).thenApply(response -> {
            try {
                return new RestResponse.ValidRestResponse(
                    requestResponseHandler.convertToJsonString(httpRequest, response, objectMapper));
            } catch (JsonProcessingException ex) {
                // This can only happen if the implementation of Jackson object mapper has a data binding issue
                throw new IllegalStateException(ex);
            }
        });
    }

    /**
     * Get the {@link RequestResponseHandler} for the REST call considering the {@link HTTPRequest#getPath()}.
     *
     * @param path the path of the request
     * @return a handler for this request
     */
    protected abstract RequestResponseHandler<Q, R> getRequestResponseHandler(String path);
}
