package com.dortaria.diffusion.api.config;

/**
 * An interface for REST service configuration
 *
 */
public interface RestServiceConfig extends Config {

    /**
     * Type of REST API used for dispatching to the appropriate service
     */
    public enum RestApiType {
        /**
         * This is the only type, so it is the only key that getRestApiConfig, addRestApiConfig and
         * removeRestApiConfig can take. Another REST service needs its own constant here before it
         * can have its own configuration.
         */
        GATEWAY_CONTROL
    }

    /**
     * Interface that contains configuration for a service running behind the REST API
     */
    public interface RestApiConfig extends Config {

        /**
         * Identifies the type of REST API
         * @return the type, not {@code null}
         */
        RestApiType getRestApiType();

        /**
         * Tell the REST API to show more information to the client,
         * such as exception stack traces
         * @param debug true to show information, false to hide
         */
        void setDebug(boolean debug);

        /**
         * Tell the REST API the maximum request body size in bytes. The default is 0, which means unlimited
         * @param size the size
         * @throws ConfigException if the size is not accepted
         */
        void setMaximumInboundRequestSize(int size) throws ConfigException;

        /**
         * Whether the REST API shows additional debugging information to the client
         * @return true is debugging, else false
         */
        boolean isDebug();

        /**
         * Returns the maximum message size that the REST API is configured to support
         * Default is zero, which means unlimited
         * @return the maximum size in bytes
         */
        int getMaximumInboundRequestSize();

    }

    /**
     * Get the time that an authentication token for REST is valid for.
     *
     * The default is 1440 minutes, or 24 hours, if not set explicitly.
     *
     * @return the duration of a REST session token, in minutes
     */
    public long getSessionTokenTimeoutInMins();

    /**
     * Set the time that an authentication token for REST is valid for.
     *
     * The default is 1440 minutes, or 24 hours, if not set explicitly.
     *
     * @param timeoutInMins the timeout, in minutes
     * @throws ConfigException if the timeout is less than 1
     */
    public void setSessionTokenTimeoutInMins(long timeoutInMins) throws ConfigException;

    /**
     * Retrieve the configuration for the given type of REST API,
     * e.g. the gateway control service
     * @param apiType the type, not {@code null}
     * @return the config, or null if it is not explicitly configured
     */
    public RestApiConfig getRestApiConfig(RestApiType apiType);

    /**
     * Add configuration for the given type of REST API,
     * e.g. the gateway control service
     * @param apiType the type, not {@code null}
     * @return the new config
     */
    public RestApiConfig addRestApiConfig(RestApiType apiType) throws ConfigException;

    /**
     * Remove any configuration for the given type of REST API,
     * e.g. the gateway control service
     * @param apiType the type, not {@code null}
     */
    public void removeRestApiConfig(RestApiType apiType) throws ConfigException;

}
