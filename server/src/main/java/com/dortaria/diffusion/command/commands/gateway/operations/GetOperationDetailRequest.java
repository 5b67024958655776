package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;

import net.jcip.annotations.Immutable;

/**
 * A request for the details of an operation of a gateway client.
 */
@Immutable
public final class GetOperationDetailRequest extends GatewayRequest {

    private final String operationName;

    /**
     * Constructor.
     *
     * @param operationName the operation name
     */
    public GetOperationDetailRequest(String operationName) {
        this.operationName = operationName;
    }

    /**
     * @return the operation name
     */
    public String getOperationName() {
        return operationName;
    }

    @Override
    public Type getType() {
        return Type.GET_OPERATION_DETAIL;
    }

    @Override
    public String toString() {
        return "GetOperationDetailRequest[" + "operationName=" + operationName + ']';
    }
}
