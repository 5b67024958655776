/*
 * Builds, once in the constructor, the server's fixed table of command services, then answers
 * lookups by numeric service id or by REST name. Collaborators go into a caching,
 * constructor-injecting container, and each service class is registered under its
 * ServiceDefinition key. The container then creates the instances, resolving their constructor
 * arguments by type. Each instance is wrapped by createService and stored in an array at the index
 * of its definition's ID. For the REST names, a static table maps each name to a definition, and
 * reflection reads the generic type arguments of the service class registered under that
 * definition into restParameters.
 */
package com.dortaria.diffusion.command.server.v4;

import static com.dortaria.repackaged.picocontainer.parameters.ComponentParameter.DEFAULT;

import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotificationPropagationService;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventSenderFactories;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServices;
import com.dortaria.diffusion.clients.properties.listeners.SessionPropertiesListenerRegistry;
import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesFilterService;
import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesService;
import com.dortaria.diffusion.clients.services.ChangePrincipalService;
import com.dortaria.diffusion.clients.services.CloseClientFilterService;
import com.dortaria.diffusion.clients.services.CloseClientService;
import com.dortaria.diffusion.clients.services.GetOwnSessionPropertiesService;
import com.dortaria.diffusion.clients.services.GetSelectorsService;
import com.dortaria.diffusion.clients.services.GetSessionPropertiesService;
import com.dortaria.diffusion.clients.services.ListGlobalPermissionsService;
import com.dortaria.diffusion.clients.services.ListPathPermissionsService;
import com.dortaria.diffusion.clients.services.ReauthenticateService;
import com.dortaria.diffusion.clients.services.RevokeAuthenticationService;
import com.dortaria.diffusion.clients.services.SessionEventListenerDeregistrationService;
import com.dortaria.diffusion.clients.services.SessionEventListenerRegistrationService;
import com.dortaria.diffusion.clients.services.SessionFetchService;
import com.dortaria.diffusion.clients.services.SessionPropertiesListenerRegistrationService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationFilterService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationService;
import com.dortaria.diffusion.clients.services.SetSessionPropertiesFilterService;
import com.dortaria.diffusion.clients.services.SetSessionPropertiesService;
import com.dortaria.diffusion.clients.services.SetTopicDetailsLevelService;
import com.dortaria.diffusion.clients.services.SubscriptionControlFilterService;
import com.dortaria.diffusion.clients.services.SubscriptionControlService;
import com.dortaria.diffusion.clients.services.SubscriptionService;
import com.dortaria.diffusion.clients.services.TopicNotificationDeregistrationService;
import com.dortaria.diffusion.clients.services.TopicNotificationDeselectionService;
import com.dortaria.diffusion.clients.services.TopicNotificationSelectionService;
import com.dortaria.diffusion.clients.services.UnsubscribeAllByFilterService;
import com.dortaria.diffusion.clients.services.UnsubscribeAllControlService;
import com.dortaria.diffusion.clients.services.UnsubscribeAllService;
import com.dortaria.diffusion.clients.services.UnsubscriptionControlFilterService;
import com.dortaria.diffusion.clients.services.UnsubscriptionControlService;
import com.dortaria.diffusion.clients.services.UnsubscriptionService;
import com.dortaria.diffusion.clients.services.clustering.ControlClientClusteringStrategies;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.receiver.LoggingService;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.gateway.GatewayClientRequestService;
import com.dortaria.diffusion.gateway.GatewayRegistrationService;
import com.dortaria.diffusion.gateway.GatewaySaveConfigurationService;
import com.dortaria.diffusion.gateway.GatewayServices;
import com.dortaria.diffusion.gateway.GatewayValidationService;
import com.dortaria.diffusion.gateway.GetGatewayClientDetailListService;
import com.dortaria.diffusion.gateway.GetGatewayClientsService;
import com.dortaria.diffusion.gateway.RegisterGatewayClientService;
import com.dortaria.diffusion.gateway.RemoveGatewayClientService;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.journal.command.CommandContextExtractor;
import com.dortaria.diffusion.journal.command.impl.JournableCommandContextExtractorWithFallbackImpl;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.receiver.ActionJournalerAwareServiceFactory;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.journal.session.SessionContextExtractor;
import com.dortaria.diffusion.journal.session.impl.JournableSessionContextExtractorWithFallbackImpl;
import com.dortaria.diffusion.licence.agent.LicenceLoader;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.LogRetrievalService;
import com.dortaria.diffusion.management.jmx.FetchJmxValuesService;
import com.dortaria.diffusion.management.jmx.JmxServices;
import com.dortaria.diffusion.messaging.MessagingSendService;
import com.dortaria.diffusion.messaging.MessagingSendToClientFilterService;
import com.dortaria.diffusion.messaging.MessagingSendToClientService;
import com.dortaria.diffusion.messaging.MessagingServices;
import com.dortaria.diffusion.replication.topic.services.QueryClusterTopicRemovalStateService;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.security.services.SecurityConfigurationService;
import com.dortaria.diffusion.security.services.SystemAuthenticationConfigurationService;
import com.dortaria.diffusion.security.services.UpdateSecurityService;
import com.dortaria.diffusion.security.services.UpdateSystemAuthenticationService;
import com.dortaria.diffusion.server.control.services.AuthenticatorParametersToControlPoint;
import com.dortaria.diffusion.server.control.services.ControlDeregistrationService;
import com.dortaria.diffusion.server.control.services.ControlRegistrationService;
import com.dortaria.diffusion.server.control.services.MessageReceiverParametersToControlPoint;
import com.dortaria.diffusion.server.control.services.ReplaceLicenceService;
import com.dortaria.diffusion.server.control.services.ServerParametersToControlPoint;
import com.dortaria.diffusion.server.control.services.SessionsToControlPoints;
import com.dortaria.diffusion.server.control.services.TopicParametersToControlPoint;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authentication.PeerAuthenticatorService;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.security.persistence.store.security.UpdatableSecurityStore;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.UpdatableSystemAuthenticationStore;
import com.dortaria.diffusion.server.timeseries.query.RangeQueryService;
import com.dortaria.diffusion.server.topic.services.FetchTopicsService;
import com.dortaria.diffusion.server.topic.services.TopicAddService;
import com.dortaria.diffusion.server.topic.services.TopicRemovalService;
import com.dortaria.diffusion.servers.CheckRemoteServerService;
import com.dortaria.diffusion.servers.CreateRemoteServerService;
import com.dortaria.diffusion.servers.ListRemoteServersService;
import com.dortaria.diffusion.servers.RemoteServerServices;
import com.dortaria.diffusion.servers.RemoveRemoteServerService;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistrationService;
import com.dortaria.diffusion.service.GetMetricsService;
import com.dortaria.diffusion.service.ListMetricAlertsService;
import com.dortaria.diffusion.service.MetricAlertServices;
import com.dortaria.diffusion.service.PrometheusMetricsServices;
import com.dortaria.diffusion.service.RemoveMetricAlertService;
import com.dortaria.diffusion.service.SetMetricAlertService;
import com.dortaria.diffusion.sessionlocks.AcquireSessionLockService;
import com.dortaria.diffusion.sessionlocks.CancelAcquireSessionLockService;
import com.dortaria.diffusion.sessionlocks.GetSessionLockService;
import com.dortaria.diffusion.sessionlocks.GetSessionLocksService;
import com.dortaria.diffusion.sessionlocks.ReleaseSessionLockService;
import com.dortaria.diffusion.sessionlocks.ServerSessionLocks;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableServices;
import com.dortaria.diffusion.sessiontrees.BranchMappingTree;
import com.dortaria.diffusion.sessiontrees.GetBranchMappingTableService;
import com.dortaria.diffusion.sessiontrees.GetSessionTreeBranchesService;
import com.dortaria.diffusion.sessiontrees.PutBranchMappingTableService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.MetricRegistryListenerService;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorServices;
import com.dortaria.diffusion.statistics.metriccollectors.service.ListSessionMetricCollectorsService;
import com.dortaria.diffusion.statistics.metriccollectors.service.ListTopicMetricCollectorsService;
import com.dortaria.diffusion.statistics.metriccollectors.service.PutSessionMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.PutTopicMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.RemoveSessionMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.RemoveTopicMetricCollectorService;
import com.dortaria.diffusion.statistics.metrics.MetricsServices;
import com.dortaria.diffusion.statistics.metrics.service.GetMeasuredEntityClassMetricsService;
import com.dortaria.diffusion.statistics.metrics.service.GetServerMetricsService;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.NotifyTopicRemovalStateChangeService;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalServices;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicService;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchService;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;
import com.dortaria.diffusion.topics.update.conditional.SetTopicService;
import com.dortaria.diffusion.topics.update.services.TimeSeriesAppendService;
import com.dortaria.diffusion.topics.update.services.TimeSeriesEditService;
import com.dortaria.diffusion.topics.update.services.TimeSeriesTimestampAppendService;
import com.dortaria.diffusion.topics.update.update.stream.CheckUpdateStreamService;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetService;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamService;
import com.dortaria.diffusion.topics.update.update.stream.StreamAddAndSetTopicService;
import com.dortaria.diffusion.topics.update.update.stream.StreamAddTopicService;
import com.dortaria.diffusion.topics.update.update.stream.StreamApplyDeltaService;
import com.dortaria.diffusion.topics.update.update.stream.StreamSetTopicService;
import com.dortaria.diffusion.topics.views.TopicViewParser;
import com.dortaria.diffusion.topics.views.management.CreateTopicViewService;
import com.dortaria.diffusion.topics.views.management.GetTopicViewService;
import com.dortaria.diffusion.topics.views.management.ListTopicViewsService;
import com.dortaria.diffusion.topics.views.management.RemoveTopicViewService;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;
import com.dortaria.diffusion.usage.command.UsageSnapshotCommandService;
import com.dortaria.diffusion.usage.manager.UsageCollectorManager;
import com.dortaria.repackaged.picocontainer.ComponentAdapter;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.PicoBuilder;
import com.dortaria.repackaged.picocontainer.parameters.ConstantParameter;

import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * The command services for this server.
 */
public final class ServiceImplementations
        implements
        ServiceRegistry<ClientSession>,
        RESTRegistry {

    /**
     * Shared by every instance and filled only by the static block below. It maps each REST name
     * to the definition whose service answers it, so both get(RESTName) and the constructor's REST
     * loop go through it. It is sized to the number of RESTName values, though only the entries
     * put below are present.
     */
    private static final Map<RESTName, ServiceDefinition> REST_IMPLEMENTATIONS =
            new HashMap<>(RESTName.values().length);

    /**
     * Filled once per instance by the constructor. For each RESTName it holds the classes taken
     * from the type arguments of that name's service interface. getRESTParameters only reads it.
     */
    private final Map<RESTName, Class<?>[]> restParameters =
            new HashMap<>(RESTName.values().length);

    /**
     * Indexed directly by service ID, with length one more than the largest registered ID; slots
     * for IDs with no registered service hold null. The field is assigned only after every service
     * has been created, so a component must not call get while the constructor is still building
     * the table.
     */
    private final Service[] services;

    static {
        // Every RESTName value needs an entry here, because the constructor looks up each one and
        // calls getClass on the component registered under the resulting definition. Both
        // definitions mapped here are also registered as components in the constructor.
        REST_IMPLEMENTATIONS.put(RESTName.GATEWAY_CLIENT_REQUEST, CommonServices.GATEWAY_CLIENT_REQUEST);
        REST_IMPLEMENTATIONS.put(RESTName.GATEWAY_CLIENT_DETAILS, CommonServices.GET_GATEWAY_CLIENT_DETAIL_LIST);
    }

    /**
     * All building happens here, and no shown method changes the services array or restParameters
     * afterwards, so lookups only read. Most arguments go into the container for injection.
     * sessionPropertiesListenerRegistry, journableActionRegistry, actionJournaler and
     * journalerAwareCommandServiceFactory are used directly and never offered to the container, so
     * a service cannot receive them by injection.
     */
    public ServiceImplementations(
        ClientSessions clientSessions,
        ControlRegistry registry,
        ServerThreadPools serverThreadPools,
        ServiceDefinitionRegistry definitions,
        ServerTopicSelectorParser topicSelectorParser,
        SessionEventServices sessionEventServices,
        SessionPropertiesListenerRegistry sessionPropertiesListenerRegistry,
        TopicTree topics,
        TopicServices topicServices,
        TopicRemovalServices topicRemovalServices,
        TopicRemovalPolicyServices topicRemovalPolicyServices,
        SecurityServices securityServices,
        UpdatableSystemAuthenticationStore systemAuthenticationStore,
        UpdatableSecurityStore securityStore,
        SessionIndex sessionIndex,
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        SessionsToControlPoints sessionsToControlPoints,
        SerialisationContext serialisationContext,
        OneWayServiceLocator oneWayServiceLocator,
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> loadBalancerPool,
        Authorisation authorisation,
        TopicRemovalContext topicRemovalContext,
        ServerSessionLocks serverSessionLocks,
        TopicTypeToDataType typeToDataType,
        BootstrapConfig bootstrapConfig,
        LoggingConfig loggingConfig,
        ConditionalUpdater conditionalUpdater,
        SessionMetricCollectorServices sessionMetricCollectorServices,
        TopicMetricCollectorServices topicMetricCollectorServices,
        TopicViewServices topicViewServices,
        TopicViewParser topicViewParser,
        DiffusionMetricRegistry diffusionMetricRegistry,
        TimeoutSupervisor timeoutSupervisor,
        ServerConfig serverConfig,
        AuthenticationManager authenticationManager,
        MessagingServices messagingService,
        RemoteServerServices remoteServerServices,
        LicenceLoader licenceLoader,
        ControlClientClusteringStrategies clientControlClusteringStrategies,
        JmxServices jmxServices,
        GatewayServices gatewayServices,
        BranchMappingTree branchMappingTree,
        MetricsServices metricsServices,
        MeasuredEntityClassMetricsCollator metricsCollator,
        BranchMappingTableServices branchMappingTableServices,
        SessionIdGenerator sessiondGenerator,
        final JournableActionRegistry journableActionRegistry,
        final ActionJournaler actionJournaler,
        final ActionJournalerAwareServiceFactory journalerAwareCommandServiceFactory,
        final PrometheusMetricsServices prometheusMetricsServices,
        final MetricAlertServices metricAlertServices,
        final UsageCollectorManager usageCollectorManager,
        final ClientServices clientServices) {
        // Caching makes each registered key yield a single instance, created the first time it is
        // requested. Later lookups, such as the getComponent call in the REST loop, therefore
        // return the same object that was wrapped into the services table. Constructor injection
        // fills each service's constructor from components of matching type, and synchronizing
        // guards concurrent access to the container.
        final MutablePicoContainer container =
                new PicoBuilder()
                        .withCaching()
                        .withConstructorInjection()
                        .withSynchronizing()
                        .build();
        // Ready-made collaborators are registered by instance, so services that depend on their
        // types receive these exact objects. Adding this lets services that take a ServiceRegistry
        // or RESTRegistry receive the registry under construction. MetricRegistryListenerService
        // and ServerMetricsSupplier are registered as classes, so the container builds each of
        // them once from the other components. PrometheusRegistry.defaultRegistry is the
        // Prometheus client library's process-wide default registry.
        container
                .addComponent(clientControlClusteringStrategies)
                .addComponent(clientSessions)
                .addComponent(definitions)
                .addComponent(registry)
                .addComponent(serverThreadPools)
                .addComponent(topicSelectorParser)
                .addComponent(sessionEventServices)
                .addComponent(this)
                .addComponent(topics)
                .addComponent(topicRemovalPolicyServices)
                .addComponent(topicServices)
                .addComponent(topicRemovalServices)
                .addComponent(securityServices)
                .addComponent(typeToDataType)
                .addComponent(systemAuthenticationStore)
                .addComponent(securityStore)
                .addComponent(sessionIndex)
                .addComponent(missingTopicNotifierFactory)
                .addComponent(serialisationContext)
                .addComponent(sessionsToControlPoints)
                .addComponent(oneWayServiceLocator)
                .addComponent(loadBalancerPool)
                .addComponent(authorisation)
                .addComponent(topicRemovalContext)
                .addComponent(serverSessionLocks)
                .addComponent(bootstrapConfig)
                .addComponent(loggingConfig)
                .addComponent(conditionalUpdater)
                .addComponent(sessionMetricCollectorServices)
                .addComponent(topicMetricCollectorServices)
                .addComponent(topicViewServices)
                .addComponent(topicViewParser)
                .addComponent(diffusionMetricRegistry)
                .addComponent(timeoutSupervisor)
                .addComponent(serverConfig)
                .addComponent(authenticationManager)
                .addComponent(messagingService)
                .addComponent(remoteServerServices)
                .addComponent(jmxServices)
                .addComponent(licenceLoader)
                .addComponent(gatewayServices)
                .addComponent(branchMappingTree)
                .addComponent(metricsServices)
                .addComponent(metricsCollator)
                .addComponent(branchMappingTableServices)
                .addComponent(sessiondGenerator)
                .addComponent(PrometheusRegistry.defaultRegistry)
                .addComponent(prometheusMetricsServices)
                .addComponent(MetricRegistryListenerService.class)
                .addComponent(GetServerMetricsService.ServerMetricsSupplier.class)
                .addComponent(metricAlertServices)
                .addComponent(usageCollectorManager)
                .addComponent(clientServices);
        // Each control-point adapter is wrapped in a ConstantParameter so it is passed as given
        // rather than resolved by type. In the entries below, DEFAULT fills every other argument
        // by type and the adapter comes last, so registration entries list five parameters and
        // deregistration entries four. ControlRegistrationService and ControlDeregistrationService
        // are each registered under several keys, and caching is per key, so each key gets its own
        // instance. One adapter instance is shared by the registration and deregistration of a
        // kind. The message receiver adapter serves both the MESSAGE_RECEIVER and
        // MESSAGING_RECEIVER definitions.
        final ConstantParameter serverRegistrationAdapter = new ConstantParameter(new ServerParametersToControlPoint());
        final ConstantParameter topicRegistrationAdapter = new ConstantParameter(new TopicParametersToControlPoint());
        final ConstantParameter messageReceiverRegistrationAdapter = new ConstantParameter(
                new MessageReceiverParametersToControlPoint());
        final ConstantParameter authenticatorRegistrationAdapter = new ConstantParameter(
                new AuthenticatorParametersToControlPoint());
        // Every entry is keyed by a ServiceDefinition, which the loop below relies on when it
        // casts each Service adapter's key. Entries given as classes are built by the container;
        // the four given as instances are used as constructed here. The two session properties
        // registration services share one listener registry and one locator and differ only in
        // their sender factories. The first passes a function that ignores its argument and always
        // yields the protocol 7 sender factory, while the second takes the factories from
        // sessionEventServices.
        container
                .addComponent(CommonServices.CLOSE_CLIENT, CloseClientService.class)
                .addComponent(CommonServices.REVOKE_AUTHENTICATION, RevokeAuthenticationService.class)
                .addComponent(CommonServices.FETCH_QUERY, FetchTopicsService.class)
                .addComponent(CommonServices.FILTER_SUBSCRIBE, SubscriptionControlFilterService.class)
                .addComponent(CommonServices.FILTER_UNSUBSCRIBE, UnsubscriptionControlFilterService.class)
                .addComponent(CommonServices.GET_SESSION_PROPERTIES, GetSessionPropertiesService.class)
                .addComponent(CommonServices.GET_OWN_SESSION_PROPERTIES, GetOwnSessionPropertiesService.class)
                .addComponent(CommonServices.SET_CLIENT_CONFLATION, SetClientQueueConflationService.class)
                .addComponent(CommonServices.SUBSCRIBE, SubscriptionService.class)
                .addComponent(CommonServices.SUBSCRIBE_CONTROL, SubscriptionControlService.class)
                .addComponent(CommonServices.UNSUBSCRIBE, UnsubscriptionService.class)
                .addComponent(CommonServices.UNSUBSCRIBE_CONTROL, UnsubscriptionControlService.class)
                .addComponent(CommonServices.USER_PING, PingService.class)
                .addComponent(CommonServices.SET_TOPIC_DETAILS_LEVEL, SetTopicDetailsLevelService.class)
                .addComponent(CommonServices.SERVER_CONTROL_REGISTRATION,
                              ControlRegistrationService.class,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              serverRegistrationAdapter)
                .addComponent(CommonServices.SERVER_CONTROL_DEREGISTRATION,
                              ControlDeregistrationService.class,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              serverRegistrationAdapter)
                .addComponent(CommonServices.TOPIC_CONTROL_REGISTRATION,
                              ControlRegistrationService.class,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              topicRegistrationAdapter)
                .addComponent(CommonServices.TOPIC_CONTROL_DEREGISTRATION,
                              ControlDeregistrationService.class,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              topicRegistrationAdapter)
                .addComponent(CommonServices.MESSAGE_RECEIVER_CONTROL_REGISTRATION,
                              ControlRegistrationService.class,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              messageReceiverRegistrationAdapter)
                .addComponent(CommonServices.MESSAGE_RECEIVER_CONTROL_DEREGISTRATION,
                              ControlDeregistrationService.class,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              messageReceiverRegistrationAdapter)
                .addComponent(CommonServices.MESSAGING_RECEIVER_CONTROL_REGISTRATION,
                              ControlRegistrationService.class,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              messageReceiverRegistrationAdapter)
                .addComponent(CommonServices.MESSAGING_RECEIVER_CONTROL_DEREGISTRATION,
                              ControlDeregistrationService.class,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              messageReceiverRegistrationAdapter)
                .addComponent(CommonServices.AUTHENTICATOR_REGISTRATION,
                              ControlRegistrationService.class,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              authenticatorRegistrationAdapter)
                .addComponent(CommonServices.AUTHENTICATOR_DEREGISTRATION,
                              ControlDeregistrationService.class,
                              DEFAULT,
                              DEFAULT,
                              DEFAULT,
                              authenticatorRegistrationAdapter)
                .addComponent(CommonServices.CHANGE_PRINCIPAL, ChangePrincipalService.class)
                .addComponent(CommonServices.RE_AUTHENTICATE, ReauthenticateService.class)
                .addComponent(CommonServices.SESSION_PROPERTIES_REGISTRATION,
                              new SessionPropertiesListenerRegistrationService(
                                      sessionPropertiesListenerRegistry,
                                      pv -> SessionEventSenderFactories.PROTOCOL_7_SENDER_FACTORY,
                                      oneWayServiceLocator))
                .addComponent(CommonServices.GET_SYSTEM_AUTHENTICATION, SystemAuthenticationConfigurationService.class)
                .addComponent(CommonServices.UPDATE_SYSTEM_AUTHENTICATION,
                              UpdateSystemAuthenticationService.class)
                .addComponent(CommonServices.GET_SECURITY, SecurityConfigurationService.class)
                .addComponent(CommonServices.UPDATE_SECURITY, UpdateSecurityService.class)
                .addComponent(CommonServices.SESSION_PROPERTIES_REGISTRATION_2,
                              new SessionPropertiesListenerRegistrationService(
                                      sessionPropertiesListenerRegistry,
                                      sessionEventServices.getSenderFactories(),
                                      oneWayServiceLocator))
                .addComponent(CommonServices.TOPIC_REMOVAL, TopicRemovalService.class)
                .addComponent(CommonServices.MISSING_TOPIC_PROPAGATOR,
                        MissingTopicNotificationPropagationService.class)
                .addComponent(CommonServices.MESSAGING_RECEIVER_SERVER, MessagingSendToClientService.class)
                .addComponent(CommonServices.TOPIC_NOTIFICATION_DEREGISTRATION,
                        TopicNotificationDeregistrationService.class)
                .addComponent(CommonServices.TOPIC_NOTIFICATION_SELECTION, TopicNotificationSelectionService.class)
                .addComponent(CommonServices.TOPIC_NOTIFICATION_DESELECTION, TopicNotificationDeselectionService.class)
                .addComponent(CommonServices.RANGE_QUERY, RangeQueryService.class)
                .addComponent(CommonServices.MESSAGING_SEND, MessagingSendService.class)
                .addComponent(CommonServices.TIME_SERIES_APPEND, TimeSeriesAppendService.class)
                .addComponent(CommonServices.TIME_SERIES_EDIT, TimeSeriesEditService.class)
                .addComponent(CommonServices.MESSAGING_FILTER_SENDER, MessagingSendToClientFilterService.class)
                .addComponent(CommonServices.SET_SESSION_PROPERTIES, SetSessionPropertiesService.class)
                .addComponent(CommonServices.SET_SESSION_PROPERTIES_FILTER, SetSessionPropertiesFilterService.class)
                .addComponent(CommonServices.TOPIC_ADD, TopicAddService.class)
                .addComponent(ServerServices.QUERY_CLUSTER_TOPIC_REMOVAL_STATE,
                        QueryClusterTopicRemovalStateService.class)
                .addComponent(CommonServices.ACQUIRE_SESSION_LOCK, AcquireSessionLockService.class)
                .addComponent(CommonServices.CANCEL_ACQUIRE_SESSION_LOCK,
                        CancelAcquireSessionLockService.class)
                .addComponent(CommonServices.RELEASE_SESSION_LOCK, ReleaseSessionLockService.class)
                .addComponent(CommonServices.SET_TOPIC, SetTopicService.class)
                .addComponent(CommonServices.ADD_AND_SET_TOPIC, AddAndSetTopicService.class)
                .addComponent(CommonServices.CREATE_UPDATE_STREAM, CreateUpdateStreamService.class)
                .addComponent(CommonServices.CREATE_UPDATE_STREAM_AND_SET,
                        CreateUpdateStreamAndSetService.class)
                .addComponent(CommonServices.CHECK_UPDATE_STREAM, CheckUpdateStreamService.class)
                .addComponent(CommonServices.STREAM_SET_TOPIC, StreamSetTopicService.class)
                .addComponent(CommonServices.STREAM_APPLY_DELTA, StreamApplyDeltaService.class)
                .addComponent(CommonServices.STREAM_ADD_TOPIC, StreamAddTopicService.class)
                .addComponent(CommonServices.STREAM_ADD_AND_SET_TOPIC, StreamAddAndSetTopicService.class)
                .addComponent(CommonServices.CHANGE_AUTHORISATION_ROLES, ChangeAuthorisationRolesService.class)
                .addComponent(CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER,
                        ChangeAuthorisationRolesFilterService.class)
                .addComponent(CommonServices.FETCH_LOG_ENTRIES, LogRetrievalService.class)
                .addComponent(CommonServices.PUT_SESSION_METRIC_COLLECTOR,
                        PutSessionMetricCollectorService.class)
                .addComponent(CommonServices.REMOVE_SESSION_METRIC_COLLECTOR,
                        RemoveSessionMetricCollectorService.class)
                .addComponent(CommonServices.LIST_SESSION_METRIC_COLLECTORS,
                        ListSessionMetricCollectorsService.class)
                .addComponent(CommonServices.PUT_TOPIC_METRIC_COLLECTOR,
                        PutTopicMetricCollectorService.class)
                .addComponent(CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR,
                        RemoveTopicMetricCollectorService.class)
                .addComponent(CommonServices.LIST_TOPIC_METRIC_COLLECTORS,
                        ListTopicMetricCollectorsService.class)
                .addComponent(CommonServices.CREATE_TOPIC_VIEW, CreateTopicViewService.class)
                .addComponent(CommonServices.REMOVE_TOPIC_VIEW, RemoveTopicViewService.class)
                .addComponent(CommonServices.LIST_TOPIC_VIEWS, ListTopicViewsService.class)
                .addComponent(CommonServices.GET_TOPIC_VIEW, GetTopicViewService.class)
                .addComponent(CommonServices.GET_SERVER_METRICS, GetServerMetricsService.class)
                .addComponent(CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS,
                        GetMeasuredEntityClassMetricsService.class)
                .addComponent(CommonServices.LIST_GLOBAL_PERMISSIONS, ListGlobalPermissionsService.class)
                .addComponent(CommonServices.LIST_PATH_PERMISSIONS, ListPathPermissionsService.class)
                .addComponent(ServerServices.PEER_AUTHENTICATOR, PeerAuthenticatorService.class)
                .addComponent(CommonServices.APPLY_JSON_PATCH, ApplyJSONPatchService.class)
                .addComponent(ServerServices.NOTIFY_TOPIC_REMOVAL_STATE_CHANGE,
                        NotifyTopicRemovalStateChangeService.class)
                .addComponent(CommonServices.CREATE_REMOTE_SERVER, CreateRemoteServerService.class)
                .addComponent(CommonServices.REMOVE_REMOTE_SERVER, RemoveRemoteServerService.class)
                .addComponent(CommonServices.LIST_REMOTE_SERVERS, ListRemoteServersService.class)
                .addComponent(CommonServices.SECONDARY_ACCEPTOR_REGISTRATION,
                        SecondaryAcceptorRegistrationService.class)
                .addComponent(CommonServices.REPLACE_LICENCE, ReplaceLicenceService.class)
                .addComponent(CommonServices.CLOSE_CLIENT_FILTER, CloseClientFilterService.class)
                .addComponent(CommonServices.SET_CLIENT_CONFLATION_FILTER,
                        SetClientQueueConflationFilterService.class)
                .addComponent(CommonServices.CHECK_REMOTE_SERVER, CheckRemoteServerService.class)
                .addComponent(CommonServices.TIME_SERIES_TIMESTAMP_APPEND,
                        TimeSeriesTimestampAppendService.class)
                .addComponent(CommonServices.SESSION_FETCH, SessionFetchService.class)
                .addComponent(CommonServices.GATEWAY_CLIENT_REQUEST, GatewayClientRequestService.class)
                .addComponent(CommonServices.GATEWAY_REGISTRATION, GatewayRegistrationService.class)
                .addComponent(CommonServices.GATEWAY_VALIDATION, GatewayValidationService.class)
                .addComponent(CommonServices.GATEWAY_SAVE_CONFIGURATION, GatewaySaveConfigurationService.class)
                .addComponent(CommonServices.REGISTER_GATEWAY_CLIENT, RegisterGatewayClientService.class)
                .addComponent(CommonServices.REMOVE_GATEWAY_CLIENT, RemoveGatewayClientService.class)
                .addComponent(CommonServices.GET_GATEWAY_CLIENTS, GetGatewayClientsService.class)
                .addComponent(CommonServices.GET_GATEWAY_CLIENT_DETAIL_LIST,
                        GetGatewayClientDetailListService.class)
                .addComponent(CommonServices.PUT_BRANCH_MAPPING_TABLE, PutBranchMappingTableService.class)
                .addComponent(CommonServices.GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS,
                        GetSessionTreeBranchesService.class)
                .addComponent(CommonServices.GET_BRANCH_MAPPING_TABLE, GetBranchMappingTableService.class)
                .addComponent(CommonServices.GET_METRICS, GetMetricsService.class)
                .addComponent(CommonServices.SET_METRIC_ALERT, SetMetricAlertService.class)
                .addComponent(CommonServices.LIST_METRIC_ALERTS, ListMetricAlertsService.class)
                .addComponent(
                        CommonServices.SESSION_EVENT_REGISTRATION,
                        new SessionEventListenerRegistrationService(sessionEventServices))
                .addComponent(
                        CommonServices.SESSION_EVENT_DEREGISTRATION,
                        new SessionEventListenerDeregistrationService(sessionEventServices))
                .addComponent(CommonServices.REMOVE_METRIC_ALERT, RemoveMetricAlertService.class)
                .addComponent(CommonServices.USAGE_SNAPSHOT, UsageSnapshotCommandService.class)
                .addComponent(CommonServices.GET_SESSION_LOCK, GetSessionLockService.class)
                .addComponent(CommonServices.GET_SESSION_LOCKS, GetSessionLocksService.class)
                .addComponent(CommonServices.GET_SELECTORS, GetSelectorsService.class)
                .addComponent(CommonServices.UNSUBSCRIBE_ALL, UnsubscribeAllService.class)
                .addComponent(CommonServices.UNSUBSCRIBE_ALL_BY_FILTER, UnsubscribeAllByFilterService.class)
                .addComponent(CommonServices.UNSUBSCRIBE_ALL_CONTROL, UnsubscribeAllControlService.class);
        // The static ENABLED flag is read once, at construction. When it is false, no JMX fetch
        // service enters the container and so none enters the services table.
        if (FetchJmxValuesService.ENABLED) {
            container.addComponent(CommonServices.FETCH_JMX_VALUES, FetchJmxValuesService.class);
        }

        // Collects the wrapped services by ID before the array size is known. A second service
        // with the same ID would replace the first here, leaving one entry per ID.
        final Map<Integer, Service<?, ?, ClientSession>> map = new HashMap<>();
        // Both context extractors are built once from the journable action registry and passed to
        // every createService call. They are used only for services whose journaling is enabled.
        final CommandContextExtractor commandContextExtractor =
                JournableCommandContextExtractorWithFallbackImpl.createCommandExtractor(journableActionRegistry);
        final SessionContextExtractor<ClientSession> sessionContextExtractor =
                JournableSessionContextExtractorWithFallbackImpl.createSessionExtractor(journableActionRegistry);
        // Starting at Integer.MIN_VALUE means any real ID, including zero, raises it. After the
        // loop it still holds MIN_VALUE only if no Service component was found.
        int maxServiceId = Integer.MIN_VALUE;
        // Visits every adapter whose component type is a Service, in whatever order the container
        // gives. The order does not matter, because each result goes to the slot of its own ID.
        for (final ComponentAdapter<Service> componentAdapter : container.getComponentAdapters(Service.class)) {
            // This cast needs each Service component to be keyed by a ServiceDefinition, as every
            // entry above is. A Service registered by instance or class alone would have its class
            // as key and fail here with a ClassCastException.
            final ServiceDefinition<?, ?> serviceDefinition =
                    (ServiceDefinition<?, ?>) componentAdapter.getComponentKey();
            final int serviceId = serviceDefinition.getID();
            // getComponentInstance makes the container build the service on first request,
            // resolving its constructor from the components registered above. An unsatisfiable
            // dependency therefore fails here, during server construction. The raw instance is
            // then wrapped by createService.
            final Service<?, ?, ClientSession> service =
                    createService(container,
                            componentAdapter.getComponentInstance(container, Service.class),
                            serviceId,
                            actionJournaler,
                            commandContextExtractor,
                            sessionContextExtractor,
                            journalerAwareCommandServiceFactory);
            // Tracks the largest ID so the array can be sized to hold it; for IDs 0, 4 and 9 this
            // ends at 9.
            maxServiceId = Math.max(maxServiceId, serviceId);
            map.put(serviceId, service);
        }

        // Checked only when assertions are enabled. It rules out an empty registry, where
        // maxServiceId would still be Integer.MIN_VALUE.
        assert maxServiceId >= 0 : "At least one service must be present in the registry";
        // Sized so the largest ID is a valid index. With IDs 0, 4 and 9 the array has length 10,
        // and indices 1 to 3 and 5 to 8 stay null.
        services = new Service[maxServiceId + 1];
        // Copies each wrapped service into the slot of its ID. IDs must be non-negative, since a
        // negative key is not a valid array index.
        map.forEach((k, v) -> services[k] = v);

        // Runs after the services table is built and fills restParameters for every RESTName
        // value. Any REST name therefore needs both an entry in REST_IMPLEMENTATIONS and a
        // component registered under that definition.
        for (RESTName restName : RESTName.values()) {
            // The definition comes from the static table; a RESTName with no entry there yields
            // null at this step.
            final ServiceDefinition serviceDefinition = REST_IMPLEMENTATIONS.get(restName);
            // getComponent returns the unwrapped instance cached by the container, so the class
            // inspected is the concrete service class rather than the LoggingService.create result
            // stored in services. For GATEWAY_CLIENT_REQUEST that class is
            // GatewayClientRequestService.
            final Class<?> serviceClass = container.getComponent(serviceDefinition).getClass();

            // The type-argument classes are computed once here, so each call to getRESTParameters
            // is only a map lookup.
            try {
                restParameters.put(restName, getServiceParameters(serviceClass));
            } catch (ClassNotFoundException | IllegalArgumentException ex) {
                // A service class with no parameterised Service interface, or with a type argument
                // that cannot be loaded by name, stops construction. The exception is rethrown as
                // an AssertionError, which is thrown whether or not assertions are enabled.
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Wraps one service in up to three layers, innermost first. HandleAccessDenied goes around the
     * raw service. A journaling wrapper from the factory is added if journaling is on for this ID.
     * LoggingService goes outermost, so the logging layer sees every call, journaled or not. The
     * journaling decision is made once, here, and stays fixed for the life of this registry.
     */
    private static <C, R> Service<C, R, ClientSession> createService(
            MutablePicoContainer container,
            Service service,
            int serviceId,
            ActionJournaler actionJournaler,
            CommandContextExtractor<C> commandContextExtractor,
            SessionContextExtractor<ClientSession> sessionContextExtractor,
            ActionJournalerAwareServiceFactory<C, R, ClientSession> journalerAwareCommandServiceFactory) {
        Service<C, R, ClientSession> handleAccessDenied = HandleAccessDenied.create(
                service);
        Service<C, R, ClientSession> delegate;
        // Asks the journaler about this service ID. When it answers false, the journaling factory
        // and both extractors are not used for this service.
        if (actionJournaler.isJournalerAndActionJournalingEnabled(serviceId)) {
            // The action name is fetched only when journaling is enabled for this ID, and is
            // handed to the factory together with the ID.
            String actionName = actionJournaler.getJournalingEnabledActionName(serviceId);

            // The journaling wrapper wraps handleAccessDenied, not the raw service, so the
            // access-denied layer stays innermost in both branches.
            delegate = journalerAwareCommandServiceFactory.create(
                    handleAccessDenied, serviceId, actionName,
                    actionJournaler, commandContextExtractor, sessionContextExtractor);
        }
        else {
            // Without journaling the access-denied wrapper is used directly, giving the chain
            // LoggingService, then HandleAccessDenied, then the service.
            delegate = handleAccessDenied;
        }
        // LoggingService is applied last in both branches, so its result is the object stored in
        // the services table and returned by get.
        return LoggingService.create(delegate);
    }

    /**
     * Constant-time lookup by index. It returns null for a negative ID, for an ID past the largest
     * registered one, and for an ID inside the range with no service, such as 5 when only 0, 4 and
     * 9 exist.
     */
    @Override
    public Service<?, ?, ? super ClientSession> get(int serviceId) {
        // The bounds check keeps out-of-range IDs from throwing ArrayIndexOutOfBoundsException;
        // for a 10-slot array, both -1 and 10 return null here.
        if (serviceId < 0 || serviceId >= services.length) {
            return null;
        }
        return services[serviceId];
    }

    /**
     * Resolves a REST name through the static table to a definition, then to the same wrapped
     * service that get(int) returns for that definition's ID.
     */
    @Override
    public Service<?, ?, ? super ClientSession> get(RESTName restName) {
        // Reads the shared static table, not anything built per instance, so the mapping is the
        // same for every registry.
        ServiceDefinition service = REST_IMPLEMENTATIONS.get(restName);
        // Returns null when the name has no definition. Otherwise the answer comes from the ID
        // lookup, which may itself be null for an ID with no service.
        return service == null ? null : get(service.getID());
    }

    /**
     * Returns the array stored by the constructor itself, not a copy, so every caller shares the
     * same array. A name with no entry gives null.
     */
    @Override
    public Class<?>[] getRESTParameters(RESTName restName) {
        return restParameters.get(restName);
    }

    /**
     * Turns the type arguments of the class's Service interface into Class objects, in declaration
     * order. For a class declared as implementing Service<A, B, ClientSession>, the result is
     * {A.class, B.class, ClientSession.class}. Each argument is loaded by Class.forName on its
     * type name, so it must name a loadable non-generic class. A parameterised argument such as
     * List<String> has a type name that forName rejects with ClassNotFoundException.
     */
    private static Class<?>[] getServiceParameters(Class<?> serviceClass)
            throws ClassNotFoundException {
        final Type commandServiceType = getCommandServiceType(serviceClass);
        // A raw Service interface appears as a plain Class rather than a ParameterizedType, so it
        // takes the else branch and raises IllegalArgumentException.
        if (commandServiceType instanceof ParameterizedType) {
            final ParameterizedType parameterizedType = (ParameterizedType) commandServiceType;
            final Type[] actualTypes = parameterizedType.getActualTypeArguments();
            // One slot per type argument, filled in the same order as the arguments are declared.
            final Class<?>[] parameterClasses = new Class<?>[actualTypes.length];
            for (int i = 0; i < actualTypes.length; i++) {
                final String typeName = actualTypes[i].getTypeName();
                // The one-argument forName uses the caller's class loader and initialises the
                // class if it is not already initialised.
                parameterClasses[i] = Class.forName(typeName);
            }
            return parameterClasses;

        }
        else {
            // This reaches the constructor, which rethrows it as an AssertionError.
            throw new IllegalArgumentException(serviceClass + " has no parameterized interface");
        }
    }

    /**
     * Returns the first directly declared generic interface whose type name starts with Service's
     * fully qualified name. getGenericInterfaces lists only the interfaces the class itself
     * declares, so a class that gets Service only through a superclass is not matched, and the
     * method throws.
     */
    private static Type getCommandServiceType(Class<?> serviceClass) {
        for (Type type: serviceClass.getGenericInterfaces()) {
            final String typeName = type.getTypeName();
            // A prefix test on a name that includes any type arguments, so both a parameterised
            // Service<...> and a raw Service match. Any other type whose qualified name begins
            // with the same text would match as well.
            if (typeName.startsWith(Service.class.getName())) {
                return type;
            }
        }
        // Passes unchanged through getServiceParameters to the constructor, which rethrows it as
        // an AssertionError.
        throw new IllegalArgumentException(serviceClass + " is not a service");
    }

}
