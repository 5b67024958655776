package com.dortaria.diffusion.command.commands.gateway;

/**
 * A request to a gateway client.
 */
public abstract class GatewayRequest {

    /**
     * The types of request, in their wire order.
     */
    public enum Type {
        /** The operations of the client. */
        GET_OPERATIONS,
        /** The details of an operation of the client. */
        GET_OPERATION_DETAIL,
        /** The operations of a service of the client. */
        GET_SERVICE_OPERATIONS,
        /** The details of an operation of a service of the client. */
        GET_SERVICE_OPERATION_DETAIL;

        /**
         * @return whether a request of this type changes the client, and so needs the permission
         *         to update it; the types so far only read
         */
        public boolean needsUpdatePermission() {
            return false;
        }
    }

    /**
     * @return the type of request
     */
    public abstract Type getType();
}
