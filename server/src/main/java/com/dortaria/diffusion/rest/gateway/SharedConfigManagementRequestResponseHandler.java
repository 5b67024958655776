/*
 * Supplies the shared configuration variant of gateway configuration management: a stateless
 * single instance that the path table in GatewayClientRequestRestService maps to the sharedConfig
 * path. It gives its superclass the SubConfiguration type to use and a factory that builds one
 * from a Gateway.ServiceDetail. The name and type come from the detail's id, the description is
 * copied, and the configuration string is parsed into a JSON tree. It differs from the service
 * variant only in the field names of the type it builds.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Handles gateway shared configuration management data.
 */
@Immutable
public final class SharedConfigManagementRequestResponseHandler extends ConfigManagementRequestResponseHandler {

    /**
     * A single shared instance serves every request, which works because the handler holds no
     * fields of its own.
     */
    static final SharedConfigManagementRequestResponseHandler SHARED_CONFIG_MANAGEMENT_REQUEST_RESPONSE_HANDLER =
            new SharedConfigManagementRequestResponseHandler();

    /**
     * Private constructor as this class is a singleton.
     */
    private SharedConfigManagementRequestResponseHandler() {
    }

    /**
     * Selects SharedConfiguration, whose fields are named for shared configurations, as the type
     * this handler works with.
     */
    @Override
    protected Class<? extends SubConfiguration> getSubConfigurationType() {
        return SharedConfiguration.class;
    }

    /**
     * Even for shared configurations the input is a Gateway.ServiceDetail, whose id supplies both
     * the name and the type.
     */
    @Override
    protected SubConfiguration createSubConfigurationInstance(final Gateway.ServiceDetail serviceDetail,
                                                              final ObjectMapper objectMapper)
            throws JsonProcessingException {

        final Gateway.ServiceId serviceDetailId = serviceDetail.getId();
        // Invalid JSON in the configuration string makes readTree throw JsonProcessingException,
        // which propagates out of this method.
        return new SharedConfiguration(serviceDetailId.getName(),
                                        serviceDetailId.getType(),
                                        serviceDetail.getDescription(),
                                        objectMapper.readTree(serviceDetail.getConfiguration()));
    }

    /**
     * POJO to represent the incoming JSON {@link Gateway.ServiceDetail} structure and allow to easily be converted
     * into a corresponding Jackson {@link JsonNode}.
     */
    @JsonPropertyOrder({ "sharedConfigName", "sharedConfigType", "description", "config" })
    private static final class SharedConfiguration implements SubConfiguration {

        // These field names are the ones listed in @JsonPropertyOrder above.
        private String sharedConfigName;
        private String sharedConfigType;
        private String description;
        private JsonNode config;

        // Leaves all four fields null.
        SharedConfiguration() {
        }

        SharedConfiguration(final String sharedConfigName,
                            final String sharedConfigType,
                            final String description,
                            final JsonNode config) {

            this.sharedConfigName = sharedConfigName;
            this.sharedConfigType = sharedConfigType;
            this.description = description;
            this.config = config;
        }

        // getName and getType return sharedConfigName and sharedConfigType, so code written
        // against SubConfiguration sees the same accessors as for services.
        @Override
        public String getName() {
            return sharedConfigName;
        }

        @Override
        public String getType() {
            return sharedConfigType;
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
