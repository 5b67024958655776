/*
 * Turns a GET on the gateway client details endpoint into a request carrying two sets of filter
 * values, read from the comma-separated types and ids query parameters. It writes back only the
 * details of the response as JSON. One shared instance exists, since it holds no state.
 */
package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.RequestResponseHandler;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Maps a GET of the gateway clients to a request for their details. The query parameters
 * {@code types} and {@code ids}, comma separated, narrow the clients; without them every client
 * is listed.
 */
@Immutable
public final class ClientDetailsRequestResponseHandler
    implements RequestResponseHandler<GatewayClientDetailListRequest, GatewayClientDetailList> {

    static final ClientDetailsRequestResponseHandler CLIENT_DETAILS_REQUEST_RESPONSE_HANDLER =
        new ClientDetailsRequestResponseHandler();

    private ClientDetailsRequestResponseHandler() {
    }

    @Override
    public GatewayClientDetailListRequest getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException {
        // Any method but GET is refused as a missing endpoint, status 404, before the parameters
        // are read.
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        return new GatewayClientDetailListRequest(
            split(httpRequest.getParameter("types")),
            split(httpRequest.getParameter("ids")));
    }

    /**
     * Example: "a, b,,a" splits into "a", " b", "", "a"; trimming and dropping blanks leaves a, b,
     * a, and the set keeps {a, b}. Input order is lost. A missing, empty or all-blank parameter
     * gives an empty set.
     */
    private static Set<String> split(String value) {
        if (value == null || value.isEmpty()) {
            return Collections.emptySet();
        }
        return Arrays.stream(value.split(","))
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .collect(Collectors.toSet());
    }

    @Override
    public String convertToJsonString(
        HTTPRequest httpRequest,
        GatewayClientDetailList response,
        ObjectMapper objectMapper) throws JsonProcessingException {
        // Only the details are written, not the response object around them; the request is not
        // used.
        return objectMapper.writeValueAsString(response.getDetails());
    }
}
