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
        GET_OPERATIONS(false),
        /** The details of an operation of the client. */
        GET_OPERATION_DETAIL(false),
        /** The operations of a service of the client. */
        GET_SERVICE_OPERATIONS(false),
        /** The details of an operation of a service of the client. */
        GET_SERVICE_OPERATION_DETAIL(false),
        /** The configuration of the client. */
        GET_CONFIGURATION(false),
        /** The status of the client. */
        GET_STATUS(false),
        /** Invoke an operation of the client. */
        INVOKE_OPERATION(true),
        /** The service types the client offers. */
        GET_SERVICE_TYPES(false),
        /** The shared configuration types the client offers. */
        GET_SHARED_CONFIG_TYPES(false),
        /** The configuration of a service or shared configuration of the client. */
        GET_SUB_CONFIGURATION(false),
        /** The status of a service of the client. */
        GET_SERVICE_STATUS(false),
        /** Invoke an operation of a service of the client. */
        INVOKE_SERVICE_OPERATION(true),
        /** The services of the client. */
        GET_SERVICES(false),
        /** Add or replace a service of the client. */
        PUT_SERVICE(true),
        /** The shared configurations of the client. */
        GET_SHARED_CONFIGS(false),
        /** Add or replace a shared configuration of the client. */
        PUT_SHARED_CONFIG(true);

        private final boolean needsUpdatePermission;

        Type(boolean needsUpdatePermission) {
            this.needsUpdatePermission = needsUpdatePermission;
        }

        /**
         * @return whether a request of this type changes the client, and so needs the permission
         *         to update it
         */
        public boolean needsUpdatePermission() {
            return needsUpdatePermission;
        }
    }

    /**
     * @return the type of request
     */
    public abstract Type getType();
}
