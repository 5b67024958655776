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

    /**
     * @param name the operation's name
     * @param summary the operation's summary
     * @return the operation
     */
    public static Gateway.Operation operation(String name, String summary) {
        return new OperationImpl(name, summary);
    }

    @Override
    public String toString() {
        return "GetOperationsResponse" + operations;
    }

    /**
     * An operation read from the wire.
     */
    @Immutable
    private static final class OperationImpl implements Gateway.Operation {
        private final String name;
        private final String summary;

        OperationImpl(String name, String summary) {
            this.name = name;
            this.summary = summary;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getSummary() {
            return summary;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
