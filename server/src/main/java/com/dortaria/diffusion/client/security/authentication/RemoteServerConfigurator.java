package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Configures new remote server sessions.
 *
 */
public interface RemoteServerConfigurator {

    /**
     * Configure new remote server session.
     *
     * @param secondaryServer the details of the secondary server.
     * @param configurationBuilder the configuration builder to initialise.
     * @return The session configuration.
     */
    CompletableFuture<RemoteServerConfiguration> requestConfiguration(
        RemoteServers.SecondaryServer secondaryServer,
        RemoteServerConfiguration.Builder configurationBuilder);

    /**
     * Remote server configuration.
     *
     */
    interface RemoteServerConfiguration {
        /**
         * The credentials to use for the session.
         *
         * @return The credentials.
         */
        public Credentials getCredentials();

        /**
         * The session properties to use for the session.
         *
         * @return The session properties.
         */
        public Map<String, String> getSessionProperties();

        /**
         * The reconnection strategy to use for the session.
         *
         * @return The reconnection strategy.
         */
        public ReconnectionStrategy getReconnectionStrategy();

        /**
         * Remote server configuration builder.
         *
         */
        public interface Builder {

            /**
             * The credentials to use for the session.
             *
             * @param credentials The credentials.
             * @return this
             */
            public Builder credentials(Credentials credentials);

            /**
             * The session properties to use for the session.
             *
             * @param name The property name.
             * @param value the property value.
             * @return this
             */
            public Builder sessionProperty(String name, String value);

            /**
             * The session properties to use for the session.
             *
             * @param sessionProperties  The session properties.
             * @return this
             */
            public Builder sessionProperties(Map<String, String> sessionProperties);

            /**
             * The reconnection strategy.
             *
             * @param reconnectionStrategy the reconnection strategy.
             * @return this
             */
            public Builder reconnectionStrategy(ReconnectionStrategy reconnectionStrategy);

            /**
             * Create the configuration from the builder.
             *
             * @return the configuration
             */
            public RemoteServerConfiguration build();
        }
    }
}
