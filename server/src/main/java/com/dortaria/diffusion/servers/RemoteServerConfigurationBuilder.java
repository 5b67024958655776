/*
 * Accumulates credentials, session properties and a reconnection strategy for a remote server
 * configuration. Every method is synchronized on the builder, so callers on different threads see
 * a consistent state. Each setter returns this for chaining, and build creates a
 * RemoteServerConfigurationImpl from the current field values. These methods keep the session
 * properties as either null or a non-empty map, never an empty one.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Builder of {@link RemoteServerConfigurator.RemoteServerConfiguration}
 * objects.
 */
@ThreadSafe
final class RemoteServerConfigurationBuilder
    implements RemoteServerConfigurator.RemoteServerConfiguration.Builder {

    @GuardedBy("this")
    private Credentials theCredentials = null;
    /**
     * Null means no session properties. Removing the last entry, or setting a null or empty map,
     * returns the field to null.
     */
    @GuardedBy("this")
    private Map<String, String> theSessionProperties = null;

    @GuardedBy("this")
    private ReconnectionStrategy theReconnectionStrategy = null;

    @Override
    public synchronized RemoteServerConfigurator.RemoteServerConfiguration.Builder credentials(
        final Credentials credentials) {
        theCredentials = credentials;
        return this;
    }

    @Override
    public synchronized RemoteServerConfigurator.RemoteServerConfiguration.Builder reconnectionStrategy(
        final ReconnectionStrategy reconnectionStrategy) {

        theReconnectionStrategy = reconnectionStrategy;
        return this;

    }

    @Override
    public synchronized RemoteServerConfigurator.RemoteServerConfiguration.Builder sessionProperty(
        final String key,
        final String value) {

        // A null key is rejected with NullPointerException. A null value means remove the key
        // instead.
        Objects.requireNonNull(key, "key is null");
        // For example, sessionProperty("a", "1") on a fresh builder creates {a=1}. Then
        // sessionProperty("a", null) removes the entry, and the now-empty map is dropped back to
        // null. A null value while the map is null does nothing.
        if (theSessionProperties == null) {
            if (value != null) {
                theSessionProperties = new HashMap<>();
                theSessionProperties.put(key, value);
            }
        } else if (value == null) {
            theSessionProperties.remove(key);
            if (theSessionProperties.isEmpty()) {
                theSessionProperties = null;
            }
        } else {
            theSessionProperties.put(key, value);
        }
        return this;
    }

    @Override
    public synchronized RemoteServerConfigurator.RemoteServerConfiguration.Builder sessionProperties(
        final Map<String, String> properties) {

        // The given map replaces any properties set before rather than merging with them. A null
        // or empty map clears them.
        if (properties == null || properties.isEmpty()) {
            theSessionProperties = null;
        } else {
            // Every entry is checked before the field is assigned. A null key or value therefore
            // throws and leaves the earlier properties in place.
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                Objects.requireNonNull(
                    entry.getKey(),
                    "Property map has a null key with value '" + entry.getValue() + "'");
                Objects.requireNonNull(
                    entry.getValue(),
                    "Property map has a null value at key '" + entry.getKey() + "'");
            }
            // Copy.
            theSessionProperties = new HashMap<>(properties);
        }

        return this;
    }

    @Override
    public synchronized RemoteServerConfigurator.RemoteServerConfiguration build() {
        // Unset fields reach the configuration as null.
        return new RemoteServerConfigurationImpl(
            theCredentials,
            theSessionProperties,
            theReconnectionStrategy);
    }
}
