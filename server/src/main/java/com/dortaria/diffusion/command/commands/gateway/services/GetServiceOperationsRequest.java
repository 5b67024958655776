package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * A request for the operations of a service of a gateway client.
 */
@Immutable
public final class GetServiceOperationsRequest extends GatewayRequest {

    private final Gateway.ServiceId serviceId;

    /**
     * Constructor.
     *
     * @param serviceId the service id
     */
    public GetServiceOperationsRequest(Gateway.ServiceId serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * @return the service id
     */
    public Gateway.ServiceId getServiceId() {
        return serviceId;
    }

    @Override
    public Type getType() {
        return Type.GET_SERVICE_OPERATIONS;
    }

    @Override
    public String toString() {
        return "GetServiceOperationsRequest[" + "serviceId=" + serviceId + ']';
    }
}
