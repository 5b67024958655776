package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * The outcome of registering a gateway client: the client as registered, or why it was not.
 */
@Immutable
public final class GatewayRegistrationResponse {

    private final GatewayClient client;
    private final Gateway.GatewayRegistrationException.ErrorCode errorCode;

    /**
     * Constructor for a registration.
     *
     * @param client the client as registered
     */
    public GatewayRegistrationResponse(GatewayClient client) {
        this.client = client;
        this.errorCode = null;
    }

    /**
     * Constructor for a refusal.
     *
     * @param errorCode why the client was not registered
     */
    public GatewayRegistrationResponse(Gateway.GatewayRegistrationException.ErrorCode errorCode) {
        this.client = null;
        this.errorCode = errorCode;
    }

    /**
     * @return the client as registered, or null if it was not
     */
    public GatewayClient getClient() {
        return client;
    }

    /**
     * @return why the client was not registered, or null if it was
     */
    public Gateway.GatewayRegistrationException.ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "GatewayRegistrationResponse[" + (client != null ? client : errorCode) + ']';
    }
}
