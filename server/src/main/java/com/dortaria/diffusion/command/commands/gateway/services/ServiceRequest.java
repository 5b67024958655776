package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * A request about one service or shared configuration of a gateway client: its configuration or
 * its status.
 */
@Immutable
public final class ServiceRequest extends GatewayRequest {

    private final Type type;
    private final Gateway.ServiceId serviceId;

    /**
     * Constructor.
     *
     * @param type {@link Type#GET_SUB_CONFIGURATION} or {@link Type#GET_SERVICE_STATUS}
     * @param serviceId the id of the service or shared configuration
     */
    public ServiceRequest(Type type, Gateway.ServiceId serviceId) {
        this.type = type;
        this.serviceId = serviceId;
    }

    /**
     * @return the id of the service or shared configuration
     */
    public Gateway.ServiceId getServiceId() {
        return serviceId;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ServiceRequest[" + "type=" + type + ", " + "serviceId=" + serviceId + ']';
    }
}
