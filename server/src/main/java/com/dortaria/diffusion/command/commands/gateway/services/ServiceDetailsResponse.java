package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The services or shared configurations of a gateway client.
 */
@Immutable
public final class ServiceDetailsResponse extends GatewayResponse {

    private final List<Gateway.ServiceDetail> serviceDetails;

    /**
     * Constructor.
     *
     * @param serviceDetails the services or shared configurations
     */
    public ServiceDetailsResponse(List<Gateway.ServiceDetail> serviceDetails) {
        this.serviceDetails = Collections.unmodifiableList(serviceDetails);
    }

    /**
     * @return the services or shared configurations
     */
    public List<Gateway.ServiceDetail> getServiceDetails() {
        return serviceDetails;
    }

    @Override
    public String toString() {
        return "ServiceDetailsResponse" + serviceDetails;
    }
}
