package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Maps an HTTP request of a REST endpoint to a command, and the command's response to JSON.
 *
 * @param <Q> the command type
 * @param <R> the response type
 */
public interface RequestResponseHandler<Q, R> {

    /**
     * @param httpRequest the request
     * @param objectMapper the JSON mapper
     * @return the command
     * @throws RequestValidationException if the request is not valid
     */
    Q getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper) throws RequestValidationException;

    /**
     * @param httpRequest the request
     * @param response the command's response
     * @param objectMapper the JSON mapper
     * @return the body of the REST response
     * @throws JsonProcessingException if the response cannot be written as JSON
     */
    String convertToJsonString(HTTPRequest httpRequest, R response, ObjectMapper objectMapper)
        throws JsonProcessingException;
}
