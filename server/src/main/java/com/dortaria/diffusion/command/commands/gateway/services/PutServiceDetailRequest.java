package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * A request to add a service or shared configuration to a gateway client, or replace the one
 * with the same id.
 */
@Immutable
public final class PutServiceDetailRequest extends GatewayRequest {

    private final Type type;
    private final Gateway.ServiceDetail serviceDetail;

    /**
     * Constructor.
     *
     * @param type {@link Type#PUT_SERVICE} or {@link Type#PUT_SHARED_CONFIG}
     * @param serviceDetail the service or shared configuration
     */
    public PutServiceDetailRequest(Type type, Gateway.ServiceDetail serviceDetail) {
        this.type = type;
        this.serviceDetail = serviceDetail;
    }

    /**
     * @return the service or shared configuration
     */
    public Gateway.ServiceDetail getServiceDetail() {
        return serviceDetail;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "PutServiceDetailRequest[" + "type=" + type + ", " + "serviceDetail=" + serviceDetail + ']';
    }
}
