package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The operations of a gateway client.
 */
@Immutable
public final class GetOperationsResponse extends GatewayResponse {

    private final List<Gateway.Operation> operations;

    /**
     * Constructor.
     *
     * @param operations the operations
     */
    public GetOperationsResponse(List<Gateway.Operation> operations) {
        this.operations = Collections.unmodifiableList(operations);
    }

    /**
     * @return the operations
     */
    public List<Gateway.Operation> getOperations() {
        return operations;
    }

    @Override
    public String toString() {
        return "GetOperationsResponse" + operations;
    }
}
