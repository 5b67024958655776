package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * A request to invoke an operation of a service of a gateway client.
 */
@Immutable
public final class InvokeServiceOperationRequest extends GatewayRequest {

    private final Gateway.ServiceId serviceId;
    private final String operationName;
    private final String input;

    /**
     * Constructor.
     *
     * @param serviceId the service id
     * @param operationName the operation name
     * @param input the input of the operation, as JSON text
     */
    public InvokeServiceOperationRequest(Gateway.ServiceId serviceId, String operationName, String input) {
        this.serviceId = serviceId;
        this.operationName = operationName;
        this.input = input;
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

    /**
     * @return the input of the operation, as JSON text
     */
    public String getInput() {
        return input;
    }

    @Override
    public Type getType() {
        return Type.INVOKE_SERVICE_OPERATION;
    }

    @Override
    public String toString() {
        return "InvokeServiceOperationRequest[" + "serviceId=" + serviceId + ", " + "operationName=" +
            operationName + ", " + "input=" + input + ']';
    }
}
