package com.dortaria.diffusion.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How a gateway client key is written as JSON by the REST API: its type and id, without its
 * string key.
 */
public abstract class GatewayClientKeyMixin {

    /**
     * @return the type of the gateway client
     */
    @JsonProperty("type")
    public abstract String getType();

    /**
     * @return the id of the gateway client
     */
    @JsonProperty("id")
    public abstract String getId();

    /**
     * @return the string key, not written
     */
    @JsonIgnore
    public abstract String toStringKey();
}
