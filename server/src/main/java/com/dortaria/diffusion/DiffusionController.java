/*
 * Assembles and runs a server from a dependency-injection container. The constructor creates a
 * caching, constructor-injecting, lifecycle-aware container, registers the bootstrap
 * configuration, manifest and configuration loader, and fills the server configuration from
 * bootstrap properties. start() moves the lifecycle state to STARTING and registers the remaining
 * components, choosing standalone, session-replicated or topic-replicated implementations from the
 * licence and configuration. It then wires the setters the container cannot inject and starts the
 * container. One synchronized state field decides which transitions are allowed and drives the
 * lifecycle listeners. shutdown() disposes the container once, shutdownAsync() runs it on a new
 * thread, and a nested management bean reports uptime, licence, memory and lock data.
 */
package com.dortaria.diffusion;

import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;
import com.dortaria.diffusion.api.internal.config.ReplicationConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.topic.ApplyDelayedOperations;
import com.dortaria.diffusion.api.internal.topic.DelayedTopicServices;
import com.dortaria.diffusion.api.internal.topic.TopicContextImpl;
import com.dortaria.diffusion.api.internal.topic.TopicIdGeneratorImpl;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.api.server.EmbeddedDiffusion;
import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.client.impl.SessionGlobals;
import com.dortaria.diffusion.client.impl.SessionGlobalsImpl;
import com.dortaria.diffusion.client.session.impl.NoClientLibrarySessionFactory;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.clients.geoip.GeoIPManagerImpl;
import com.dortaria.diffusion.clients.identity.SessionIdGeneratorImpl;
import com.dortaria.diffusion.clients.impl.ClientFactory;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.clients.impl.ClientSessionsImpl;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMappingImpl;
import com.dortaria.diffusion.clients.impl.ReplicationClientServicesImpl;
import com.dortaria.diffusion.clients.impl.ServerConnectionValidator;
import com.dortaria.diffusion.clients.impl.SessionExpiryManagerImpl;
import com.dortaria.diffusion.clients.impl.SubscriptionAuthorisationListener;
import com.dortaria.diffusion.clients.license.ConnectionLicenseChecksImpl;
import com.dortaria.diffusion.clients.manager.DisabledClusterPeerSessionManager;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactoryImpl;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.clients.properties.listeners.ReplicationSessionEventServicesImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventSenderFactoriesImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServicesImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionPropertiesListenerRegistryImpl;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiersImpl;
import com.dortaria.diffusion.clients.services.clustering.NullClientControlClusteringStrategies;
import com.dortaria.diffusion.clients.token.impl.SessionTokenGeneratorImpl;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.BasicClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSessionLifecycleFactoryImpl;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSessionManagerImpl;
import com.dortaria.diffusion.clustering.clients.OutboundClusterPeerServerConfiguration;
import com.dortaria.diffusion.clustering.clients.OutboundClusterPeerSessionFactoryImpl;
import com.dortaria.diffusion.clustering.clients.TopicReplicationClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.command.ClusterJmxServicesImpl;
import com.dortaria.diffusion.clustering.command.ClusterMetricsServicesImpl;
import com.dortaria.diffusion.clustering.command.ClusterPrometheusMetricsServices;
import com.dortaria.diffusion.clustering.command.ClusterTopicRemovalChecksImpl;
import com.dortaria.diffusion.clustering.command.ClusteringMessagingServices;
import com.dortaria.diffusion.clustering.command.ControlClientClusteringStrategiesImpl;
import com.dortaria.diffusion.clustering.command.ForwardingCommandService;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManagerImpl;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManagerSupplier;
import com.dortaria.diffusion.clustering.peers.DisconnectedServiceLocator;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistryImpl;
import com.dortaria.diffusion.clustering.routing.HazelcastClusterRouting;
import com.dortaria.diffusion.clustering.routing.NullClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.sender.OneWayServiceLocatorImpl;
import com.dortaria.diffusion.command.serialisers.AllSerialisersProvider;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwnerSupplier;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouterImpl;
import com.dortaria.diffusion.command.server.v4.LocalServiceRouter;
import com.dortaria.diffusion.command.server.v4.ReplicationClusterServiceRouter;
import com.dortaria.diffusion.command.server.v4.RoutingDispatcher;
import com.dortaria.diffusion.command.server.v4.ServerServiceContext;
import com.dortaria.diffusion.command.server.v4.ServerServiceRegistry;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.server.v4.ServiceWiringFactoryImpl;
import com.dortaria.diffusion.command.server.v4.TopicReplicationClusterServiceRouter;
import com.dortaria.diffusion.comms.connection.CascadeDriverImpl;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnectorImpl;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiatorImpl;
import com.dortaria.diffusion.comms.connector.ConfiguredReplicationConnector;
import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.comms.connector.ConnectorStartConditionsReplicationConfiguration;
import com.dortaria.diffusion.comms.connector.ReadinessConditionsImpl;
import com.dortaria.diffusion.comms.connector.SelectorPoolManager;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.control.registry.ControlRegistryImpl;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TopicFactoryImpl;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;
import com.dortaria.diffusion.fanout.FanOutManagerImpl;
import com.dortaria.diffusion.flowcontrol.NoFlowControlBuilder;
import com.dortaria.diffusion.gateway.GatewayServicesImpl;
import com.dortaria.diffusion.gateway.ReplicationGatewayServicesImpl;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.io.nio.NetworkStatisticsCollector;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.io.selector.lockfree.LockFreeSelectorFactory;
import com.dortaria.diffusion.journal.journaler.impl.ActionJournalerProvider;
import com.dortaria.diffusion.journal.receiver.ActionJournalerAwareCommandServiceFactoryImpl;
import com.dortaria.diffusion.journal.registry.impl.JournableActionRegistryProvider;
import com.dortaria.diffusion.journal.repository.impl.ActionJournalingStatusRepositoryProvider;
import com.dortaria.diffusion.json.JSONPatcherImpl;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.agent.ExternalLicenceVerifier;
import com.dortaria.diffusion.licence.agent.ExternalLicenceVerifierAdapter;
import com.dortaria.diffusion.licence.agent.LicenceLoader;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.licence.agent.LicenceMonitor;
import com.dortaria.diffusion.license.pool.ClusterLicenceChecksImpl;
import com.dortaria.diffusion.license.pool.ClusterLicensePoolServiceImpl;
import com.dortaria.diffusion.loadbalancing.RoundRobinLoadBalancer;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.management.MBeanRegistrationService;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.management.ManagementServiceImpl;
import com.dortaria.diffusion.management.jmx.DisabledJmxServices;
import com.dortaria.diffusion.management.jmx.FetchJmxValuesService;
import com.dortaria.diffusion.management.jmx.JmxServicesImpl;
import com.dortaria.diffusion.manifest.ProductManifest;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.ServerMessageQueueConfiguration;
import com.dortaria.diffusion.messaging.MessagingServicesImpl;
import com.dortaria.diffusion.metrics.ServiceMetricsImpl;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertParser;
import com.dortaria.diffusion.mqtt.sessiontakeover.ClusterMQTTSessionTakeOver;
import com.dortaria.diffusion.mqtt.sessiontakeover.LocalMQTTSessionTakeOver;
import com.dortaria.diffusion.multiplexer.server.MultiplexerDiagnosticsCsv;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManagerImpl;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFiltersImpl;
import com.dortaria.diffusion.persistence.compact.PersistenceCompacterFactoryImpl;
import com.dortaria.diffusion.persistence.file.BranchMappingTableFileStoreImpl;
import com.dortaria.diffusion.persistence.file.FileDiagnosticLoggerImpl;
import com.dortaria.diffusion.persistence.file.FileLoggerImpl;
import com.dortaria.diffusion.persistence.file.FilePersistenceManagerImpl;
import com.dortaria.diffusion.persistence.file.FileRecordFactoriesImpl;
import com.dortaria.diffusion.persistence.file.GatewayClientFileStoreImpl;
import com.dortaria.diffusion.persistence.file.MetricAlertFileStoreImpl;
import com.dortaria.diffusion.persistence.file.NullFileLogger;
import com.dortaria.diffusion.persistence.file.PersistenceFileStoreImpl;
import com.dortaria.diffusion.persistence.file.RemoteServerFileStoreImpl;
import com.dortaria.diffusion.persistence.file.SessionMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.persistence.file.TopicMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.persistence.file.TopicViewFileStoreImpl;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.GatewayClientPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.RemoteServerPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SessionMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.TopicMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.picocontainer.RefinedPicoContainer;
import com.dortaria.diffusion.replication.BasicRecoveryLogger;
import com.dortaria.diffusion.replication.SerialisedObjectRestorerImpl;
import com.dortaria.diffusion.replication.hazelcast.ClusterHandlerListener;
import com.dortaria.diffusion.replication.hazelcast.ClusterIdBootstrap;
import com.dortaria.diffusion.replication.hazelcast.ClusterIdMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.ClusterInfoMXBeanImpl;
import com.dortaria.diffusion.replication.hazelcast.DiffusionQuorumListener;
import com.dortaria.diffusion.replication.hazelcast.DiffusionQuorumStartupCheck;
import com.dortaria.diffusion.replication.hazelcast.GlobalHandlerMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.HazelcastInstanceProvider;
import com.dortaria.diffusion.replication.hazelcast.HazelcastKubernetesConfigurator;
import com.dortaria.diffusion.replication.hazelcast.HzClusterService;
import com.dortaria.diffusion.replication.hazelcast.OversizeForQuorumListener;
import com.dortaria.diffusion.replication.hazelcast.PartitionLogMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.PathHandlerMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.QuorumConfigurator;
import com.dortaria.diffusion.replication.hazelcast.RemoteEphemeralPortsImpl;
import com.dortaria.diffusion.replication.hazelcast.SerialiserConfigurator;
import com.dortaria.diffusion.replication.hazelcast.SessionsMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.SessionsToServerMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.clustering.authentication.CredentialsMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.clustering.authentication.HazelcastClusterPeerCredentialsManager;
import com.dortaria.diffusion.replication.missingtopics.ReplicationMissingTopicNotifierFactory;
import com.dortaria.diffusion.replication.partitions.AllPartitionsReady;
import com.dortaria.diffusion.replication.partitions.BasicRecoverPartition;
import com.dortaria.diffusion.replication.partitions.DelegatingMigrationListener;
import com.dortaria.diffusion.replication.partitions.MigrationListenerConfigurator;
import com.dortaria.diffusion.replication.partitions.Partition0Ready;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionClaimerImpl;
import com.dortaria.diffusion.replication.partitions.PartitionMigrationWatcher;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.partitions.PartitionOwnersImpl;
import com.dortaria.diffusion.replication.session.DisabledSessionReplicationStrategy;
import com.dortaria.diffusion.replication.session.EnabledSessionReplicationStrategy;
import com.dortaria.diffusion.replication.streams.inbound.PartitionEventService;
import com.dortaria.diffusion.replication.streams.inbound.RemoveSerialisedObjectService;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRoutingImpl;
import com.dortaria.diffusion.replication.streams.inbound.SendSerialisedObjectService;
import com.dortaria.diffusion.replication.streams.outbound.OutboundReplicationStreamsImpl;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcasterImpl;
import com.dortaria.diffusion.replication.topic.ClusterTopicSpecifications;
import com.dortaria.diffusion.replication.topic.TopicRecoveryLogger;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandlerImpl;
import com.dortaria.diffusion.replication.topic.log.NoTopicPartitioning;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperationsImpl;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioningImpl;
import com.dortaria.diffusion.replication.topic.partitions.TopicReplicationRecoverPartition;
import com.dortaria.diffusion.replication.topic.paths.DisabledReplicationPaths;
import com.dortaria.diffusion.replication.topic.paths.EnabledReplicationPaths;
import com.dortaria.diffusion.security.ReplicationSecurityServicesImpl;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.classloader.ApplicationClassLoader;
import com.dortaria.diffusion.server.container.ApplicationContainerImpl;
import com.dortaria.diffusion.server.control.services.SessionsToControlPoints;
import com.dortaria.diffusion.server.hooks.HookRunner;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManagerProvider;
import com.dortaria.diffusion.server.security.authentication.ClientAuthenticatorFactoryImpl;
import com.dortaria.diffusion.server.security.authentication.ReplicationClientAuthenticatorFactory;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRolesImpl;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.security.authorisation.model.LoggingAuthorisationProvider;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionIndexesImpl;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionsImpactCalculator;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.UsageSecurityStore;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.UsageSystemAuthenticationStore;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.server.start.FatalStartException;
import com.dortaria.diffusion.servers.RemoteServerClusteringImpl;
import com.dortaria.diffusion.servers.RemoteServerManagerImpl;
import com.dortaria.diffusion.servers.RemoteServerPrimaryLinkManager;
import com.dortaria.diffusion.servers.RemoteServerPrimaryLinkManagerImpl;
import com.dortaria.diffusion.servers.RemoteServerServicesImpl;
import com.dortaria.diffusion.servers.RemoteServerTopicManagerFactoryImpl;
import com.dortaria.diffusion.servers.RemoteTopicViewManagement;
import com.dortaria.diffusion.servers.RemoteTopicViewManagementImpl;
import com.dortaria.diffusion.servers.ReplicationRemoteServerPrimaryLinkManagerImpl;
import com.dortaria.diffusion.servers.ReplicationRemoteServerServicesImpl;
import com.dortaria.diffusion.servers.routing.TopicRoutingProvider;
import com.dortaria.diffusion.service.MetricAlertManager;
import com.dortaria.diffusion.service.MetricAlertServicesImpl;
import com.dortaria.diffusion.service.PrometheusMetricsServicesImpl;
import com.dortaria.diffusion.sessionlocks.ServerSessionLocksImpl;
import com.dortaria.diffusion.sessionlocks.SessionLockQueries;
import com.dortaria.diffusion.sessionlocks.StandaloneGlobalSessionLocks;
import com.dortaria.diffusion.sessionlocks.cluster.ClusterGlobalSessionLocksImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableServicesImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTreeImpl;
import com.dortaria.diffusion.sessiontrees.ReplicationBranchMappingTableServicesImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.LogStatistics;
import com.dortaria.diffusion.statistics.MetricRegistryListenerService;
import com.dortaria.diffusion.statistics.NonI18nLogMetricInterceptor;
import com.dortaria.diffusion.statistics.SessionCountsImpl;
import com.dortaria.diffusion.statistics.SessionCountsServiceImpl;
import com.dortaria.diffusion.statistics.StatisticsServiceImpl;
import com.dortaria.diffusion.statistics.alerts.ReplicationMetricAlertServicesImpl;
import com.dortaria.diffusion.statistics.collectors.ServerStatisticsCollectorImpl;
import com.dortaria.diffusion.statistics.metriccollectors.MetricCollectorsMXBeanImpl;
import com.dortaria.diffusion.statistics.metriccollectors.ReplicationSessionMetricCollectorServicesImpl;
import com.dortaria.diffusion.statistics.metriccollectors.ReplicationTopicMetricCollectorServicesImpl;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorMatcherImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricsImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorIndexImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorMatcherImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.statistics.metrics.MetricsServicesImpl;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;
import com.dortaria.diffusion.statistics.prometheus.JavaMetricExports;
import com.dortaria.diffusion.statistics.prometheus.MBeanExportsImpl;
import com.dortaria.diffusion.statistics.prometheus.PrometheusIntegration;
import com.dortaria.diffusion.statistics.prometheus.ServerMetricExports;
import com.dortaria.diffusion.threads.BackgroundThreadPoolImpl;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.threads.ThreadTimeoutSupervisor;
import com.dortaria.diffusion.time.ServerStopwatch;
import com.dortaria.diffusion.time.Stopwatch;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.topic.ReplicationTopicManagerImpl;
import com.dortaria.diffusion.topic.ReplicationTopicRemovalServices;
import com.dortaria.diffusion.topic.TopicRemovalServicesImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topic.mqtt.ForwardedMQTTPublishService;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouterImpl;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateServicesImpl;
import com.dortaria.diffusion.topic.mqtt.ReplicationMQTTTopicUpdateRouterImpl;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.delay.store.DelayStoreImpl;
import com.dortaria.diffusion.topics.removal.ReplicationTopicRemovalManagerImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalDownstreamChecksImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalManagerImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalManagerStarter;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServicesImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdaterImpl;
import com.dortaria.diffusion.topics.update.registry.updaters.ReplicationConditionalUpdater;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactoryImpl;
import com.dortaria.diffusion.topics.views.TopicViewParserImpl;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappingsImpl;
import com.dortaria.diffusion.topics.views.management.ReplicationTopicViewServicesImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluationImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;
import com.dortaria.diffusion.topics.views.management.TopicViewServicesImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewStore;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.config.UsageCollectorConfig;
import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.usage.manager.NullUsageCollectorManagerImpl;
import com.dortaria.diffusion.usage.manager.UsageCollectorManager;
import com.dortaria.diffusion.usage.manager.UsageCollectorManagerProviderAdapter;
import com.dortaria.diffusion.usage.manager.UsageManagerStarter;
import com.dortaria.diffusion.usage.manager.UsageProviderManager;
import com.dortaria.diffusion.usage.manager.UsageProviderManagerProviderAdapter;
import com.dortaria.diffusion.usage.persistence.UsageCollectorConsumer;
import com.dortaria.diffusion.usage.persistence.UsageCollectorConsumerAndFileSystem;
import com.dortaria.diffusion.usage.persistence.UsageCollectorFileSystemImpl;
import com.dortaria.diffusion.usage.provider.UsageProviderLinkProviderAdapter;
import com.dortaria.diffusion.usage.provider.UsageProviderLinkStarter;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocalThread;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.ServerByteBufferPoolImpl;
import com.dortaria.diffusion.utils.chain.ChainBuilder;
import com.dortaria.diffusion.utils.latency.LatencyRecorderImpl;
import com.dortaria.diffusion.utils.string.ServerStringUtils;
import com.dortaria.diffusion.utils.string.StringUtils;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.webserver.WebServerManagerImpl;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoaderImpl;
import com.dortaria.diffusion.xmlproperties.configure.ApplyConfiguration;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.PicoBuilder;
import com.dortaria.repackaged.picocontainer.PicoException;
import com.dortaria.repackaged.picocontainer.adapters.InstanceAdapter;
import com.dortaria.repackaged.picocontainer.parameters.ComponentParameter;
import com.dortaria.repackaged.picocontainer.parameters.ConstantParameter;

import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.lang.management.ManagementFactory;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Builds the Diffusion application server instance.
 *
 */
public final class DiffusionController implements Shutdown {
    private static final I18nLogger LOG = I18nLogger.getLogger(DiffusionController.class);
    /**
     * Name of the platform operating-system management bean. The nested management bean reads its
     * swap and physical-memory attributes, and the static initialiser below builds it once.
     */
    private static final ObjectName OS_MBEAN_NAME;
    /**
     * Root container for every server component. It is built with caching, so a registration
     * yields one instance, and getComponent both looks a component up and, on first request,
     * constructs it with its constructor dependencies. Components are registered in the
     * constructor and in configureContainer, and start() and shutdown() drive its lifecycle.
     */
    private final MutablePicoContainer container;

    /**
     * The lifecycle events handlers.
     */
    @GuardedBy("this")
    private final Set<EmbeddedDiffusion.LifecycleListener> lifecycleHandlers = new HashSet<>();

    /**
     * Add a lifecycle callback.
     *
     * @param callback the handler
     */
    public synchronized void addLifecycleListener(EmbeddedDiffusion.LifecycleListener callback) {
        // Registers the callback and, if the controller has already left INITIAL, replays the
        // current state at once, so a late listener still learns the state. Both steps run under
        // the controller's lock, so changeState cannot notify between the add and the replay.
        // Adding the same callback twice keeps one entry in the set but replays the state again.
        // The callback runs while the lock is held.
        lifecycleHandlers.add(callback);
        if (state != EmbeddedDiffusion.State.INITIAL) {
            callback.onStateChanged(state);
        }
    }

    /**
     * Remove a lifecycle callback.
     *
     * @param callback the handler
     */
    public synchronized void removeLifecycleListener(EmbeddedDiffusion.LifecycleListener callback) {
        // Runs under the same lock as changeState, so once this returns the callback gets no
        // further notifications. Removing a callback that was never added has no effect.
        lifecycleHandlers.remove(callback);
    }

    static {
        // The ObjectName constructor declares a checked exception even for a fixed, well-formed
        // name, so the static initialiser must catch it. Rethrowing it as an AssertionError keeps
        // the final field definitely assigned and makes class initialisation fail if the name were
        // ever rejected.
        try {
            OS_MBEAN_NAME = new ObjectName("java.lang:type=OperatingSystem");
        }
        catch (MalformedObjectNameException e) {
            // Should never happen!
            throw new AssertionError(e);
        }
    }

    /**
     * Current lifecycle state, read and written only inside synchronized methods. It starts at
     * INITIAL and moves only along the transitions that isValidTransition allows, ending at
     * STOPPED.
     */
    @GuardedBy("this")
    private EmbeddedDiffusion.State state = EmbeddedDiffusion.State.INITIAL;
    /**
     * Kept for the configuration phase: configureContainerInternal reads the ext directory from it
     * and configureJournal reads the etc directory.
     */
    private final BootstrapConfig bootstrapConfig;
    /**
     * Receives this controller as a shutdown handler once start() succeeds. shutdown() ends by
     * calling its exitIfStandalone with the clean-shutdown status.
     */
    private final ExitManager exitManager;

    /**
     * Create a Diffusion instance from the specified configuration.
     * The instance is not started.
     *
     * @param bootstrapConfig the configuration for the Diffusion instance
     * @param mode            the mode to install the server
     * @param exitManager     what to do when the server stops
     * @param picoOverrides   component to implementation mappings for pico to use
     * @throws ConfigException if the configuration is invalid
     */
    public DiffusionController(
        BootstrapConfig bootstrapConfig,
        ServerMode mode,
        ExitManager exitManager,
        Map<Class<?>, Class<?>> picoOverrides)
            throws ConfigException {

        this.bootstrapConfig = bootstrapConfig;
        this.exitManager = exitManager;

        // Builds the root container. Caching keeps one instance per registration, and constructor
        // injection resolves dependencies by type. Lifecycle support lets container start and
        // dispose reach the components, and the synchronizing option wraps the component adapters.
        // The wrapper applies the caller's map from component class to implementation class.
        container = new OverriddenPicoContainer(
                new PicoBuilder()
                    .implementedBy(RefinedPicoContainer.class)
                    .withCaching()
                    .withConstructorInjection()
                    .withLifecycle()
                    .withSynchronizing()
                    .build(),
                picoOverrides
        );

        // The manifest and the server configuration are created directly rather than by the
        // container, so the constructor holds them itself. The manifest feeds the version log
        // line, and the configuration object is filled from bootstrap properties at the end of the
        // constructor.
        final ProductManifest manifest = new ProductManifestImpl();
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        // The configuration loader gets its first constructor argument through normal type
        // resolution. Its second argument is fixed: the context class loader of the thread
        // constructing this controller.
        container.addComponent(bootstrapConfig)
            .addComponent(manifest)
            .addComponent(
                XmlConfigurationLoader.class,
                XmlConfigurationLoaderImpl.class,
                ComponentParameter.DEFAULT,
                new ConstantParameter(
                    Thread.currentThread().getContextClassLoader()
                )
            )
            .addComponent(serverConfig)
            .addComponent(mode)
            .addComponent(DiffusionMetricRegistryImpl.class)
            .addComponent(LogStatistics.class)
            .addComponent(NonI18nLogMetricInterceptor.class)
        ;
        // Fetching the interceptor makes the container construct it now, during the constructor,
        // instead of when another component first needs it. The returned instance is not kept here
        // because the container caches it.
        container.getComponent(NonI18nLogMetricInterceptor.class);

        // Configure and wire the logging
        final XmlConfigurationLoader configurationLoader = container.getComponent(XmlConfigurationLoader.class);
        // Wraps the container-built loader. It is used only at the end of the constructor, to
        // populate the server configuration from bootstrap properties.
        final ApplyConfiguration configurator = new ApplyConfiguration(configurationLoader);

        // If the non-standard forced SLF4J bindings isn't available then warn
        final ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        // Compares the simple class name of the active SLF4J logger factory. Any other binding
        // still runs, but it is reported at info level.
        if (!"Log4jLoggerFactory".equals(iLoggerFactory.getClass().getSimpleName())) {
            LOG.info("LOGS_PROVIDER_NON_STANDARD_SLF4J");
        }

        // Print out version information at startup
        if (LOG.isInfoEnabled()) {
            // Logs the manifest details with the runtime's name and the JVM vendor, name and
            // version. The guard skips the system-property reads when info logging is off.
            LOG.info("LOGS_PROVIDER_VERSIONS",
                manifest.getProductName(),
                manifest.getReleaseString(),
                manifest.getCodeName(),
                manifest.getChangeList(),
                ManagementFactory.getRuntimeMXBean().getName(),
                ConfigurationUtils.getSystemProperty("java.vm.vendor"),
                ConfigurationUtils.getSystemProperty("java.vm.name"),
                ConfigurationUtils.getSystemProperty("java.version")
            );
        }

        // Initialise server properties
        configurator.configureServer(serverConfig, bootstrapConfig.getProperties());
    }

    /**
     * Returns the server configuration information for this controller instance
     *
     * @return the information.
     */
    public ServerConfig getServerConfig() {
        // Looks the configuration up by its interface type. Before and after start this returns
        // the configuration object registered in the constructor, which startContainerInternal
        // locks once the container has started.
        return container.getComponent(ServerConfig.class);
    }

    /**
     * Moves to newState only if the transition table allows it, and otherwise returns false so the
     * caller can react: start() throws, while shutdown() returns quietly. On success it notifies
     * the listeners of the new state and wakes any thread waiting on this controller's monitor.
     * Example: from STARTED, a request for STARTING is refused, while STOPPING is accepted and
     * reported to every listener.
     */
    private synchronized boolean changeState(EmbeddedDiffusion.State newState) {
        final EmbeddedDiffusion.State oldState = state;
        // Invalid attempts are logged only at debug level; the caller decides whether a refusal is
        // an error.
        if (!isValidTransition(oldState, newState)) {
            LOG.debug("Can't transition from {} -> {}", oldState, newState);
            return false;
        }
        state = newState;
        // Listeners run on the calling thread while the lock is held, so a slow listener delays
        // every other state read or change.
        if (oldState != newState) {
            lifecycleHandlers.forEach(handler -> handler.onStateChanged(newState));
        }
        notifyAll();
        return true;
    }

    /**
     * Transition table. INITIAL may go to STARTING or STOPPING, STARTING to STARTED or STOPPING,
     * STARTED only to STOPPING, STOPPING only to STOPPED, and STOPPED nowhere. No state may move
     * to itself, which is why a second start() or a repeated shutdown() fails the check. Example:
     * a shutdown during start moves STARTING to STOPPING, after which start's own request for
     * STARTED is refused.
     */
    private static boolean isValidTransition(EmbeddedDiffusion.State previous, EmbeddedDiffusion.State next) {
        switch (previous) {
            case INITIAL:
                return next == EmbeddedDiffusion.State.STARTING || next == EmbeddedDiffusion.State.STOPPING;
            case STARTING:
                return next == EmbeddedDiffusion.State.STARTED || next == EmbeddedDiffusion.State.STOPPING;
            case STARTED:
                return next == EmbeddedDiffusion.State.STOPPING;
            case STOPPING:
                return next == EmbeddedDiffusion.State.STOPPED;
            default:
                return false;
        }
    }

    /**
     * Synchronized so that a reader sees the latest state written by changeState on another
     * thread.
     */
    private synchronized boolean stateIs(EmbeddedDiffusion.State s) {
        return state == s;
    }

    /**
     * @return true if this controller has started, false otherwise
     */
    public boolean isStarted() {
        return stateIs(EmbeddedDiffusion.State.STARTED);
    }

    /**
     * @return true if this controller has stopped, false otherwise
     */
    public boolean isStopped() {
        return stateIs(EmbeddedDiffusion.State.STOPPED);
    }

    /**
     * Start the controller.
     *
     * @throws CheckedDiffusionException if initialising or starting fails
     */
    public void start() throws CheckedDiffusionException {
        // Only INITIAL accepts STARTING, so a second call to start, or a call after shutdown has
        // begun, throws here before any configuration runs.
        if (!changeState(EmbeddedDiffusion.State.STARTING)) {
            throw new IllegalStateException("Started more than once");
        }
        // Configuration must finish before the container starts, because startContainerInternal
        // looks up components whose implementations are chosen during configuration. If either
        // step throws, the state stays STARTING and no shutdown handler is registered.
        try {
            configureContainer();
            startContainer();
        }
        catch (DiffusionLicenceException e) {
            // Refill the stack traces of the licence exception and its cause before rethrowing
            e.fillInStackTrace();
            // fillInStackTrace replaces the recorded stack with the current call, so the rethrown
            // licence exception and its direct cause point at this start call rather than at where
            // they were created. Deeper causes keep their original traces.
            final Throwable cause = e.getCause();
            if (cause != null) {
                cause.fillInStackTrace();
            }
            throw e;
        }
        // Registered only after a successful start, so the exit manager never receives a
        // controller whose container failed to configure or start.
        exitManager.registerShutdownHandler(this);
        // This transition fails if a concurrent shutdown has already moved the state to STOPPING.
        // In that case the started message is not logged and start returns normally.
        if (changeState(EmbeddedDiffusion.State.STARTED)) {
            LOG.info("DIFFUSION_SERVER_STARTED");
        }
    }

    /**
     * Walks the cause chain of a container exception and rethrows the first cause that is one of
     * the server's own exception types or an Error, so callers see the real failure rather than
     * the container's wrapper. Each cause is tested against all four types before moving to the
     * next one. Example: with PicoException → IllegalArgumentException →
     * CheckedDiffusionException, the first cause matches nothing and the second is thrown. If no
     * cause matches, the method returns and the caller rethrows the original exception.
     */
    private static void unwrapPicoException(PicoException e) throws CheckedDiffusionException {
        for (Throwable c = e.getCause(); c != null; c = c.getCause()) {
            rethrow(c, CheckedDiffusionException.class);
            rethrow(c, DiffusionLicenceException.class);
            rethrow(c, DiffusionRuntimeException.class);
            rethrow(c, Error.class);
        }
    }

    /**
     * Throws t as the requested type when it is an instance of it, and otherwise does nothing.
     * Declaring throws T lets the compiler treat the throw as checked or unchecked according to
     * the class passed in.
     */
    private static <T extends Throwable> void rethrow(Throwable t, Class<T> clazz) throws T {
        if (clazz.isInstance(t)) {
            throw clazz.cast(t);
        }
    }

    /**
     * Package-private entry that converts container exceptions through unwrapPicoException. The
     * original PicoException is rethrown only when no cause of a known type is found. On success
     * it returns the same root container it configured.
     */
    MutablePicoContainer configureContainer() throws CheckedDiffusionException {
        try {
            return configureContainerInternal();
        }
        catch (PicoException e) {
            unwrapPicoException(e);
            throw e;
        }
    }

    /**
     * Configure the root container.
     *
     * @return container for further component configuration
     * @throws CheckedDiffusionException if initialising fails
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    private MutablePicoContainer configureContainerInternal() throws CheckedDiffusionException {
        // This object was populated from bootstrap properties in the constructor, and the rest of
        // the method reads its settings from it.
        final ServerConfigImpl serverConfig
            = container.getComponent(ServerConfigImpl.class);

        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

        // Application class loader layered on the thread's context loader, adding the configured
        // user libraries and the ext directory. It is registered as a component together with the
        // application container.
        final ApplicationClassLoader applicationClassLoader = new ApplicationClassLoader(
            contextClassLoader,
            serverConfig.getUserLibraries(),
            bootstrapConfig.getExtDirectory().toFile()
        );

        container
            .addComponent(applicationClassLoader)
            .addComponent(ApplicationContainerImpl.class);

        // Loads the licence now, by constructing the loader component and calling getLicence once,
        // and registers the result as a fixed instance for LicenceQuery. Every later licence
        // lookup, including the validation below, receives this one object.
        container
            .addComponent(LicenceLoaderImpl.class)
            .addAdapter(
                new InstanceAdapter<>(
                    LicenceQuery.class,
                    container.getComponent(LicenceLoader.class).getLicence()));

        if (LOG.isInfoEnabled()) {
            LOG.info("DIFFUSION_SERVER_STARTING", serverConfig.getServerName());
            LOG.info("DIFFUSION_MAX_MESSAGE_SIZE", serverConfig.getMaximumMessageSize());
        }

        // Validation needs the licence, so it runs only after the licence is registered. If it
        // throws, configuration stops before any feature component is added.
        serverConfig.validate(container.getComponent(LicenceQuery.class));

        final ReplicationConfigImpl replicationConfig = serverConfig.getReplication();

        // Registers the shared sub-configurations as instances so components receive them by type,
        // then the components used in every mode. Components needing Shutdown, such as the
        // management bean, receive this controller. The removal-policy services take, as their
        // third argument, the component keyed topic-removal-policy-cache, which is registered at
        // the end of this chain with a fixed constructor argument. The key is resolved only when
        // the services are built, so registering the cache later works. The selector factory gets
        // its task-queue size as a constant.
        container
            .addAdapter(new AllSerialisersProvider())
            .addAdapter(new AuthenticationManagerProvider())
            .addAdapter(new LoggingAuthorisationProvider())
            .addComponent(ChainBuilder.createPlasticClassPool(contextClassLoader))
            .addComponent(serverConfig.getGeoIp())
            .addComponent(serverConfig.getHooks())
            .addComponent(serverConfig.getLogging())
            .addComponent(serverConfig.getManagement())
            .addComponent(serverConfig.getQueues())
            .addComponent(replicationConfig)
            .addComponent(serverConfig.getPersistence())
            .addComponent(serverConfig.getReplication().getSessionReplication())
            .addComponent(serverConfig.getReplication().getTopicReplication())
            .addComponent(serverConfig.getSecurity())
            .addComponent(serverConfig.getSecurity().getSystemAuthenticationHandler())
            .addComponent(serverConfig.getStatistics().getClientStatistics())
            .addComponent(serverConfig.getThreads())
            .addComponent(serverConfig.getTimeouts())
            .addComponent(serverConfig.getSelectorThreadPools())
            .addComponent(serverConfig.getConsoleMonitoredLog())
            .addComponent(serverConfig.getDefaultLogDirectory())
            // ordered pico components list
            .addComponent(ApplyDelayedOperations.class)
            .addComponent(BackgroundThreadPoolImpl.class)
            .addComponent(BranchMappingTableFileStoreImpl.class)
            .addComponent(BranchMappingTablePersistenceSerialiser.class)
            .addComponent(BranchMappingTreeImpl.class)
            .addComponent(CborIndexCacheImpl.class)
            .addComponent(ClientFactory.class)
            .addComponent(ClientManagerImpl.class)
            .addComponent(ClientSessionsImpl.class)
            .addComponent(PrometheusRegistry.defaultRegistry)
            .addComponent(ConflatingMessageQueueFactory.class)
            .addComponent(ConfiguredReplicationConnector.class)
            .addComponent(ConnectorManagerImpl.class)
            .addComponent(ConstraintEvaluator.class)
            .addComponent(ControlRegistryImpl.class)
            .addComponent(DataTypesImpl.class)
            .addComponent(DefaultRolesImpl.class)
            .addComponent(DelayStoreImpl.class)
            .addComponent(DirectoriesImpl.class)
            .addComponent(ExecutionPoolManager.class)
            .addComponent(FanOutManagerImpl.class)
            .addComponent(FileDiagnosticLoggerImpl.class)
            .addComponent(FileRecordFactoriesImpl.class)
            .addComponent(GatewayClientFileStoreImpl.class)
            .addComponent(GatewayClientPersistenceSerialiser.class)
            .addComponent(GeoIPManagerImpl.class)
            .addComponent(FixedSessionPropertiesGenerator.class)
            .addComponent(HookRunner.class)
            .addComponent(InternalTopicSpecificationFactoryImpl.class)
            .addComponent(JavaMetricExports.class)
            .addComponent(JSONPatcherImpl.class)
            .addComponent(LatencyRecorderImpl.class)
            .addComponent(LicenceMonitor.class)
            .addComponent(LogStatistics.MetricRegistryListener.class)
            .addComponent(ServerStopwatch.class)
            .addComponent(MBeanImpl.class)
            .addComponent(MBeanExportsImpl.class)
            .addComponent(MBeanRegistrationService.class)
            .addComponent(ManagementServiceImpl.class)
            .addComponent(MeasuredEntityClassMetricsCollator.class)
            .addComponent(MessageFromClientParser.class)
            .addComponent(MetricAlertFileStoreImpl.class)
            .addComponent(MetricAlertManager.class)
            .addComponent(MetricAlertParser.class)
            .addComponent(MetricAlertPersistenceSerialiser.class)
            .addComponent(MetricCollectorsMXBeanImpl.class)
            .addComponent(MetricRegistryListenerService.class)
            .addComponent(MQTTTopicUpdateServicesImpl.class)
            .addComponent(MultiplexerDiagnosticsCsv.class)
            .addComponent(MultiplexerManagerImpl.class)
            .addComponent(NetworkStatisticsCollector.class)
            .addComponent(NoClientLibrarySessionFactory.class)
            .addComponent(NoFlowControlBuilder.class)
            .addComponent(OneWayServiceLocatorImpl.class)
            .addComponent(PasswordSchemesImpl.class)
            .addComponent(PermissionIndexesImpl.class)
            .addComponent(PermissionsImpactCalculator.class)
            .addComponent(PersistenceCompacterFactoryImpl.class)
            .addComponent(PrometheusIntegration.class)
            .addComponent(ProtocolNegotiatorImpl.class)
            .addComponent(ReadinessConditionsImpl.class)
            .addComponent(ReferenceSourceMappingsImpl.class)
            .addComponent(RemoteServerManagerImpl.class)
            .addComponent(RemoteServerFileStoreImpl.class)
            .addComponent(RemoteServerPersistenceSerialiser.class)
            .addComponent(RemoteTopicViewManagementImpl.class)
            .addComponent(RemoteServerTopicManagerFactoryImpl.class)
            .addComponent(ReversePrimaryConnectorImpl.class)
            .addComponent(RoundRobinLoadBalancer.class)
            .addComponent(SelectorPoolManager.class)
            .addComponent(ServerByteBufferPoolImpl.class)
            .addComponent(ServerConnectionValidator.class)
            .addComponent(ServerMessageQueueConfiguration.class)
            .addComponent(ServerMetricExports.class)
            .addComponent(ServerMetricExports.RegistryListener.class)
            .addComponent(ServerServiceContext.class)
            .addComponent(ServerServiceRegistry.class)
            .addComponent(ServerSessionLocksImpl.class)
            .addComponent(ServerStatisticsCollectorImpl.class)
            .addComponent(ServerThreadPoolManager.class)
            .addComponent(ServerTopicSelectorParser.class, ServerTopicSelectorParserImpl.class)
            .addComponent(ServiceAdapter.class)
            .addComponent(ServiceImplementations.class)
            .addComponent(ServiceMetricsImpl.class)
            .addComponent(SessionCountsImpl.class)
            .addComponent(SessionCountsImpl.MBean.class)
            .addComponent(SessionCountsServiceImpl.class)
            .addComponent(SessionExpiryManagerImpl.class)
            .addComponent(SessionEventSenderFactoriesImpl.class)
            .addComponent(SessionIdGeneratorImpl.class)
            .addComponent(SessionIndexImpl.class)
            .addComponent(SessionMetricCollectorFileStoreImpl.class)
            .addComponent(SessionMetricCollectorPersistenceSerialiser.class)
            .addComponent(SessionMetricsImpl.class)
            .addComponent(SessionPropertiesListenerRegistryImpl.class)
            .addComponent(SessionEventNotifiersImpl.class)
            .addComponent(SessionTokenGeneratorImpl.class)
            .addComponent(SessionsToControlPoints.class)
            .addComponent(Shutdown.class, this)
            .addComponent(StatisticsServiceImpl.class)
            .addComponent(StickyLoadBalancerPool.class)
            .addComponent(SubscriptionAuthorisationListener.class)
            .addComponent(SubscriptionFiltersImpl.class)
            .addComponent(ThreadTimeoutSupervisor.class)
            .addComponent(TimeSeriesRangeParserImpl.class)
            .addComponent(TopicContextImpl.class)
            .addComponent(TopicFactoryImpl.class)
            .addComponent(TopicTreeImpl.class)
            .addComponent(TopicTypeToDataType.class)
            .addComponent(TopicIdGeneratorImpl.class)
            .addComponent(TopicMetricCollectorFileStoreImpl.class)
            .addComponent(TopicMetricCollectorIndexImpl.class)
            .addComponent(TopicMetricCollectorPersistenceSerialiser.class)
            .addComponent(TopicMetricsImpl.class)
            .addComponent(TopicRemovalDownstreamChecksImpl.class)
            .addComponent(TopicRemovalPolicyServices.class,
                          TopicRemovalPolicyServicesImpl.class,
                          ComponentParameter.DEFAULT,
                          ComponentParameter.DEFAULT,
                          new ComponentParameter("topic-removal-policy-cache"))
            .addComponent(TopicViewEvaluationContextFactoryImpl.class)
            .addComponent(TopicViewEvaluationImpl.class)
            .addComponent(TopicViewFileStoreImpl.class)
            .addComponent(TopicViewParserImpl.class)
            .addComponent(TopicViewPersistenceSerialiser.class)
            .addComponent(TopicViewStore.class)
            .addComponent(UnifiedSelectorFactory.class,
                          LockFreeSelectorFactory.class,
                          new ConstantParameter(LockFreeSelectorFactory.SERVER_TASK_QUEUE_SIZE))
            .addComponent(ServiceWiringFactoryImpl.class)
            .addComponent(WebServerManagerImpl.class)
            .addComponent(
                "topic-removal-policy-cache",
                WeakValueCache.class,
                new ConstantParameter(60000L));

        // Set the server to handle session globals
        SessionGlobals.set(
            SessionGlobalsImpl.createServerSessionGlobals(
                container,
                sessionContainer -> sessionContainer.addAdapter(TopicRoutingProvider.INSTANCE)
            )
        );

        // The container returns the licence instance registered earlier. Its usage type decides
        // which security stores are used, which usage components are added and whether replication
        // is configured.
        final LicenceQuery licence = container.getComponent(LicenceQuery.class);
        final UsageType usageType = licence.getUsageType();

        // Use authentication store not pointing at security store
        if (usageType == UsageType.USAGE_COLLECTOR) {
            // A usage collector gets an authentication store registered under a key and built from
            // the password schemes plus the licence's usage configuration, together with a usage
            // security store, in place of the standard stores.
            container.addComponent(
                "usage-authentication-store",
                UsageSystemAuthenticationStore.class,
                new ComponentParameter(PasswordSchemesImpl.class),
                new ConstantParameter(licence.getUsageConfiguration()));
            container.addComponent(UsageSecurityStore.class);
        }
        else {
            // Standard authentication and security stores, used for every usage type except the
            // collector.
            container.addComponent(SystemAuthenticationStoreImpl.class);
            container.addComponent(SecurityStoreImpl.class);
        }

        final String verifierClass = licence.getExternalVerifierClass();
        // An external verifier is set up only when the licence names a verifier class; an empty
        // name skips this block. The class is opened with the licence's expected SHA-256 digests
        // and this class's loader, and the new verifier is registered as an instance together with
        // its adapter.
        if (!verifierClass.isEmpty()) {
            @SuppressWarnings("resource")
            final ExternalLicenceVerifier verifier =
                ExternalLicenceVerifierLoader.open(
                    verifierClass,
                    licence.getExternalVerifierSha256s(),
                    DiffusionController.class.getClassLoader()
                )
                .newVerifier();
            container.addComponent(ExternalLicenceVerifier.class, verifier);
            container.addComponent(ExternalLicenceVerifierAdapter.class);
        }

        final PersistenceConfig persistenceConfig = serverConfig.getPersistence();
        // Persistence needs the topic-persistence licence feature. When it is missing,
        // checkIsLicensed throws a licence exception before any persistence component is
        // registered.
        if (persistenceConfig.isEnabled()) {
            checkIsLicensed(licence, LicenceQuery.ProductFeature.TOPIC_PERSISTENCE);
            LOG.info("DIFFUSION_PERSISTENCE_ENABLED");
            container
                .addComponent(FileLoggerImpl.class)
                .addComponent(FilePersistenceManagerImpl.class)
                .addComponent(PersistenceFileStoreImpl.class)
            ;
        }
        else {
            // Without persistence a no-op file logger is used. The topic removal manager starter
            // is registered only in this branch.
            container.addComponent(NullFileLogger.class);
            container.addComponent(TopicRemovalManagerStarter.class);
        }

        // The journal providers take the etc directory as their default, and they are set up
        // before the usage and replication components.
        configureJournal(serverConfig.getJournal());

        // usage collector should be started before replication
        configureUsageCollector(licence);

        // A usage collector runs without replication
        if (usageType == UsageType.USAGE_COLLECTOR) {
            // A usage collector takes the standalone implementations and never reads the
            // replication configuration.
            configureNoReplication();
        }
        else {
            configureReplication(replicationConfig, licence);
        }

        // Looked up only after the replication choice, because that is where the primary link
        // manager's implementation is registered: the replication variant in
        // configureCommonReplication and the plain one in configureNoReplication. A setter then
        // links it to the remote server manager.
        final RemoteServerPrimaryLinkManager primaryLinkManager =
            container.getComponent(RemoteServerPrimaryLinkManager.class);
        final RemoteServerManagerImpl remoteServerManager =
            container.getComponent(RemoteServerManagerImpl.class);
        remoteServerManager.setPrimaryLinkManager(primaryLinkManager);

        // REST services and the usage provider are registered last, after the replication wiring.
        // The NeedsClusterPeerConnectionManager pass in configureReplication does not cover any
        // component registered here.
        RestServiceController.configureRestServices(container);
        configureUsageProvider(licence);

        return container;
    }

    /**
     * Chooses between clustered and standalone wiring. Replication is enabled only when the
     * provider string is exactly HAZELCAST and at least one of session, topic or configuration
     * replication is on. Example: provider HAZELCAST with only configuration replication enabled
     * takes the clustered path. It then registers the configuration-replication start condition
     * and the basic partition components, plus the disabled session strategy and the standalone
     * topic components.
     */
    private void configureReplication(ReplicationConfig replicationConfig, LicenceQuery licence) {
        boolean sessionReplication = replicationConfig.getSessionReplication().isEnabled();
        TopicReplicationConfig topicReplicationConfig = replicationConfig.getTopicReplication();
        boolean topicReplication = topicReplicationConfig.isEnabled();
        boolean configurationReplicationEnabled = replicationConfig.getConfigurationReplication().isEnabled();

        boolean replicationEnabled = "HAZELCAST".equals(
            replicationConfig.getProvider())
            && (sessionReplication || topicReplication || configurationReplicationEnabled);

        if (replicationEnabled) {
            LOG.info("DIFFUSION_REPLICATION_ENABLED");
            // Kubernetes integration needs its own licence feature, and the check throws before
            // the configurator is registered.
            if (replicationConfig.isKubernetesEnabled()) {
                checkIsLicensed(licence, LicenceQuery.ProductFeature.KUBERNETES);
                container
                    .addComponent(HazelcastKubernetesConfigurator.class);
            }
            // The common cluster components are registered first because the topic branch and the
            // lookups at the end of this method resolve types registered there, such as partition
            // owners, the routing dispatcher and the peer connection manager.
            configureCommonReplication(sessionReplication, topicReplication);
            if (sessionReplication) {
                checkIsLicensed(licence, LicenceQuery.ProductFeature.SESSION_REPLICATION);
                LOG.info("DIFFUSION_SESSION_REPLICATION_ENABLED");
                configureSessionReplication();
            }
            else {
                configureNoSessionReplication();
            }

            if (topicReplication) {
                checkIsLicensed(licence, LicenceQuery.ProductFeature.TOPIC_REPLICATION);
                final Set<String> excludedPaths = topicReplicationConfig.getExcludedPaths();
                final Set<String> includedPaths = topicReplicationConfig.getIncludedPaths();
                // The log reports one mode only. A non-empty include list wins even if excludes
                // are also set; otherwise a non-empty exclude list is reported; otherwise all
                // paths are replicated.
                if (!includedPaths.isEmpty()) {
                    LOG.info("DIFFUSION_TOPIC_REPLICATION_ENABLED_INCLUSIVE", includedPaths);
                }
                else if (!excludedPaths.isEmpty()) {
                    LOG.info("DIFFUSION_TOPIC_REPLICATION_ENABLED_EXCLUSIVE", excludedPaths);
                }
                else {
                    LOG.info("DIFFUSION_TOPIC_REPLICATION_ENABLED_ALL");
                }
                configureTopicReplication();
            }
            else {
                // Without topic replication the cluster still needs partition recovery, a
                // partition-0 readiness condition and a service router, so the basic versions are
                // registered. Topic handling then falls back to the standalone implementations
                // through configureNoTopicReplication.
                container
                    .addComponent(ConnectorStartConditionsReplicationConfiguration.CONFIGURATION_REPLICATION)
                    .addComponent(BasicClusterPeerConnectionCommandServices.class)
                    .addComponent(BasicRecoverPartition.class)
                    .addComponent(BasicRecoveryLogger.class)
                    .addComponent(Partition0Ready.class)
                    .addComponent(ReplicationClusterServiceRouter.class);
                configureNoTopicReplication();
            }
            // Initialise cluster handler registry
            final ClusterHandlerRoutingRegistryImpl routingRegistry =
                container.getComponent(ClusterHandlerRoutingRegistryImpl.class);
            // These lookups build the routing registry, obtain the Hazelcast instance and the
            // cluster member during configuration, before the container starts, and hand the
            // instance and member to the registry by setter.
            routingRegistry.setHazelcastInstance(container.getComponent(HazelcastInstance.class));
            routingRegistry.setLocalClusterMember(container.getComponent(ClusterMember.class));
            // Initialise initial set of services that need the cluster peer connection manager
            final ClusterPeerConnectionManager clusterPeerConnectionManager =
                container.getComponent(ClusterPeerConnectionManager.class);
            // getComponents builds every registered component that implements the interface and
            // gives each one the connection manager by setter. Only components registered up to
            // this point are included.
            for (final NeedsClusterPeerConnectionManager component :
                container.getComponents(NeedsClusterPeerConnectionManager.class)) {
                component.setClusterPeerConnectionManager(clusterPeerConnectionManager);
            }
        }
        else {
            configureNoReplication();
        }
    }

    /**
     * Configures replication uniformly for the session and topic replication choices
     *
     * @param sessionReplication A flag indicating if session replication has been opted for
     * @param topicReplication A flag indicating if topic replication has been opted for
     */
    private void configureCommonReplication(boolean sessionReplication, boolean topicReplication) {
        // Registers the clustered implementations shared by session and topic replication. The
        // cluster-info bean gets a normally resolved first argument and the two flags as fixed
        // arguments. The JMX services depend on a static flag: when fetching JMX values is
        // disabled, the disabled implementation is used in clusters as well as standalone.
        container
            .addAdapter(new HazelcastInstanceProvider())
            .addComponent(CascadeDriverImpl.class)
            .addComponent(ControlClientClusteringStrategiesImpl.class)
            .addComponent(ClusterGlobalSessionLocksImpl.class)
            .addComponent(ClusterHandlerListener.class)
            .addComponent(ClusterHandlerRoutingRegistryImpl.class)
            .addComponent(ClusterIdMapConfigurator.class)
            .addComponent(ClusterIdBootstrap.class)
            .addComponent(ClusterInfoMXBeanImpl.class, ClusterInfoMXBeanImpl.class, ComponentParameter.DEFAULT,
                          new ConstantParameter(topicReplication), new ConstantParameter(sessionReplication))
            .addComponent(ClusterLicenceChecksImpl.class)
            .addComponent(ClusterLicensePoolServiceImpl.class)
            .addComponent(FetchJmxValuesService.ENABLED ? ClusterJmxServicesImpl.class : DisabledJmxServices.class)
            .addComponent(ClusterMQTTSessionTakeOver.class)
            .addComponent(ClusterMetricsServicesImpl.class)
            .addComponent(ClusteringMessagingServices.class)
            .addComponent(ClusterPeerConnectionManagerImpl.class)
            .addComponent(ClusterPeerSessionLifecycleFactoryImpl.class)
            .addComponent(ClusterPeerSessionManagerImpl.class)
            .addComponent(ClusterPrometheusMetricsServices.class)
            .addComponent(ClusterSessionToServerMappingImpl.class)
            .addComponent(CompactionFailureHandlerImpl.class)
            .addComponent(ConversationSetFactory.class)
            .addComponent(CredentialsMapConfigurator.class)
            .addComponent(DelegatingMigrationListener.class)
            .addComponent(DiffusionQuorumListener.class)
            .addComponent(DiffusionQuorumStartupCheck.class)
            .addComponent(DisconnectedServiceLocator.class)
            .addComponent(ForwardingCommandService.class)
            .addComponent(GlobalHandlerMapConfigurator.class)
            .addComponent(HazelcastClusterMember.class)
            .addComponent(HazelcastClusterPeerCredentialsManager.class)
            .addComponent(HazelcastClusterRouting.class)
            .addComponent(HzClusterService.class)
            .addComponent(MigrationListenerConfigurator.class)
            .addComponent(OutboundClusterPeerServerConfiguration.class)
            .addComponent(OutboundClusterPeerSessionFactoryImpl.class)
            .addComponent(OutboundReplicationStreamsImpl.class)
            .addComponent(OversizeForQuorumListener.class)
            .addComponent(Partition0ServiceRouterImpl.class)
            .addComponent(PartitionClaimerImpl.class)
            .addComponent(PartitionEventService.class)
            .addComponent(PartitionKeys.class)
            .addComponent(PartitionLogOperationsImpl.class)
            .addComponent(PartitionMigrationWatcher.class)
            .addComponent(PartitionOwnersImpl.class)
            .addComponent(PathHandlerMapConfigurator.class)
            .addComponent(QuorumConfigurator.class)
            .addComponent(RemoteEphemeralPortsImpl.class)
            .addComponent(RemoteServerClusteringImpl.class)
            .addComponent(RemoveSerialisedObjectService.class)
            .addComponent(ReplicationBranchMappingTableServicesImpl.class)
            .addComponent(ReplicationClientAuthenticatorFactory.class)
            .addComponent(ReplicationClientServicesImpl.class)
            .addComponent(ReplicationGatewayServicesImpl.class)
            .addComponent(ReplicationMissingTopicNotifierFactory.class)
            .addComponent(ReplicationRemoteServerPrimaryLinkManagerImpl.class)
            .addComponent(ReplicationRemoteServerServicesImpl.class)
            .addComponent(ReplicationSecurityServicesImpl.class)
            .addComponent(ReplicationSessionEventServicesImpl.class)
            .addComponent(ReplicationSessionMetricCollectorServicesImpl.class)
            .addComponent(ReplicationStreamBroadcasterImpl.class)
            .addComponent(ReplicationStreamRoutingImpl.class)
            .addComponent(ReplicationTopicMetricCollectorServicesImpl.class)
            .addComponent(ReplicationTopicViewServicesImpl.class)
            .addComponent(RoutingDispatcher.class)
            .addComponent(SendSerialisedObjectService.class)
            .addComponent(SerialisedObjectRestorerImpl.class)
            .addComponent(SerialiserConfigurator.class)
            .addComponent(SessionsToServerMapConfigurator.class)
            .addComponent(TopicPartitioningImpl.class)
            .addComponent(ReplicationMetricAlertServicesImpl.class);

        // These suppliers are lazy so that the pico container only constructs the
        // instance when it is first requested.

        final LazySupplier<PartitionClaimer> partitionClaimerSupplier =
            new LazySupplier<>(PartitionClaimer.class);
        // Each supplier interface is satisfied by a method reference to a lazy supplier. A
        // component can therefore depend on the supplier without its target being built when that
        // component is constructed. The first get() builds the target, and every later call
        // returns the cached instance.
        container.addComponent(
            PartitionClaimer.PartitionClaimerSupplier.class,
            (PartitionClaimer.PartitionClaimerSupplier) partitionClaimerSupplier::get
        );

        final LazySupplier<RoutingDispatcher> routingDispatcherSupplier =
            new LazySupplier<>(RoutingDispatcher.class);
        container.addComponent(
            DispatchToPartitionOwnerSupplier.class,
            (DispatchToPartitionOwnerSupplier) routingDispatcherSupplier::get
        );

        final LazySupplier<ClusterPeerConnectionManagerImpl> clusterPeerConnectionManagerSupplier =
            new LazySupplier<>(ClusterPeerConnectionManagerImpl.class);
        container.addComponent(
            ClusterPeerConnectionManagerSupplier.class,
            (ClusterPeerConnectionManagerSupplier) clusterPeerConnectionManagerSupplier::get
        );
    }

    /**
     * Session replication uses the enabled strategy and the sessions-map configurator. Otherwise
     * configureNoSessionReplication registers the disabled strategy.
     */
    private void configureSessionReplication() {
        container
            .addComponent(EnabledSessionReplicationStrategy.class)
            .addComponent(SessionsMapConfigurator.class);
    }

    private void configureTopicReplication() {
        // Registers the topic-replication implementations, including the topic-replication start
        // condition and the all-partitions readiness check, in place of the partition-0 versions
        // used when only basic clustering is configured.
        container.addComponent(ConnectorStartConditionsReplicationConfiguration.TOPIC_REPLICATTION)
            .addComponent(AllPartitionsReady.class)
            .addComponent(ClusterTopicRemovalChecksImpl.class)
            .addComponent(ClusterTopicSpecifications.class)
            .addComponent(ForwardedMQTTPublishService.class)
            .addComponent(ReplicationConditionalUpdater.class)
            .addComponent(ReplicationMQTTTopicUpdateRouterImpl.class)
            .addComponent(ReplicationTopicManagerImpl.class)
            .addComponent(ReplicationTopicRemovalManagerImpl.class)
            .addComponent(ReplicationTopicRemovalServices.class)
            .addComponent(TopicReplicationClusterPeerConnectionCommandServices.class)
            .addComponent(TopicReplicationClusterServiceRouter.class)
            .addComponent(TopicRecoveryLogger.class)
            .addComponent(PartitionLogMapConfigurator.class)
            .addComponent(TopicReplicationRecoverPartition.class)
            .addComponent(EnabledReplicationPaths.class);

        // The removal manager is given a checks object built here from the container's partition
        // owners, topic partitioning and peer connection manager, separate from the instance the
        // container registers. These lookups construct those components during configuration.
        final ClusterTopicRemovalChecksImpl removalChecks =
            new ClusterTopicRemovalChecksImpl(
                container.getComponent(PartitionOwners.class),
                container.getComponent(TopicPartitioning.class),
                container.getComponent(ClusterPeerConnectionManager.class));
        final ReplicationTopicRemovalManagerImpl removalManager =
            container.getComponent(ReplicationTopicRemovalManagerImpl.class);
        // The removal manager receives its checks and services by setter after construction, not
        // through its constructor.
        removalManager.setTopicRemovalChecks(removalChecks);

        final ReplicationTopicRemovalServices topicRemovalServices =
            container.getComponent(ReplicationTopicRemovalServices.class);
        removalManager.setTopicRemovalServices(topicRemovalServices);
        final RoutingDispatcher dispatcher = container.getComponent(RoutingDispatcher.class);
        // The same dispatcher is passed for both initialise parameters.
        topicRemovalServices.initialise(dispatcher, dispatcher);
    }

    private void configureNoReplication() {
        // Standalone implementations for every role that the clustered path fills with a
        // replication variant: client, gateway, security, messaging, metrics, session event, topic
        // view and remote server services, plus local session locks, local routing and no topic
        // partitioning. The JMX choice follows the same static flag as the clustered path.
        container.addComponent(ConnectorStartConditionsReplicationConfiguration.NO_REPLICATION)
            .addComponent(BranchMappingTableServicesImpl.class)
            .addComponent(ConnectionLicenseChecksImpl.class)
            .addComponent(ClientAuthenticatorFactoryImpl.class)
            .addComponent(ClientServicesImpl.class)
            .addComponent(DisabledClusterPeerSessionManager.class)
            .addComponent(GatewayServicesImpl.class)
            .addComponent(FetchJmxValuesService.ENABLED ? JmxServicesImpl.class : DisabledJmxServices.class)
            .addComponent(LocalMQTTSessionTakeOver.class)
            .addComponent(LocalServiceRouter.class)
            .addComponent(MessagingServicesImpl.class)
            .addComponent(MetricAlertServicesImpl.class)
            .addComponent(MetricsServicesImpl.class)
            .addComponent(MissingTopicNotifierFactoryImpl.class)
            .addComponent(NoTopicPartitioning.class)
            .addComponent(NullClientControlClusteringStrategies.class)
            .addComponent(NullClusterHandlerRoutingRegistry.class)
            .addComponent(FileRecoveryLogger.class)
            .addComponent(PrometheusMetricsServicesImpl.class)
            .addComponent(RemoteServerPrimaryLinkManagerImpl.class)
            .addComponent(RemoteServerServicesImpl.class)
            .addComponent(SecurityServicesImpl.class)
            .addComponent(SessionMetricCollectorMatcherImpl.class)
            .addComponent(SessionEventServicesImpl.class)
            .addComponent(StandaloneGlobalSessionLocks.class)
            .addComponent(TopicMetricCollectorMatcherImpl.class)
            .addComponent(TopicViewServicesImpl.class);

        // A standalone server also needs the disabled session strategy and the standalone topic
        // components, which the clustered path registers separately.
        configureNoSessionReplication();
        configureNoTopicReplication();
    }

    private void configureNoSessionReplication() {
        container.addComponent(DisabledSessionReplicationStrategy.class);
    }

    private void configureNoTopicReplication() {
        // Standalone topic manager, conditional updater, MQTT router, disabled replication paths
        // and removal components. They are used without replication and also in clusters that do
        // not replicate topics.
        container
            .addComponent(ConditionalUpdaterImpl.class)
            .addComponent(DisabledReplicationPaths.class)
            .addComponent(MQTTTopicUpdateRouterImpl.class)
            .addComponent(TopicManagerImpl.class)
            .addComponent(TopicRemovalManagerImpl.class)
            .addComponent(TopicRemovalServicesImpl.class);
        // Constructs the removal manager and the removal services now and links them by setter, so
        // the manager has its services before the container starts.
        container
            .getComponent(TopicRemovalManagerImpl.class)
            .setTopicRemovalServices(
                container.getComponent(TopicRemovalServicesImpl.class)
            );
    }

    /**
     * Only a usage-collector licence registers collector components; every other usage type gets
     * the null collector manager. The consumer class comes from a system property. Example: with
     * the collector consumer property set and the persists flag true, the named class is
     * registered as the consumer along with the consumer-plus-filesystem component. With no
     * property set, only the filesystem collector is added.
     */
    private void configureUsageCollector(LicenceQuery licence) {
        if (licence.getUsageType() == UsageType.USAGE_COLLECTOR) {
            // Parse out the configuration
            final UsageCollectorConfig usageCollectorConfig = new UsageCollectorConfig(licence.getUsageConfiguration());

            final String consumerClass = ConfigurationUtils.getSystemProperty(
                "diffusion.usage.collector.consumer"
            );

            if (consumerClass != null) {
                // Setting both the collector and the provider consumer properties is rejected with
                // an exception, which aborts configuration.
                if (ConfigurationUtils.getSystemProperty(
                    "diffusion.usage.provider.consumer"
                ) != null) {
                    LOG.debug("{} and {} are both set. Collector and Provider consumers cannot be used together.",
                        "diffusion.usage.collector.consumer",
                        "diffusion.usage.provider.consumer");
                    throw new IllegalStateException("Collector and Provider consumers cannot be used together");
                }

                // Loading or registering the named class can fail in many ways, so any Throwable
                // is caught. The failure is logged with the class name and the filesystem
                // collector is registered instead, so configuration continues.
                try {
                    final Class<?> consumer = Class.forName(consumerClass);
                    container.addComponent(UsageConsumer.class, consumer);

                    boolean consumerPersists = ConfigurationUtils.getBooleanSystemProperty(
                        "diffusion.usage.collector.consumer.persists"
                    );
                    // The persists flag chooses between a consumer that also writes to the
                    // filesystem and one that only hands usage to the consumer.
                    if (consumerPersists) {
                        container.addComponent(UsageCollectorConsumerAndFileSystem.class);
                    }
                    else {
                        container.addComponent(UsageCollectorConsumer.class);
                    }
                }
                catch (Throwable ex) {
                    LOG.error("USAGE_PROVIDER_CONSUMER_INSTANTIATE_ERROR",
                        consumerClass,
                        ex);

                    container.addComponent(UsageCollectorFileSystemImpl.class);
                }
            }
            else {
                container.addComponent(UsageCollectorFileSystemImpl.class);
            }


            // The adapter creates the manager, which is looked up at once so the starter can hold
            // it; the starter instance is then registered so the container lifecycle reaches it.
            container
                .addAdapter(new UsageCollectorManagerProviderAdapter(usageCollectorConfig))
                .addComponent(new UsageManagerStarter(container.getComponent(UsageCollectorManager.class)));
        }
        else {
            container.addComponent(NullUsageCollectorManagerImpl.class);
        }
    }

    private void configureUsageProvider(LicenceQuery licence) {
        // Only a usage-provider licence registers these; for any other usage type nothing is
        // added. The provider link and the provider manager are built from one parsed
        // configuration, and the manager is looked up at once to build its starter, as for the
        // collector.
        if (licence.getUsageType() == UsageType.USAGE_PROVIDER) {
            LOG.info("USAGE_PROVIDER_STARTUP");

            // Parse out the configuration
            final UsageProviderConfig usageProviderConfig = new UsageProviderConfig(licence.getUsageConfiguration());

            container
                .addAdapter(
                    new UsageProviderLinkProviderAdapter(usageProviderConfig))
                .addComponent(UsageProviderLinkStarter.class)
                .addAdapter(
                    new UsageProviderManagerProviderAdapter(usageProviderConfig))
                .addComponent(new UsageManagerStarter(container.getComponent(UsageProviderManager.class)));
        }
    }

    private void configureJournal(JournalConfig config) {
        // The status repository and the action registry are registered in both branches below;
        // only the journaler and the command service factory can be replaced.
        container
            .addAdapter(new ActionJournalingStatusRepositoryProvider(config, bootstrapConfig.getEtcDirectory().toString()))
            .addAdapter(new JournableActionRegistryProvider())
        ;
        // When the test-hook property is true, two classes named by further system properties
        // replace the journaler provider and the command service factory. loadClass aborts
        // configuration if either property is empty or names a class that cannot be found.
        if (ConfigurationUtils.getBooleanSystemProperty("diffusion.test.commandservice.hook.enabled")) {
            container
                .addComponent(loadClass("diffusion.test.commandservice.actionjournaler.hook.classname"))
                .addComponent(loadClass("diffusion.test.commandservice.actioncommandfactory.hook.classname"));
        }
        else {
            container
                .addAdapter(new ActionJournalerProvider(config))
                .addComponent(new ActionJournalerAwareCommandServiceFactoryImpl());
        }
    }

    /**
     * Reads a class name from the named system property and loads it with Class.forName. A null or
     * empty value and a missing class both become RuntimeExceptions that include the property
     * name, so the error points at the setting to correct.
     */
    private static Class<?> loadClass(String systemPropertyName) {
        final String className = ConfigurationUtils.getSystemProperty(systemPropertyName);
        if (StringUtils.isNullOrEmpty(className)) {
            throw new RuntimeException("System property: '" + systemPropertyName + "' has no value specified");
        }
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(
                "Could not load class: " + className + " specified by system property: '" + systemPropertyName + "'",
                e);
        }
    }

    /**
     * Logs the translated not-licensed message and throws a licence exception carrying the same
     * text. start() catches that type and refreshes its stack trace before rethrowing.
     */
    private static void checkIsLicensed(LicenceQuery licence, LicenceQuery.ProductFeature feature) {
        if (!licence.isLicensed(feature)) {
            final I18nLogger.Translation translation =
                I18nUtils.formatMessage("LICENCE_NOT_LICENSED_FOR_FEATURE", feature);
            LOG.error(translation);
            throw new DiffusionLicenceException(translation.getText());
        }
    }

    /**
     * Applies the same exception conversion as configureContainer to the start phase.
     */
    void startContainer() throws CheckedDiffusionException {
        try {
            startContainerInternal();
        }
        catch (PicoException e) {
            unwrapPicoException(e);
            throw e;
        }
    }

    private void startContainerInternal() throws CheckedDiffusionException {
        final ServerConfigImpl serverConfig = container.getComponent(ServerConfigImpl.class);

        // LogStatistics registers its MBeans through the management service before the container
        // starts.
        ManagementService management = container.getComponent(ManagementService.class);
        container.getComponent(LogStatistics.class).registerMBeans(management);

        // The static AccessControl receives the container's Authorisation before any component is
        // started.
        AccessControl.injectAuthorisation(container.getComponent(Authorisation.class));

        // The cast relies on TopicViewEvaluationImpl being the registered implementation of
        // TopicViewEvaluation. Its services are set by setter because their implementations depend
        // on the wiring; TopicViewServices, for example, is either the standalone or the
        // replication implementation.
        final TopicViewEvaluationImpl topicViewEvaluation = (TopicViewEvaluationImpl)container.getComponent(
            TopicViewEvaluation.class);
        topicViewEvaluation.setServices(
            container.getComponent(TopicServices.class),
            container.getComponent(TopicViewServices.class),
            container.getComponent(RemoteTopicViewManagement.class));

        // Gives the delayed-operations component its topic services by setter, again only after
        // every implementation has been chosen.
        final ApplyDelayedOperations delayedOperations = container.getComponent(ApplyDelayedOperations.class);
        delayedOperations.setDelayedTopicServices(container.getComponent(DelayedTopicServices.class));

        // Starting the container runs the start lifecycle of its registered components.
        try {
            container.start();
        }
        catch (IllegalStateException e) {
            // If the container fails this way while the server is still starting,
            // report it as an interrupted start up.
            if (stateIs(EmbeddedDiffusion.State.STARTING)) {
                // An IllegalStateException from the start while the state is still STARTING
                // becomes a fatal start exception. In any other state, such as STOPPING after a
                // concurrent shutdown, the original exception propagates.
                throw new FatalStartException("Start up interrupted");
            }
            throw e;
        }

        // Locked only after the container started; if start throws, the configuration stays
        // unlocked.
        serverConfig.setLocked(true);
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void shutdown(final String reason, final String adminName) {
        // Shutdown must not run on a FastThreadLocalThread. Such callers must use shutdownAsync,
        // which runs this method on a new ordinary thread.
        if (Thread.currentThread() instanceof FastThreadLocalThread) {
            throw new IllegalStateException("Use shutdownAsync()");
        }
        // Only the first caller gets past this check; once the state is STOPPING or STOPPED, later
        // calls return silently. Shutdown is also accepted from INITIAL and STARTING, so the
        // container can be disposed before or during start.
        if (!changeState(EmbeddedDiffusion.State.STOPPING)) {
            return;
        }
        if (LOG.isWarnEnabled()) {
            // A null reason is logged as unspecified and a null admin name as anonymous.
            LOG.warn("DIFFUSION_STOPPING", reason == null ? "unspecified" : reason,
                adminName == null ? "anonymous" : adminName);
        }

        // Disable security checks whilst we run the container dispose.
        try (
            CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withNoAuthenticatedPrincipal()) {
            // Disposal runs with no authenticated principal so permission checks do not block
            // component teardown. The previous authentication is restored when the try block
            // closes, even if dispose throws.
            container.dispose();
        }

        // Disable anything that tries to access session globals
        SessionGlobals.set(new DisableClientAPI());

        LOG.info("DIFFUSION_STOPPED");
        // Listeners are told STOPPED only after disposal and the globals switch; the exit manager
        // is called last.
        changeState(EmbeddedDiffusion.State.STOPPED);
        exitManager.exitIfStandalone(ExitStatus.CLEAN_SHUTDOWN);
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletableFuture<Void> shutdownAsync(final String reason, final String adminName) {
        // The caller's principal is captured here and re-established on the shutdown thread, so
        // the permission-checked shutdown runs as the original caller.
        final AuthenticatedPrincipal principal = CurrentPrincipal.currentPrincipal();

        final CompletableFuture<Void> result = new CompletableFuture<>();
        // The thread is an ordinary Thread created in the parent of the caller's thread group, so
        // the FastThreadLocalThread check in shutdown passes.
        final Thread shutdownThread =
            new Thread(
                Thread.currentThread().getThreadGroup().getParent(),
                () -> {
                    try (CurrentPrincipal.RestoreAuthentication ra =
                             CurrentPrincipal.withAuthenticatedPrincipal(principal)) {
                        shutdown(reason, adminName);
                    }
                    catch (Exception t) { //NOSONAR
                        // An exception from shutdown is logged and completes the future
                        // exceptionally. A normal return completes it with null, including an
                        // early return because shutdown was already under way.
                        LOG.error("DIFFUSION_SHUTDOWN_FAILED", t);
                        result.completeExceptionally(t);
                        return;
                    }
                    result.complete(null);
                },
                "Stop Diffusion"
            );
        // Anything not caught inside the task reaches the uncaught-exception logger.
        shutdownThread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        shutdownThread.start();
        return result;
    }

    /**
     * Management bean implementation.
     *
     */
    @ThreadSafe
    public static final class MBeanImpl implements DiffusionControllerMXBean {
        /**
         * All dependencies are supplied by the container; shutdown is the controller itself,
         * registered under the Shutdown type.
         */
        private final Stopwatch stopwatch;
        private final ServerTopicCount topicCount;
        private final LicenceQuery licence;
        private final Shutdown shutdown;
        private final ProductManifest productManifest;
        private final SessionLockQueries sessionLocks;

        /**
         * Constructor.
         *
         * @param topicCount      count of topics in server
         * @param licence         the Diffusion licence
         * @param shutdown        provides shutdown
         * @param productManifest products manifest
         * @param sessionLocks    session lock queries
         * @param stopwatch       service for keeping track of elapsed time
         */
        public MBeanImpl(
                ServerTopicCount topicCount,
                LicenceQuery licence,
                Shutdown shutdown,
                ProductManifest productManifest,
                SessionLockQueries sessionLocks,
                ServerStopwatch stopwatch) {
            this.topicCount = topicCount;
            this.licence = licence;
            this.shutdown = shutdown;
            this.productManifest = productManifest;
            this.sessionLocks = sessionLocks;
            this.stopwatch = stopwatch;
        }

        @Override
        public void stopController() {
            stopController(null, null);
        }

        @Override
        public void stopController(String reason, String adminName) {
            // Stopping from management uses the asynchronous path and ignores the returned future,
            // so the call returns while disposal continues on the shutdown thread.
            shutdown.shutdownAsync(reason, adminName);
        }

        @Override
        public String getUptime() {
            // Formats the same elapsed milliseconds that getUptimeMillis returns.
            return ServerStringUtils.formatDuration(getUptimeMillis());
        }

        @Override
        public long getUptimeMillis() {
            return stopwatch.elapsed();
        }

        @Override
        public Date getLicenseExpiryDate() {
            return Date.from(licence.getExpires());
        }

        @Override
        public long getLicenseDaysRemaining() {
            // Counts whole calendar days from today's local date to the date of expiry in the
            // system time zone, ignoring the time of day. Example: an expiry three days after
            // today gives 3, expiry today gives 0, and a licence that ran out two days ago gives
            // -2.
            return ChronoUnit.DAYS.between(
                LocalDate.now(),
                licence.getExpires()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate()
            );
        }

        @Override
        public Map<String, String> getLicenseProperties() {
            return licence.getProperties();
        }

        @Override
        public long getFreeMemory() {
            // Memory figures come straight from the JVM runtime in bytes: free and total describe
            // the current heap, and max is the most it may grow to.
            return Runtime.getRuntime().freeMemory();
        }

        @Override
        public long getMaxMemory() {
            return Runtime.getRuntime().maxMemory();
        }

        @Override
        public long getTotalMemory() {
            return Runtime.getRuntime().totalMemory();
        }

        @Override
        public String getBuildDate() {
            return productManifest.getBuildDate();
        }

        @Override
        public String getRelease() {
            return productManifest.getReleaseString();
        }

        @Override
        public String getUserDirectory() {
            // A missing system property is reported as an empty string rather than null.
            final String result = ConfigurationUtils.getSystemProperty("user.dir");
            return result == null ? "" : result;
        }

        @Override
        public String getUserName() {
            final String result = ConfigurationUtils.getSystemProperty("user.name");
            return result == null ? "" : result;
        }

        @Override
        public String getTimeZone() {
            // Uses the display name of the default time zone in the default locale.
            return Calendar.getInstance().getTimeZone().getDisplayName();
        }

        @Override
        public Date getStartDate() {
            return new Date(getStartDateMillis());
        }

        @Override
        public long getStartDateMillis() {
            // The stopwatch's start time in epoch milliseconds; getStartDate wraps the same value.
            return stopwatch.startTimeMillis();
        }

        @Override
        public long getUsedSwapSpaceSize() {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            try {
                final long totalSwap =
                    (Long)mbs.getAttribute(OS_MBEAN_NAME, "TotalSwapSpaceSize");
                final long freeSwapSpace =
                    (Long)mbs.getAttribute(OS_MBEAN_NAME, "FreeSwapSpaceSize");
                // Used swap is total minus free, both read as Long attributes from the
                // operating-system bean. Example: a total of 8,000,000,000 bytes with
                // 3,000,000,000 free gives 5,000,000,000.
                return totalSwap - freeSwapSpace;
            }
            catch (JMException ex) {
                LOG.error("DIFFUSION_CANNOT_GET_MBEAN_ATTRIBUTE", ex);
            }
            // Reached only after a JMException, for example when the platform bean lacks an
            // attribute; -1 marks the value as unavailable.
            return -1;
        }

        @Override
        public long getUsedPhysicalMemorySize() {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            try {
                final long totalPhysicalMemory =
                    (Long)mbs.getAttribute(OS_MBEAN_NAME, "TotalPhysicalMemorySize");
                final long freePhysicalMemory =
                    (Long)mbs.getAttribute(OS_MBEAN_NAME, "FreePhysicalMemorySize");
                // Same calculation for physical memory: total minus free, or -1 after logging when
                // an attribute cannot be read.
                return totalPhysicalMemory - freePhysicalMemory;
            }
            catch (JMException ex) {
                LOG.error("DIFFUSION_CANNOT_GET_MBEAN_ATTRIBUTE", ex);
            }
            return -1;
        }

        @Override
        public long getNumberOfTopics() {
            return topicCount.getTopicCount();
        }

        @Override
        public Map<String, SessionLockBean> getSessionLocks() {
            return sessionLocks.getAllLockAllocations();
        }

        @Override
        public SessionLockBean getSessionLock(final String lockName) {
            // Returns null when no lock of that name is allocated, so management clients get a
            // plain value rather than an Optional.
            return sessionLocks
                .getLockAllocation(lockName)
                .orElse(null);
        }
    }

    /**
     * A supplier that will construct its object only when a call to the supply method is made.
     *
     * @param <T> the object type
     */
    @ThreadSafe
    private final class LazySupplier<T> implements Supplier<T> {
        /**
         * Holds the current strategy: first a lambda that constructs the target, then one that
         * returns the cached instance. volatile makes the replacement visible to threads that call
         * get without taking the lock.
         */
        @GuardedBy("this")
        private volatile Supplier<T> delegate;

        LazySupplier(final Class<T> suppliedClass) {
            // Initially we delegate to a method that will construct and cache the
            // supplied object on first call.
            delegate = () -> {
                final T result;
                // Here this is the LazySupplier, so construction is serialised per supplier. Two
                // threads that both read the initial delegate can each enter this block in turn.
                // The second lookup goes to the container again, which is built with caching and
                // so returns the instance already constructed.
                synchronized (this) {
                    result = container.getComponent(suppliedClass);
                    // upon return we will now return the cached object for each subsequent call
                    delegate = () -> result;
                }
                return result;
            };
        }

        @Override
        public T get() {
            // After the first call this is one volatile read followed by a call that returns the
            // cached instance.
            return delegate.get();
        }
    }

}
