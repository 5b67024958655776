package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayInfoRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.PutServiceDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceDetailImpl;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceDetailsResponse;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceIdImpl;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the handlers of the REST endpoints that manage the services and shared configurations
 * of gateway clients. A subclass gives the JSON form of one kind of configuration. A GET lists
 * those of the client named by the {@code sessionId} query parameter; a POST, whose body is one
 * in JSON form, adds it or replaces the one with the same name and type, and lists the result.
 * The endpoint whose path ends in {@code sharedConfig} manages shared configurations, the other
 * services.
 */
public abstract class ConfigManagementRequestResponseHandler implements GatewayClientRequestResponseHandler {

    private static final String SHARED_CONFIG = "/sharedConfig";

    /**
     * Reads and writes the JSON forms through their fields, whose names the JSON properties are.
     */
    private static final ObjectMapper FIELD_MAPPER = new ObjectMapper()
        .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    /**
     * @return the class of the JSON form of the configurations
     */
    protected abstract Class<? extends SubConfiguration> getSubConfigurationType();

    /**
     * @param serviceDetail a configuration, as the gateway client gives it
     * @param objectMapper the JSON mapper
     * @return its JSON form
     * @throws JsonProcessingException if the configuration is not valid JSON
     */
    protected abstract SubConfiguration createSubConfigurationInstance(
        Gateway.ServiceDetail serviceDetail,
        ObjectMapper objectMapper) throws JsonProcessingException;

    @Override
    public final GatewayClientRequest getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException {
        final HTTPMethod method = httpRequest.getMethod();
        if (method != HTTPMethod.GET) {
            GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.POST);
        }
        final InternalSessionId sessionId = GatewayHTTPRequestValidator.validateClientSessionId(httpRequest);
        final boolean shared = httpRequest.getPath().endsWith(SHARED_CONFIG);
        if (method == HTTPMethod.GET) {
            return new GatewayClientRequest(
                sessionId,
                shared ? GatewayInfoRequest.GET_SHARED_CONFIGS : GatewayInfoRequest.GET_SERVICES);
        }
        return new GatewayClientRequest(
            sessionId,
            new PutServiceDetailRequest(
                shared ? GatewayRequest.Type.PUT_SHARED_CONFIG : GatewayRequest.Type.PUT_SERVICE,
                readServiceDetail(httpRequest, objectMapper)));
    }

    private Gateway.ServiceDetail readServiceDetail(HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException {
        final SubConfiguration configuration;
        try {
            configuration = FIELD_MAPPER.treeToValue(
                GatewayHTTPRequestValidator.validateJsonBody(httpRequest, objectMapper),
                getSubConfigurationType());
        }
        catch (JsonProcessingException | IllegalArgumentException e) {
            throw new RequestValidationException(RestError.INVALID_REQUEST_BODY);
        }
        if (configuration.getName() == null || configuration.getType() == null || configuration.getConfig() == null) {
            throw new RequestValidationException(RestError.INVALID_REQUEST_BODY);
        }
        return new ServiceDetailImpl(
            new ServiceIdImpl(configuration.getType(), configuration.getName()),
            configuration.getDescription() == null ? "" : configuration.getDescription(),
            configuration.getConfig().toString());
    }

    @Override
    public final String convertToJsonString(
        HTTPRequest httpRequest,
        GatewayResponse response,
        ObjectMapper objectMapper) throws JsonProcessingException {
        final List<Gateway.ServiceDetail> details = ((ServiceDetailsResponse) response).getServiceDetails();
        final List<SubConfiguration> configurations = new ArrayList<>(details.size());
        for (Gateway.ServiceDetail detail : details) {
            configurations.add(createSubConfigurationInstance(detail, objectMapper));
        }
        return FIELD_MAPPER.writeValueAsString(configurations);
    }
}
