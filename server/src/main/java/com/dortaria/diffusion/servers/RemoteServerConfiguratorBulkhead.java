package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Limit the negative effects of unreliable delegate RemoteServerConfigurator.
 */
@Immutable
final class RemoteServerConfiguratorBulkhead
    implements RemoteServerConfigurationProvider {

    private static final Logger LOG = I18nLogger.getLogger(
            RemoteServerConfiguratorBulkhead.class);

    private final RemoteServerConfigurator theDelegate;
    private final String theDelegateClass;

    /**
     * Create bulkhead to the delegate.
     *
     * @param delegate - the delegate to protect.
     */
    RemoteServerConfiguratorBulkhead(
            final RemoteServerConfigurator delegate) {

        theDelegate = delegate;
        // Captured once for log messages. A null delegate throws NullPointerException here, at
        // construction.
        theDelegateClass = delegate.getClass().getSimpleName();
    }

    @Override
    public CompletableFuture<RemoteServerConfigurator.RemoteServerConfiguration> provide(
            RemoteServers.SecondaryServer server) {

        // Read before the delegate call so that both log paths and the catch block can name the
        // server.
        final String serverName = server.getName();
        LOG.debug(
            "Requesting configuration from {} for {}",
            theDelegateClass,
            serverName);

        // Every outcome reaches the caller as a future. The delegate's future, failures from
        // process and exceptions thrown synchronously all arrive that way.
        try {
            // Invoke the delegate's method; process the future returned when it
            // completes:
            return theDelegate
                .requestConfiguration(server, new RemoteServerConfigurationBuilder())
                .thenApply(config -> process(server, config))
                // Add logging to the result of ^^^, i.e we are returning the
                // original result:
                .whenComplete((result, error) -> {
                    // whenComplete only observes; the returned stage completes with the same value
                    // or error. Exceptions thrown in process also arrive here.
                    if (error != null) {
                        logError(serverName, error);
                    } else {
                        LOG.debug(
                            "Configuration returned from {} for {}",
                            theDelegateClass,
                            serverName);
                    }
                });
        } catch (final Throwable ex) {
            // Bulkhead against the delegate _throwing_ as no result from a
            // future.
            logError(serverName, ex);
            // Catches Throwable, including Errors, so even these become a failed future instead of
            // propagating to the caller.
            return CompletableFutures.failedFuture(ex);
        }
    }

    private void logError(String serverName, Throwable ex) {
        LOG.error(
            "REMOTE_SERVER_CONFIGURATOR_FAILURE",
            theDelegateClass,
            serverName,
            ex);
    }

    /**
     * Fills gaps left by the delegate. Missing credentials come from the server definition, and
     * missing properties become an empty map. The reconnection strategy passes through unchanged
     * and may stay null.
     */
    private static RemoteServerConfigurator.RemoteServerConfiguration process(
            RemoteServers.SecondaryServer server,
            RemoteServerConfigurator.RemoteServerConfiguration config) {

        final Credentials credentials = config.getCredentials();
        final Map<String, String> sessionProperties =
                config.getSessionProperties();

        // Fully populated configurations are returned as the same instance, with no copy made.
        if (credentials != null && sessionProperties != null) {
            return config;
        }

        // Delegate may be empty or have done partial configuration;
        // ensure a minimum configuration.
        return new RemoteServerConfigurationImpl(
            credentials != null
                ? credentials
                // As we have a SecondaryServer the cast is sensible.
                : ((RemoteServerDefinition) server).getCredentials(),
            sessionProperties != null
                ? sessionProperties
                // This is the default:
                : Collections.emptyMap(),
            config.getReconnectionStrategy());
    }
}
