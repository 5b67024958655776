package com.dortaria.diffusion.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;
import com.dortaria.diffusion.api.webserver.HTTPServiceHandler;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of HTTPServiceHandler allows access to the REST APIs from
 * a HTTP connector
 *
 */
public abstract class RestServiceHandler implements HTTPServiceHandler {
    private static final I18nLogger LOG =
        I18nLogger.getLogger(RestServiceHandler.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String DEFAULT_CONTENT_TYPE = "application/json";

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setServiceDetails(HTTPServiceDetails serviceDetails) {
        // Details are only logged, and the guard skips reading the properties when debug output is
        // off.
        if(LOG.isDebugEnabled()) {
            LOG.debug(
                "Service properties are : {}", serviceDetails.getProperties());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleHTTPRequest(HTTPRequest request) {
        RestService restService = getRestService(request.getPath());
        // A null service means nothing is registered on the path, so the error is sent and fetch
        // is never called.
        if(restService == null) {
            respond(
                request,
                new ErrorRestResponse(RestError.REST_ENDPOINT_NOT_FOUND));
            return;
        }

        // Normal and exceptional completion each produce exactly one response. It is written on
        // the thread that completes the future, or on this one if the future is already complete.
        getResponse(request, restService).whenComplete((restResponse, ex) -> {
            respond(
                request,
                ex == null ? restResponse : new ErrorRestResponse(ex));
        });
    }

    /**
     * Retrieve the service responsible for handling requests on the given path.
     *
     * @param path The path of the request
     * @return The RestService that is responsible or null if there is no
     * RestService on the path
     */
    protected abstract RestService getRestService(String path);

    /**
     * Respond to the specified request with the specified RestResponse.
     *
     * @param request The HTTPRequest
     * @param restResponse The RestResponse for the request
     */
    private void respond(HTTPRequest request, RestResponse restResponse) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        HTTPResponse response = new HTTPResponse();
        response.setMimeType(DEFAULT_CONTENT_TYPE);
        response.setNoCache();
        try {
            try(
                    Writer writer = new OutputStreamWriter(out, CharsetUtils.UTF8)){
                response.setResponseCode(restResponse.getStatusCode());
                // Error responses are serialised to JSON here, while other responses already hold
                // their body text and are written unchanged.
                if (restResponse instanceof ErrorRestResponse) {
                    writer.write(
                        OBJECT_MAPPER.writeValueAsString(restResponse));
                }
                else {
                    writer.write(restResponse.getResponse());
                }
            }
            // The body is read only after the writer is closed, so characters still buffered in
            // the encoder reach the byte array.
            response.setBody(out.toByteArray());
            request.writeResponse(response.generateResponseBuffer());
        }
        catch (IOException | APIException ioe) {
            if(LOG.isWarnEnabled()) {
                LOG.warn(
                    "REST_SERVICE_CALL_ERROR",
                    request.getPath(),
                    ioe);
            }
            // If the response cannot be built or written, the connection is closed instead of
            // answered.
            request.close();
        }
    }

    /**
     * Return the response from the provided RestService for the specified
     * request, if there is an error thrown by the RestService one will be
     * returned.
     *
     * @param request The HTTPRequest to process
     * @param restService The REST endpoint RestService
     * @return The RestResponse
     */
    private CompletableFuture<RestResponse> getResponse(
            HTTPRequest request,
            RestService restService) {
        try {
            // Validation failures thrown synchronously by fetch become an already completed error
            // response, so the caller always receives a future.
            return restService.fetch(request);
        }
        catch(RequestValidationException ex) {
            return CompletableFuture.completedFuture(new ErrorRestResponse(ex.getRestError()));
        }
    }
}
