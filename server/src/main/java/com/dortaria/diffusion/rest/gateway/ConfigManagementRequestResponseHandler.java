package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.gateway.Gateway;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Base of the handlers of the REST endpoints that manage the services and shared configurations
 * of gateway clients. A subclass gives the JSON form of one kind of configuration.
 */
public abstract class ConfigManagementRequestResponseHandler implements GatewayClientRequestResponseHandler {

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
}
