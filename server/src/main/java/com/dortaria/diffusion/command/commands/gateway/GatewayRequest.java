package com.dortaria.diffusion.command.commands.gateway;

/**
 * A request to a gateway client.
 */
public abstract class GatewayRequest {

    /**
     * The kinds of request, in their wire order.
     */
    public enum Kind {
        /** The operations of the client. */
        GET_OPERATIONS,
        /** The details of an operation of the client. */
        GET_OPERATION_DETAIL,
        /** The operations of a service of the client. */
        GET_SERVICE_OPERATIONS,
        /** The details of an operation of a service of the client. */
        GET_SERVICE_OPERATION_DETAIL
    }

    /**
     * @return the kind of request
     */
    public abstract Kind getKind();
}
