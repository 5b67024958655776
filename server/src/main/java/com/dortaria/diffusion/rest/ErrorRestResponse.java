package com.dortaria.diffusion.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.rest.exception.CommandRestServiceException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;

import java.util.concurrent.CompletionException;

import net.jcip.annotations.Immutable;

/**
 * {@link RestResponse} for returning errors when processing requests.
 *
 */
@Immutable
public final class ErrorRestResponse implements RestResponse {

    private static final I18nLogger LOG = I18nLogger.getLogger(ErrorRestResponse.class);

    private final String errorCode;

    private final String response;

    /**
     * Kept out of the serialised body. Only the error code and message are written.
     */
    @JsonIgnore
    private final int statusCode;

    /**
     * Construct an {@link ErrorRestResponse} using a {@link RestError}.
     * @param restError the rest error for this response
     */
    public ErrorRestResponse(RestError restError) {
        this.errorCode = restError.getErrorCode();
        this.response = restError.getMessage();
        this.statusCode = restError.getStatusCode();
    }

    /**
     * Construct {@link ErrorRestResponse}.
     *
     * @param ex the exception to convert to a friendly human readable string.
     */
    public ErrorRestResponse(Throwable ex) {
        Throwable cause = ex;
        // Only a CompletionException is unwrapped, and only one level. An AccessDeniedException
        // thrown directly falls through to the generic error.
        if (ex instanceof CompletionException) {
            cause = ex.getCause();
            if (cause instanceof AccessDeniedException
                || cause instanceof CommandRestServiceException commandException
                    && ErrorReason.ACCESS_DENIED.equals(commandException.getErrorReason())) {
                this.errorCode = RestError.ACCESS_DENIED.getErrorCode();
                this.response = RestError.ACCESS_DENIED.getMessage();
                this.statusCode = RestError.ACCESS_DENIED.getStatusCode();
                return;
            }
        }

        // Access denials return early without logging. Everything else is logged, and its message
        // is appended to the generic text as "<generic message>. <cause message>". A cause with no
        // message appends "null".
        LOG.error("REST_RESPONSE_ERROR", cause);
        this.response = RestError.GENERIC_ERROR.getMessage() + ". " + cause.getMessage();
        this.errorCode = RestError.GENERIC_ERROR.getErrorCode();
        this.statusCode = RestError.GENERIC_ERROR.getStatusCode();
    }

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Get the error code associated with the response.
     * @return the error code.
     */
    public String getErrorCode() {
        return errorCode;
    }
}
