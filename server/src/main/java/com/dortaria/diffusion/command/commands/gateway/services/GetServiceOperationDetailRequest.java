package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * A request for the details of an operation of a service of a gateway client.
 */
@Immutable
public final class GetServiceOperationDetailRequest extends GatewayRequest {

    private final Gateway.ServiceId serviceId;
    private final String operationName;

    /**
     * Constructor.
     *
     * @param serviceId the service id
     * @param operationName the operation name
     */
    public GetServiceOperationDetailRequest(Gateway.ServiceId serviceId, String operationName) {
        this.serviceId = serviceId;
        this.operationName = operationName;
    }

    /**
     * @return the service id
     */
    public Gateway.ServiceId getServiceId() {
        return serviceId;
    }

    /**
     * @return the operation name
     */
    public String getOperationName() {
        return operationName;
    }

    @Override
    public Type getType() {
        return Type.GET_SERVICE_OPERATION_DETAIL;
    }

    @Override
    public String toString() {
        return "GetServiceOperationDetailRequest[" + "serviceId=" + serviceId + ", " + "operationName=" + operationName + ']';
    }
}
