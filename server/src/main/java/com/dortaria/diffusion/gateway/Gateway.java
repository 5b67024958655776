package com.dortaria.diffusion.gateway;

/**
 * The types by which gateway clients describe themselves and the results the
 * server gives them.
 */
public interface Gateway {

    /**
     * How a gateway client obtains its configuration.
     */
    enum ConfigurationMode {
        /** The client reads its configuration from its own files. */
        STATIC,
        /** The client obtains its configuration from the server. */
        DYNAMIC
    }

    /**
     * The result of validating a gateway client.
     */
    enum GatewayValidationResponse {
        /** The client may run as the active client of its key. */
        VALID_ACTIVE,
        /** The client may run as a passive client, standing by. */
        VALID_PASSIVE,
        /** The client's configuration differs from the active client's. */
        VALIDATION_FAILED
    }

    /**
     * The identity of a service of a gateway client.
     */
    interface ServiceId {
        /** @return the service name */
        String getName();

        /** @return the service type */
        String getType();
    }

    /**
     * A service of a gateway client.
     */
    interface ServiceDetail {
        /** @return the identity of the service */
        ServiceId getId();

        /** @return the description */
        String getDescription();

        /** @return the configuration, as JSON text */
        String getConfiguration();
    }

    /**
     * An operation a gateway client or service offers.
     */
    interface Operation {
        /** @return the operation name */
        String getName();

        /** @return a summary of the operation */
        String getSummary();
    }

    /**
     * Thrown when a gateway client cannot be registered.
     */
    final class GatewayRegistrationException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Why the registration failed.
         */
        public enum ErrorCode {
            /** Another client is already registered with the same key. */
            DUPLICATE_CLIENT_REGISTRATION("A gateway client with the same key is already registered");

            private final String message;

            ErrorCode(String message) {
                this.message = message;
            }

            /** @return the message of the error */
            public String getMessage() {
                return message;
            }
        }

        private final ErrorCode errorCode;

        /**
         * Constructor.
         *
         * @param errorCode why the registration failed
         */
        public GatewayRegistrationException(ErrorCode errorCode) {
            super(errorCode.getMessage());
            this.errorCode = errorCode;
        }

        /** @return why the registration failed */
        public ErrorCode getErrorCode() {
            return errorCode;
        }
    }
}
