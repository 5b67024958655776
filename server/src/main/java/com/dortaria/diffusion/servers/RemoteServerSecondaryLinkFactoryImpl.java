package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * An implementation of {@link RemoteServerSecondaryLinkFactory}.
 *
 */
@Immutable
public final class RemoteServerSecondaryLinkFactoryImpl implements RemoteServerSecondaryLinkFactory {
  /**
   * Logger.
   */
  private static final Logger LOG = I18nLogger.getLogger(RemoteServerSecondaryLinkFactoryImpl.class);

  /**
   * The provider for configuration for all remote servers without an external
   * {@link RemoteServerConfigurator}.
   */
  private static final RemoteServerConfigurationProvider DEFAULT_CONFIGURATION_PROVIDER =
      server -> CompletableFuture.completedFuture(new RemoteServerConfigurationImpl(
          ((RemoteServerDefinition) server).getCredentials(),
          new HashMap<>(),
          null));

  /**
   * Supplies the {@link SSLContext} for acceptor connections, or
   * {@code null} to use the default.
   */
  private static volatile Supplier<SSLContext> sslContextFactory = () -> null;

  /**
   * The {@link ExtendedSessionFactory} for initiator connections. This
   * is derived from the one passed to the constructor, it is configured for
   * outgoing server websocket clients.
   */
  private final ExtendedSessionFactory theInitiatorSessionFactory;

  /**
   * The {@link ExtendedSessionFactory} for acceptor connections. This
   * is derived from the one passed to the constructor, it is configured for
   * secure reverse websocket clients without a reconnect timeout.
   */
  private final ExtendedSessionFactory theAcceptorSessionFactory;

  /**
   * The {@link ScheduledExecutorService} to use to schedule reconnect
   * attempts.
   */
  private final ScheduledExecutorService theExecutorService;

  /**
   * The licence to use to determine permitted remote servers.
   */
  private final LicenceQuery theLicence;

  /**
   * The remote server configuration provider to pass to the remote server
   * links created from this factory.
   */
  private final RemoteServerConfigurationProvider theConfigurationProvider;

  /**
   * The {@link ServerTopicSelectorParser} to use to compile server topic
   * selectors.
   */
  private final ServerTopicSelectorParser theTopicSelectorParser;

  /**
   * Static and volatile, so it applies to every factory. It is read each time an acceptor link is
   * created, so links that already exist keep their SSL context.
   */
  public static void setSSLContextFactory(Supplier<SSLContext> factory) {
    sslContextFactory = factory;
  }

  /**
   * Construct a factory instance from a {@link SessionFactory} and an {@link
   * ScheduledExecutorService}.
   *
   * @param sessionFactory       the {@link SessionFactory} to create
   *                             outgoing representations from.
   * @param executorService      an {@link ScheduledExecutorService} to
   *                             schedule retry attempts for initiators.
   * @param licence              the licence to restrict outgoing
   *                             representations against.
   * @param applicationContainer the application container for loading a user
   *                             specified configurator.
   * @param topicSelectorParser  the {@link ServerTopicSelectorParser} to use
   *                             to compile server topic selectors.
   */
  RemoteServerSecondaryLinkFactoryImpl(
      ExtendedSessionFactory sessionFactory,
      ScheduledExecutorService executorService,
      LicenceQuery licence,
      ApplicationContainer applicationContainer,
      ServerTopicSelectorParser topicSelectorParser) {

    // Initiators connect out as server websocket clients.
    theInitiatorSessionFactory = sessionFactory
        .requestedConnectionType(InternalConnectionType.WEBSOCKET_SERVER_CLIENT);
    // Acceptors use reverse websocket clients with secure transport and a reconnection timeout of
    // -1. The cast is needed because the builder methods return SessionFactory.
    theAcceptorSessionFactory = (ExtendedSessionFactory) sessionFactory
        .requestedConnectionType(InternalConnectionType.WEBSOCKET_REVERSE_CLIENT)
        .reconnectionTimeout(-1)
        .secureTransport(true);
    theExecutorService = executorService;
    theLicence = licence;

    // The default is kept when the property is unset or the configurator cannot be instantiated.
    // The failure is only logged, and credentials then come from each definition.
    RemoteServerConfigurationProvider configProvider = DEFAULT_CONFIGURATION_PROVIDER;
    final String configuratorClassName = ConfigurationUtils.getSystemProperty("diffusion.remote.server.configurator");
    if (configuratorClassName != null) {
      try {
        // The user configurator is wrapped in RemoteServerConfiguratorBulkhead rather than called
        // directly.
        configProvider = new RemoteServerConfiguratorBulkhead(
            applicationContainer.instantiate(
                RemoteServerConfigurator.class,
                configuratorClassName));
      }
      catch (InstantiateInstanceException ex) {
        LOG.error("REMOTE_SERVER_CONFIGURATOR_INSTANTIATE_FAILURE", configuratorClassName, ex);
      }
    }
    theConfigurationProvider = configProvider;

    theTopicSelectorParser = topicSelectorParser;
  }

  @Override
  public RemoteServerSecondaryLink create(RemoteServerDefinition remoteServer) {
    final RemoteServers.SecondaryServer secondaryServer = remoteServer;

    // Any type other than SECONDARY_INITIATOR is treated as an acceptor.
    @SuppressWarnings("resource")
    SessionFactory factory = secondaryServer.getType() == RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR
        ? theInitiatorSessionFactory
        : theAcceptorSessionFactory;
    // Every option read below must be present and be a decimal integer. Integer.parseInt throws
    // NumberFormatException on null or non-numeric text.
    final Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions =
        secondaryServer.getConnectionOptions();
    factory = factory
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

    if (secondaryServer.getType() == RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR) {
      // A timeout of zero or less disables reconnection; no strategy or recovery buffer is then
      // set.
      final int reconnectionTimeout = Integer.parseInt(
          connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.RECONNECTION_TIMEOUT));
      factory = factory
          .reconnectionTimeout(reconnectionTimeout);

      // The link fails rather than retries when this is zero or less.
      final int retryDelay = Integer.parseInt(
          connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.RETRY_DELAY));
      final boolean reconnectionEnabled = reconnectionTimeout > 0;
      if (reconnectionEnabled) {
        factory = factory
            .recoveryBufferSize(Integer.parseInt(
                connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.RECOVERY_BUFFER_SIZE)));
      }

      // The connection timeout is parsed again here because the link waits twice this long during
      // a check.
      return new RemoteServerSecondaryInitiatorLink(
          remoteServer,
          (ExtendedSessionFactory) factory,
          theExecutorService,
          retryDelay,
          reconnectionEnabled,
          Integer.parseInt(connectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.CONNECTION_TIMEOUT)),
          theLicence,
          theConfigurationProvider,
          theTopicSelectorParser);
    }
    else {
      // A null context leaves the session factory's default SSL context.
      final SSLContext sslContext = sslContextFactory.get();
      if (sslContext != null) {
        factory = factory.sslContext(sslContext);
      }
      // Acceptor links get no executor, retry delay or reconnection settings.
      return new RemoteServerSecondaryAcceptorLink(
          remoteServer,
          (ExtendedSessionFactory) factory,
          theLicence,
          theConfigurationProvider,
          theTopicSelectorParser);
    }
  }

  RemoteServerConfigurationProvider getConfigurationProvider() {
    return theConfigurationProvider;
  }
}
