package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayJsonResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Base of the handlers whose gateway client answers with JSON text, which becomes the body of
 * the REST response.
 */
public abstract class JsonResponseRequestResponseHandler implements GatewayClientRequestResponseHandler {

    /**
     * The text is parsed and written again, so a response that is not JSON fails the request
     * rather than reaching the REST client.
     */
    @Override
    public final String convertToJsonString(
        HTTPRequest httpRequest,
        GatewayResponse response,
        ObjectMapper objectMapper) throws JsonProcessingException {
        return objectMapper.writeValueAsString(objectMapper.readTree(((GatewayJsonResponse) response).getJson()));
    }
}
