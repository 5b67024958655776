package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;

import net.jcip.annotations.Immutable;

/**
 * A request to invoke an operation of a gateway client.
 */
@Immutable
public final class InvokeOperationRequest extends GatewayRequest {

    private final String operationName;
    private final String input;

    /**
     * Constructor.
     *
     * @param operationName the operation name
     * @param input the input of the operation, as JSON text
     */
    public InvokeOperationRequest(String operationName, String input) {
        this.operationName = operationName;
        this.input = input;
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
        return Type.INVOKE_OPERATION;
    }

    @Override
    public String toString() {
        return "InvokeOperationRequest[" + "operationName=" + operationName + ", " + "input=" + input + ']';
    }
}
