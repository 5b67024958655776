/*
 * Holds one web server's REST settings: a session token timeout in minutes and per-API settings
 * keyed by API type. getHttpServiceConfigs turns these into HTTP service descriptions. Most
 * setters call failIfLocked before changing anything, and setLocked passes the same flag down to
 * every API added so far. APIs must be added before the HTTP services are read, because an API
 * added later appears only in lists built after it.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.RestServiceConfig;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of {@link RestServiceConfig}. Each REST API added is served by an HTTP service of
 * the web server, together with the login API that issues the session tokens they require.
 */
public final class RestServiceConfigImpl extends ConfigImpl implements RestServiceConfig {

    /**
     * The default of 1440 minutes is 24 hours, which getSessionTokenTimeoutInMs turns into
     * 86,400,000 ms.
     */
    private long sessionTokenTimeoutInMins = 1440L;

    /**
     * An EnumMap iterates in the enum's declaration order, so the HTTP services for the APIs
     * follow RestApiType order, not the order in which the APIs were added.
     */
    private final Map<RestApiType, RestApiConfigImpl> apis = new EnumMap<>(RestApiType.class);

    @Override
    public long getSessionTokenTimeoutInMins() {
        return sessionTokenTimeoutInMins;
    }

    @Override
    public void setSessionTokenTimeoutInMins(long timeoutInMins) throws ConfigException {
        failIfLocked();
        // The upper bound keeps the later conversion to milliseconds within a long: Long.MAX_VALUE
        // / 60000 minutes times 60000 ms does not overflow.
        sessionTokenTimeoutInMins = checkRange("Session token timeout", timeoutInMins, 1, Long.MAX_VALUE / 60000L);
    }

    /**
     * Returns the time after which an unused session token expires.
     *
     * @return the timeout in milliseconds
     */
    public long getSessionTokenTimeoutInMs() {
        return TimeUnit.MINUTES.toMillis(sessionTokenTimeoutInMins);
    }

    @Override
    public RestApiConfig getRestApiConfig(RestApiType apiType) {
        return apis.get(apiType);
    }

    @Override
    public RestApiConfig addRestApiConfig(RestApiType apiType) throws ConfigException {
        failIfLocked();
        // Adding an API type twice fails; remove it first to start again with fresh settings.
        if (apis.containsKey(apiType)) {
            throw new ConfigException("REST API " + apiType + " is already configured");
        }
        final RestApiConfigImpl api = new RestApiConfigImpl(apiType);
        apis.put(apiType, api);
        return api;
    }

    @Override
    public void removeRestApiConfig(RestApiType apiType) throws ConfigException {
        failIfLocked();
        // Removing a type that was never added changes nothing and does not fail.
        apis.remove(apiType);
    }

    /**
     * Returns the HTTP services that serve the configured REST APIs: none if no API is configured,
     * otherwise the login service followed by one service for each API.
     *
     * @return the HTTP services
     * @throws IllegalStateException if a service cannot be described
     */
    public List<HTTPServiceConfig> getHttpServiceConfigs() {
        final List<HTTPServiceConfig> result = new ArrayList<>();
        // With no APIs, the login service is left out as well.
        if (apis.isEmpty()) {
            return result;
        }
        try {
            // The login service always gets debug off and the 1,048,576 default size limit,
            // whatever the APIs are set to.
            result.add(serviceFor(InternalRestApiType.LOGIN, false, RestApiConfigImpl.DEFAULT_MAXIMUM_INBOUND_REQUEST_SIZE));
            for (RestApiConfigImpl api : apis.values()) {
                // valueOf needs an InternalRestApiType constant with the same name as each
                // RestApiType; any other name throws IllegalArgumentException.
                result.add(serviceFor(
                    InternalRestApiType.valueOf(api.getRestApiType().name()),
                    api.isDebug(),
                    api.getMaximumInboundRequestSize()));
            }
        }
        catch (ConfigException e) {
            // The getter declares no checked exception, so a ConfigException from building a
            // service is wrapped.
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static HTTPServiceConfig serviceFor(InternalRestApiType type, boolean debug, int maximumInboundRequestSize)
        throws ConfigException {
        // The name is "rest-" plus the lower-cased type name, so LOGIN gives "rest-login".
        // Locale.ROOT keeps the lower-casing the same on every default locale.
        final HTTPServiceConfigImpl service = new HTTPServiceConfigImpl(
            "rest-" + type.name().toLowerCase(Locale.ROOT),
            type.getHandlerClassName(),
            type.getUrlPattern());
        service.setDebug(debug);
        service.setMaximumInboundRequestSize(maximumInboundRequestSize);
        return service;
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // Passing the flag down makes each API's setMaximumInboundRequestSize fail while this
        // config is locked.
        apis.values().forEach(api -> api.setLocked(locked));
    }

    /**
     * Settings of one REST API.
     */
    private static final class RestApiConfigImpl extends ConfigImpl implements RestApiConfig {

        /**
         * 1024 * 1024 = 1,048,576, which is both the default for each API and the login service's
         * limit.
         */
        static final int DEFAULT_MAXIMUM_INBOUND_REQUEST_SIZE = 1024 * 1024;

        private final RestApiType restApiType;

        private volatile boolean debug;

        /**
         * Volatile fields make a value written by one thread visible to other threads that read it
         * later.
         */
        private volatile int maximumInboundRequestSize = DEFAULT_MAXIMUM_INBOUND_REQUEST_SIZE;

        RestApiConfigImpl(RestApiType restApiType) {
            this.restApiType = restApiType;
        }

        @Override
        public RestApiType getRestApiType() {
            return restApiType;
        }

        @Override
        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        @Override
        public void setMaximumInboundRequestSize(int size) throws ConfigException {
            failIfLocked();
            // Any size from 1 up to Integer.MAX_VALUE is accepted, so zero and negative values are
            // rejected.
            maximumInboundRequestSize = checkRange("Maximum inbound request size", size, 1, Integer.MAX_VALUE);
        }

        @Override
        public boolean isDebug() {
            return debug;
        }

        @Override
        public int getMaximumInboundRequestSize() {
            return maximumInboundRequestSize;
        }
    }
}
