package com.dortaria.diffusion.command.commands.gateway;

import net.jcip.annotations.Immutable;

/**
 * A response of a gateway client given as JSON text: a configuration, a status, a list of types
 * or the result of an operation.
 */
@Immutable
public final class GatewayJsonResponse extends GatewayResponse {

    private final String json;

    /**
     * Constructor.
     *
     * @param json the JSON text
     */
    public GatewayJsonResponse(String json) {
        this.json = json;
    }

    /**
     * @return the JSON text
     */
    public String getJson() {
        return json;
    }

    @Override
    public String toString() {
        return "GatewayJsonResponse[" + json + ']';
    }
}
