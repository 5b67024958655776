package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;

import net.jcip.annotations.Immutable;

/**
 * A request for the operations of a service of a gateway client.
 */
@Immutable
public final class GetServiceOperationsRequest extends GatewayRequest {
    private final String serviceId;

    /**
     * Constructor.
     *
     * @param serviceId the service id
     */
    public GetServiceOperationsRequest(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * @return the service id
     */
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public Kind getKind() {
        return Kind.GET_SERVICE_OPERATIONS;
    }

    @Override
    public String toString() {
        return "GetServiceOperationsRequest[" + "serviceId=" + serviceId + ']';
    }
}
