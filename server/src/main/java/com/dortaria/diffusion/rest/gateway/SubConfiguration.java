package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The configuration of a service or shared configuration of a gateway client, as the REST API
 * shows it.
 */
public interface SubConfiguration {

    /** @return the name */
    String getName();

    /** @return the type */
    String getType();

    /** @return the description */
    String getDescription();

    /** @return the configuration */
    JsonNode getConfig();
}
