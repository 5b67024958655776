package com.dortaria.diffusion.rest.exception;

/**
 * Thrown when a REST request is not valid.
 */
public final class RequestValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final RestError theRestError;

    /**
     * @param restError the error to report
     */
    public RequestValidationException(RestError restError) {
        super(restError.getMessage());
        theRestError = restError;
    }

    /**
     * @return the error to report
     */
    public RestError getRestError() {
        return theRestError;
    }
}
