package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Implement {@link RemoteServerConfigurator.RemoteServerConfiguration}.
 */
@Immutable
final class RemoteServerConfigurationImpl
    implements RemoteServerConfigurator.RemoteServerConfiguration {

    /**
     * Any of these may be null. A null properties map means no session properties.
     */
    private final Credentials theCredentials;
    private final Map<String, String> theSessionProperties;
    private final ReconnectionStrategy theReconnectionStrategy;

    /**
     * Creates an immutable configuration specifying Credentials, session
     * properties (optional) and an optional {@link ReconnectionStrategy}.
     *
     * @param credentials the credentials to use to login to the
     *        back end server
     * @param sessionProperties session properties for a session.
     *        A null map equates to no session properties
     * @param reconnectionStrategy - if not null then define a {@link
     * ReconnectionStrategy} for any sessions created to a secondary server.
     */
    RemoteServerConfigurationImpl(
            Credentials credentials,
            Map<String, String> sessionProperties,
            ReconnectionStrategy reconnectionStrategy) {

        theCredentials = credentials;
        // Read-only view, so callers cannot change the properties through getSessionProperties.
        // Null stays null and is not turned into an empty map.
        theSessionProperties = sessionProperties == null
                ? null : Collections.unmodifiableMap(sessionProperties);
        theReconnectionStrategy = reconnectionStrategy;
    }

    @Override
    public Credentials getCredentials() {
        return theCredentials;
    }

    @Override
    public Map<String, String> getSessionProperties() {
        return theSessionProperties;
    }

    @Override
    public ReconnectionStrategy getReconnectionStrategy() {
        // Null means no ReconnectionStrategy is defined for sessions created to a secondary
        // server.
        return theReconnectionStrategy;
    }
}
