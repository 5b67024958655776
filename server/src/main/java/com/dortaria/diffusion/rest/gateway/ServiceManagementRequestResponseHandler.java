/*
 * Supplies the service variant of gateway configuration management: a stateless single instance
 * that the path table in GatewayClientRequestRestService maps to the service path. It gives its
 * superclass two things: the SubConfiguration implementation to use, and a way to build one from a
 * Gateway.ServiceDetail. Building takes the name and type from the detail's id, copies the
 * description, and parses the configuration string into a JSON tree.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Handles gateway service management data.
 */
@Immutable
public final class ServiceManagementRequestResponseHandler extends ConfigManagementRequestResponseHandler {

    /**
     * This one instance is shared by every request, which works because the handler holds no
     * state.
     */
    static final ServiceManagementRequestResponseHandler SERVICE_MANAGEMENT_REQUEST_RESPONSE_HANDLER =
            new ServiceManagementRequestResponseHandler();

    /**
     * Private constructor as this class is a singleton.
     */
    private ServiceManagementRequestResponseHandler() {
    }

    /**
     * Tells the superclass to use ServiceConfiguration, with its service-specific field names, as
     * the type for this handler.
     */
    @Override
    protected Class<? extends SubConfiguration> getSubConfigurationType() {
        return ServiceConfiguration.class;
    }

    /**
     * A configuration string that is not valid JSON makes readTree throw JsonProcessingException,
     * which this method passes on to its caller.
     */
    @Override
    protected SubConfiguration createSubConfigurationInstance(final Gateway.ServiceDetail serviceDetail,
                                                              final ObjectMapper objectMapper)
            throws JsonProcessingException {

        final Gateway.ServiceId serviceDetailId = serviceDetail.getId();
        return new ServiceConfiguration(serviceDetailId.getName(),
                                        serviceDetailId.getType(),
                                        serviceDetail.getDescription(),
                                        objectMapper.readTree(serviceDetail.getConfiguration()));
    }

    /**
     * POJO to represent the incoming JSON {@link Gateway.ServiceDetail} structure and allow to easily be converted
     * into a corresponding Jackson {@link JsonNode}.
     */
    @JsonPropertyOrder({ "serviceName", "serviceType", "description", "config" })
    private static final class ServiceConfiguration implements SubConfiguration {

        // These field names match the names listed in @JsonPropertyOrder above.
        private String serviceName;
        private String serviceType;
        private String description;
        private JsonNode config;

        // Leaves every field null, so all four getters return null until the fields are set.
        ServiceConfiguration() {
        }

        ServiceConfiguration(final String serviceName,
                             final String serviceType,
                             final String description,
                             final JsonNode config) {

            this.serviceName = serviceName;
            this.serviceType = serviceType;
            this.description = description;
            this.config = config;
        }

        // Maps the generic SubConfiguration accessors onto the service-named fields: getName gives
        // serviceName and getType gives serviceType.
        @Override
        public String getName() {
            return serviceName;
        }

        @Override
        public String getType() {
            return serviceType;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public JsonNode getConfig() {
            return config;
        }
    }
}
