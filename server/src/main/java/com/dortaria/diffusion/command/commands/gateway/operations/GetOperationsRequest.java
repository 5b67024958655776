package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;

import net.jcip.annotations.Immutable;

/**
 * A request for the operations of a gateway client.
 */
@Immutable
public final class GetOperationsRequest extends GatewayRequest {

    /**
     * The request; it has no content.
     */
    public static final GetOperationsRequest GET_OPERATIONS_REQUEST = new GetOperationsRequest();

    private GetOperationsRequest() {
    }

    @Override
    public Type getType() {
        return Type.GET_OPERATIONS;
    }

    @Override
    public String toString() {
        return "GetOperationsRequest";
    }
}
