/*
 * Builds secondary links from remote server definitions. The constructor derives two session
 * factories from the base one: an initiator factory with the WebSocket server-client connection
 * type, and an acceptor factory with the reverse-client type, reconnection turned off and secure
 * transport on. It also loads a credentials provider when a system property names one. create
 * picks a factory by server type, applies the principal and numeric connection options, then adds
 * reconnection settings for initiators or an optional SSL context for acceptors. Finally it wraps
 * the factory in the matching link class. The SSL context supplier is static and shared by every
 * instance.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.security.authentication.CredentialsProvider;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Default implementation of the {@link RemoteServerSecondaryLinkFactory}.
 */
@Immutable
public final class RemoteServerSecondaryLinkFactoryImpl implements RemoteServerSecondaryLinkFactory {

    private static final Logger LOG = I18nLogger.getLogger(RemoteServerSecondaryLinkFactoryImpl.class);

    /** Supplies the SSL context for acceptor links; a null context means the default is used */
    private static volatile Supplier<SSLContext> sslContextFactory = () -> null;

    /**
     * The supplier is read on each acceptor create, so a new one affects only links created after
     * this call; the volatile field makes it visible across threads.
     */
    public static void setSSLContextFactory(Supplier<SSLContext> factory) {
        sslContextFactory = factory;
    }

    /**
     * Names the system property that holds the credentials provider class name; it is read once,
     * in the constructor.
     */
    static final String CREDENTIALS_PROVIDER_PROPERTY = "diffusion.credentials.provider";

    /** Factory for initiator connections */
    private final ExtendedSessionFactory theInitiatorSessionFactory;

    /** Factory for acceptor connections */
    private final ExtendedSessionFactory theAcceptorSessionFactory;

    private final ScheduledExecutorService theExecutorService;

    private final LicenceQuery theLicence;

    private final CredentialsProvider theCredentialsProvider;

    private final ServerTopicSelectorParser theTopicSelectorParser;

    /**
     * Constructor.
     *
     * @param sessionFactory base session factory for generating secondary link sessions.
     */
    RemoteServerSecondaryLinkFactoryImpl(
            ExtendedSessionFactory sessionFactory,
            ScheduledExecutorService executorService,
            LicenceQuery licence,
            ApplicationContainer applicationContainer,
            ServerTopicSelectorParser topicSelectorParser) {
        theInitiatorSessionFactory =
                sessionFactory.requestedConnectionType(InternalConnectionType.WEBSOCKET_SERVER_CLIENT);
        theAcceptorSessionFactory =
                (ExtendedSessionFactory) sessionFactory
                        .requestedConnectionType(InternalConnectionType.WEBSOCKET_REVERSE_CLIENT)
                                // Disable reconnection
                                .reconnectionTimeout(-1)
                                // Always use SSL
                                .secureTransport(true);
        theExecutorService = executorService;
        theLicence = licence;

        // The provider stays null when the property is unset or instantiation fails. In that case
        // create falls back to each definition's own credentials.
        CredentialsProvider credentialsProvider = null;

        final String credentialsProviderClassName = System.getProperty(CREDENTIALS_PROVIDER_PROPERTY);
        if(credentialsProviderClassName != null) {
            try {
                credentialsProvider = new CredentialsProviderBulkhead(
                        applicationContainer.instantiate(CredentialsProvider.class, credentialsProviderClassName));
            }
            catch (final InstantiateInstanceException ex) {
                LOG.error("Unable to instantiate credentials provider {}", credentialsProviderClassName, ex);
            }
        }

        theCredentialsProvider = credentialsProvider;
        theTopicSelectorParser = topicSelectorParser;
    }

    @Override
    public RemoteServerSecondaryLink create(RemoteServerDefinition remoteServer) {
        final RemoteServers.SecondaryServer secondaryServer = remoteServer;

        // Without a configured provider, each link gets one that ignores the principal and returns
        // the definition's stored credentials as an already-completed future.
        final CredentialsProvider credentialsProvider = theCredentialsProvider != null
                ? theCredentialsProvider
                : principal -> CompletableFuture.completedFuture(remoteServer.getCredentials());

        SessionFactory sessionFactory = secondaryServer.getType() == RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR
                ? theInitiatorSessionFactory : theAcceptorSessionFactory;

        final Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions =
                secondaryServer.getConnectionOptions();

        // Every listed option is parsed with Integer.parseInt, so each must be present and a
        // decimal integer; otherwise NumberFormatException propagates out of create.
        sessionFactory = sessionFactory
                .principal(secondaryServer.getPrincipal())
                .connectionTimeout(Integer.parseInt(
                    connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.CONNECTION_TIMEOUT)))
                .writeTimeout(Integer.parseInt(
                    connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.WRITE_TIMEOUT)))
                .inputBufferSize(Integer.parseInt(
                    connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.INPUT_BUFFER_SIZE)))
                .outputBufferSize(Integer.parseInt(
                    connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.OUTPUT_BUFFER_SIZE)))
                .maximumQueueSize(Integer.parseInt(
                    connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.MAXIMUM_QUEUE_SIZE)));

        // Only initiator links read the reconnection timeout and retry delay; acceptor factories
        // keep reconnection disabled.
        if (secondaryServer.getType() == RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR) {
            final int reconnectTimeout = Integer.parseInt(
                    connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.RECONNECTION_TIMEOUT));
            sessionFactory = sessionFactory.reconnectionTimeout(reconnectTimeout);
            final int retryDelay = Integer.parseInt(
                    connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.RETRY_DELAY));
            // The reconnection strategy and recovery buffer are set only for a positive timeout.
            // With a timeout of 0 neither is set, and retryDelay still goes to the link for its
            // own retries.
            if(reconnectTimeout > 0) {
                sessionFactory = sessionFactory
                        .reconnectionStrategy(new RemoteServerReconnectionStrategy(theExecutorService, retryDelay))
                        .recoveryBufferSize(Integer.parseInt(
                                connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.RECOVERY_BUFFER_SIZE)));
            }
            return new RemoteServerSecondaryInitiatorLink(
                    remoteServer, (ExtendedSessionFactory)sessionFactory,
                    theExecutorService, retryDelay, theLicence, credentialsProvider, theTopicSelectorParser);
        }
        else {
            // The supplier is called once per acceptor link. A null result leaves the factory's
            // existing SSL setup in place.
            final SSLContext sslContext = sslContextFactory.get();
            if(sslContext != null) {
                sessionFactory = sessionFactory
                        .sslContext(sslContext);
            }

            return new RemoteServerSecondaryAcceptorLink(remoteServer,
                    (ExtendedSessionFactory)sessionFactory, theLicence, credentialsProvider, theTopicSelectorParser);
        }
    }

    /**
     * Returns null when no provider was configured or loading it failed.
     */
    CredentialsProvider getCredentialsProvider() {
        return theCredentialsProvider;
    }

}
