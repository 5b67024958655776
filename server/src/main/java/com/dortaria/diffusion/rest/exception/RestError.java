package com.dortaria.diffusion.rest.exception;

/**
 * The errors a REST endpoint reports, each with an error code, a message and an HTTP status.
 */
public enum RestError {
    /** The request named an endpoint that does not exist. */
    REST_ENDPOINT_NOT_FOUND("REST-001", "REST endpoint not found", 404),
    /** The principal or credentials were refused. */
    AUTHENTICATION_FAILED("REST-002", "Authentication failed", 401),
    /** The basic authorization header is missing or not valid. */
    INVALID_BASIC_AUTH("REST-003", "Invalid basic authorization header", 400),
    /** The body of the request is not valid. */
    INVALID_REQUEST_BODY("REST-004", "Invalid request body", 400),
    /** The session token is not known. */
    UNKNOWN_SESSION_TOKEN("REST-005", "Unknown session token", 401),
    /** The session was closed by a control client. */
    SESSION_CLOSED_BY_CONTROL_CLIENT("REST-006", "Session closed by a control client", 401),
    /** The session lacks a permission the request needs. */
    ACCESS_DENIED("REST-007", "Access denied", 403),
    /** The request failed. */
    GENERIC_ERROR("REST-008", "Request failed", 500);

    private final String theErrorCode;
    private final String theMessage;
    private final int theStatusCode;

    RestError(String errorCode, String message, int statusCode) {
        theErrorCode = errorCode;
        theMessage = message;
        theStatusCode = statusCode;
    }

    /**
     * @return the error code
     */
    public String getErrorCode() {
        return theErrorCode;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return theMessage;
    }

    /**
     * @return the HTTP status code
     */
    public int getStatusCode() {
        return theStatusCode;
    }
}
