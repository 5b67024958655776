/*
 * Builds the server's table of command service implementations, indexed by numeric service ID, and
 * a lookup from REST names to those same services. The constructor registers the injected
 * collaborators and the service classes, keyed by their ServiceDefinition, in a PicoContainer. It
 * then has the container build each CommandService component and wraps it in an access-denied
 * layer, an optional journaling layer and a logging layer. Each wrapped service goes into an array
 * slot given by its definition's ID. All state is built in the constructor; afterwards get(int),
 * get(RESTName) and getRESTParameters only read it.
 */
package com.dortaria.diffusion.command.server.v4;

import static com.dortaria.diffusion.clients.properties.listeners.SessionEventSender.DIRECT_SENDER_FACTORY;
import static com.dortaria.diffusion.clients.properties.listeners.SessionEventSender.PROTOCOL_7_SENDER_FACTORY;
import static com.dortaria.repackaged.picocontainer.parameters.ComponentParameter.DEFAULT;

import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotificationPropagationService;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServices;
import com.dortaria.diffusion.clients.properties.listeners.SessionPropertiesListenerRegistry;
import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesFilterService;
import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesService;
import com.dortaria.diffusion.clients.services.ChangePrincipalService;
import com.dortaria.diffusion.clients.services.CloseClientFilterService;
import com.dortaria.diffusion.clients.services.CloseClientService;
import com.dortaria.diffusion.clients.services.GetSessionPropertiesService;
import com.dortaria.diffusion.clients.services.ListGlobalPermissionsService;
import com.dortaria.diffusion.clients.services.ListPathPermissionsService;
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
import com.dortaria.diffusion.clients.services.UnsubscriptionControlFilterService;
import com.dortaria.diffusion.clients.services.UnsubscriptionControlService;
import com.dortaria.diffusion.clients.services.UnsubscriptionService;
import com.dortaria.diffusion.clients.services.clustering.ClientControlClusteringStrategies;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.LoggingCommandService;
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
import com.dortaria.diffusion.journal.receiver.ActionJournalerAwareCommandServiceFactory;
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

import io.prometheus.client.CollectorRegistry;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection of services that implement command processing.
 */
public final class ServiceImplementations implements ServiceRegistry<ClientSession>, RESTRegistry {

    /**
     * Static map from REST name to service definition, shared by every instance and written only
     * by the static block below. Each definition stored here must also be a container component
     * key in the constructor. Otherwise the constructor's REST loop has no implementation class to
     * reflect on.
     */
    private static final Map<RESTRegistry.RESTName, ServiceDefinition> REST_IMPLEMENTATIONS =
        new HashMap<>(RESTRegistry.RESTName.values().length);

    static {
        // The REST name resolves to the same definition the command path uses, so get(RESTName)
        // hands back the wrapped service already stored in the ID array rather than a separate
        // instance.
        REST_IMPLEMENTATIONS.put(RESTRegistry.RESTName.GATEWAY_CLIENT_REQUEST, CommonServices.GATEWAY_CLIENT_REQUEST);
        // The REST name and the definition name differ here, so a REST name cannot be derived from
        // a definition name; this table is the only link between them.
        REST_IMPLEMENTATIONS.put(
            RESTRegistry.RESTName.GATEWAY_CLIENT_DETAILS,
            CommonServices.GET_GATEWAY_CLIENT_DETAIL_LIST);
    }

    /**
     * Creates the command service implementations.
     *
     * @param clientSessions the client sessions instance
     * @param registry the control registry
     * @param serverThreadPools the server thread pools
     * @param definitions the service definition registry
     * @param topicSelectorParser the topic selector parser
     * @param sessionEventServices the session event services
     * @param sessionPropertiesListenerRegistry the session properties listener service
     * @param topics the topic tree
     * @param topicServices the global topic service factory
     * @param topicRemovalServices the topic removal service factory
     * @param topicRemovalPolicyServices the topic removal policy services
     * @param securityServices the security services
     * @param systemAuthenticationStore the system authentication store
     * @param securityStore the security store
     * @param sessionIndex for retrieving clients by id
     * @param missingTopicNotifierFactory the missing topic notifications manager factory
     * @param sessionsToControlPoints the service to query control point sessions for their attributes
     * @param serialisationContext the context to use to (de)serialise service messages
     * @param oneWayServiceLocator to access services implementations to invoke one way requests
     * @param loadBalancerPool the load balancer pool hosting sessions for gatewayClient request
     * @param authorisation the model control authorisation
     * @param topicRemovalContext the topic removal context
     * @param serverSessionLocks the service used to acquire and release session locks
     * @param typeToDataType the topic type to data type message mapping
     * @param bootstrapConfig the bootstrap configuration
     * @param loggingConfig the logging configuration
     * @param conditionalUpdater the conditional update processor
     * @param sessionMetricCollectorServices the session metric collector service factory
     * @param topicMetricCollectorServices the topic metric collector service factory
     * @param topicViewServices the topic view related services
     * @param topicViewParser the topic view parser
     * @param diffusionMetricRegistry the metric registry
     * @param timeoutSupervisor the timeout supervisor
     * @param serverConfig the server configuration
     * @param authenticationManager the authentication manager
     * @param messagingService the messaging service
     * @param remoteServerServices the remote server services
     * @param licenceLoader the licence loader
     * @param clientControlClusteringStrategies the strategies used in clustering configuration for client control
     *     traffic
     * @param jmxServices the jmx services
     * @param gatewayServices the gateway mirrored sessions support services
     * @param branchMappingTree the branch mapping tree
     * @param metricsServices the metric retrieval services
     * @param metricsCollator the cross-category metric collator
     * @param branchMappingTableServices the branch mapping table services
     * @param sessionIdGenerator the service to generate the session id
     * @param journableActionRegistry registry to determine which actions can be journaled
     * @param actionJournaler the action journaler
     * @param journalerAwareCommandServiceFactory Factory which provide a command service which capture journals
     * @param usageCollectorManager the service to manager usage collectors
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
        ClientControlClusteringStrategies clientControlClusteringStrategies,
        JmxServices jmxServices,
        GatewayServices gatewayServices,
        BranchMappingTree branchMappingTree,
        MetricsServices metricsServices,
        MeasuredEntityClassMetricsCollator metricsCollator,
        BranchMappingTableServices branchMappingTableServices,
        SessionIdGenerator sessionIdGenerator,
        JournableActionRegistry journableActionRegistry,
        ActionJournaler actionJournaler,
        ActionJournalerAwareCommandServiceFactory journalerAwareCommandServiceFactory,
        PrometheusMetricsServices prometheusMetricsServices,
        MetricAlertServices metricAlertServices,
        UsageCollectorManager usageCollectorManager) {

        // With caching, each component adapter builds its instance once and returns that object on
        // every later request, so the REST loop sees the same object the ID loop wrapped.
        // Constructor injection lets the container build the classes registered below by picking a
        // constructor it can satisfy and filling its arguments from other components by type.
        // Locking serialises access to the adapters across threads.
        MutablePicoContainer container = new PicoBuilder().withCaching().withConstructorInjection().withLocking()
            .build();
        // Ready-made instances are registered so service classes can receive any of them as
        // constructor arguments by type. Arguments are matched by type, so a second component
        // assignable to the same parameter type can make resolution ambiguous. Passing this lets
        // services take this registry as a dependency, but its services array is still unassigned
        // while they are built, so get(int) must not be called from their constructors. The two
        // .class registrations are only built when first requested.
        // CollectorRegistry.defaultRegistry is Prometheus's process-wide registry.
        container.addComponent(clientControlClusteringStrategies)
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
            .addComponent(sessionIdGenerator)
            .addComponent(CollectorRegistry.defaultRegistry)
            .addComponent(prometheusMetricsServices)
            .addComponent(MetricRegistryListenerService.class)
            .addComponent(GetServerMetricsService.ServerMetricsSupplier.class)
            .addComponent(metricAlertServices)
            .addComponent(usageCollectorManager);

        // The ConstantParameter makes the container pass this exact adapter object for its
        // constructor position instead of resolving one by type. ControlRegistrationService takes
        // four type-resolved DEFAULT arguments before the adapter, and
        // ControlDeregistrationService takes three. The adapter is therefore their fifth and
        // fourth argument, and any change to either constructor's argument count must be matched
        // in those parameter lists. This one server adapter object is shared by the server
        // registration and deregistration services.
        ConstantParameter serverRegistrationAdapter =
            new ConstantParameter(new ServerParametersToControlPoint());

        // One topic adapter object, shared by the topic control registration and deregistration
        // services. Each definition key has its own caching adapter, so each key still gets its
        // own service instance even though the class is the same.
        ConstantParameter topicRegistrationAdapter =
            new ConstantParameter(new TopicParametersToControlPoint());

        // One adapter object, shared by four services: the registration and deregistration
        // services for both MESSAGE_RECEIVER and MESSAGING_RECEIVER. Those definitions therefore
        // differ only in their key, not in the adapter they are built with.
        ConstantParameter messageReceiverRegistrationAdapter =
            new ConstantParameter(new MessageReceiverParametersToControlPoint());

        // One authenticator adapter object, shared by the authenticator registration and
        // deregistration services.
        ConstantParameter authenticatorRegistrationAdapter =
            new ConstantParameter(new AuthenticatorParametersToControlPoint());

        /*
         * Order of service registration does not matter; the service ID comes from the service definition
         * used as the component key.
         */
         container.addComponent(CommonServices.CLOSE_CLIENT, CloseClientService.class)
            .addComponent(CommonServices.FETCH_QUERY, FetchTopicsService.class)
            .addComponent(CommonServices.FILTER_SUBSCRIBE, SubscriptionControlFilterService.class)
            .addComponent(CommonServices.FILTER_UNSUBSCRIBE, UnsubscriptionControlFilterService.class)
            .addComponent(CommonServices.GET_SESSION_PROPERTIES, GetSessionPropertiesService.class)
            .addComponent(CommonServices.SET_CLIENT_CONFLATION, SetClientQueueConflationService.class)
            .addComponent(CommonServices.SUBSCRIBE, SubscriptionService.class)
            .addComponent(CommonServices.SUBSCRIBE_CONTROL, SubscriptionControlService.class)
            .addComponent(CommonServices.UNSUBSCRIBE, UnsubscriptionService.class)
            .addComponent(CommonServices.UNSUBSCRIBE_CONTROL, UnsubscriptionControlService.class)
            .addComponent(CommonServices.USER_PING, PingService.class)
            .addComponent(CommonServices.SET_TOPIC_DETAILS_LEVEL, SetTopicDetailsLevelService.class)
            .addComponent(
                CommonServices.SERVER_CONTROL_REGISTRATION,
                ControlRegistrationService.class,
                DEFAULT, DEFAULT, DEFAULT, DEFAULT, serverRegistrationAdapter)
            .addComponent(
                CommonServices.SERVER_CONTROL_DEREGISTRATION,
                ControlDeregistrationService.class,
                DEFAULT, DEFAULT, DEFAULT, serverRegistrationAdapter)
            .addComponent(
                CommonServices.TOPIC_CONTROL_REGISTRATION,
                ControlRegistrationService.class,
                DEFAULT, DEFAULT, DEFAULT, DEFAULT, topicRegistrationAdapter)
            .addComponent(
                CommonServices.TOPIC_CONTROL_DEREGISTRATION,
                ControlDeregistrationService.class,
                DEFAULT, DEFAULT, DEFAULT, topicRegistrationAdapter)
            .addComponent(
                CommonServices.MESSAGE_RECEIVER_CONTROL_REGISTRATION,
                ControlRegistrationService.class,
                DEFAULT, DEFAULT, DEFAULT, DEFAULT, messageReceiverRegistrationAdapter)
            .addComponent(
                CommonServices.MESSAGE_RECEIVER_CONTROL_DEREGISTRATION,
                ControlDeregistrationService.class,
                DEFAULT, DEFAULT, DEFAULT, messageReceiverRegistrationAdapter)
            .addComponent(
                CommonServices.MESSAGING_RECEIVER_CONTROL_REGISTRATION,
                ControlRegistrationService.class,
                DEFAULT, DEFAULT, DEFAULT, DEFAULT, messageReceiverRegistrationAdapter)
            .addComponent(
                CommonServices.MESSAGING_RECEIVER_CONTROL_DEREGISTRATION,
                ControlDeregistrationService.class,
                DEFAULT, DEFAULT, DEFAULT, messageReceiverRegistrationAdapter)
            .addComponent(
                CommonServices.AUTHENTICATOR_REGISTRATION,
                ControlRegistrationService.class,
                DEFAULT, DEFAULT, DEFAULT, DEFAULT, authenticatorRegistrationAdapter)
            .addComponent(
                CommonServices.AUTHENTICATOR_DEREGISTRATION,
                ControlDeregistrationService.class,
                DEFAULT, DEFAULT, DEFAULT, authenticatorRegistrationAdapter)
            .addComponent(CommonServices.CHANGE_PRINCIPAL, ChangePrincipalService.class)
            .addComponent(
                CommonServices.SESSION_PROPERTIES_REGISTRATION,
                new SessionPropertiesListenerRegistrationService(
                    sessionPropertiesListenerRegistry,
                    PROTOCOL_7_SENDER_FACTORY,
                    oneWayServiceLocator))
            .addComponent(CommonServices.GET_SYSTEM_AUTHENTICATION, SystemAuthenticationConfigurationService.class)
            .addComponent(CommonServices.UPDATE_SYSTEM_AUTHENTICATION, UpdateSystemAuthenticationService.class)
            .addComponent(CommonServices.GET_SECURITY, SecurityConfigurationService.class)
            .addComponent(CommonServices.UPDATE_SECURITY, UpdateSecurityService.class)
            .addComponent(CommonServices.SESSION_PROPERTIES_REGISTRATION_2, new SessionPropertiesListenerRegistrationService(sessionPropertiesListenerRegistry, DIRECT_SENDER_FACTORY, oneWayServiceLocator))
            .addComponent(CommonServices.TOPIC_REMOVAL, TopicRemovalService.class)
            .addComponent(CommonServices.MISSING_TOPIC_PROPAGATOR, MissingTopicNotificationPropagationService.class)
            .addComponent(CommonServices.MESSAGING_RECEIVER_SERVER, MessagingSendToClientService.class)
            .addComponent(CommonServices.TOPIC_NOTIFICATION_DEREGISTRATION, TopicNotificationDeregistrationService.class)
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
            .addComponent(ServerServices.QUERY_CLUSTER_TOPIC_REMOVAL_STATE, QueryClusterTopicRemovalStateService.class)
            .addComponent(CommonServices.ACQUIRE_SESSION_LOCK, AcquireSessionLockService.class)
            .addComponent(CommonServices.CANCEL_ACQUIRE_SESSION_LOCK, CancelAcquireSessionLockService.class)
            .addComponent(CommonServices.RELEASE_SESSION_LOCK, ReleaseSessionLockService.class)
            .addComponent(CommonServices.SET_TOPIC, SetTopicService.class)
            .addComponent(CommonServices.ADD_AND_SET_TOPIC, AddAndSetTopicService.class)
            .addComponent(CommonServices.CREATE_UPDATE_STREAM, CreateUpdateStreamService.class)
            .addComponent(CommonServices.CREATE_UPDATE_STREAM_AND_SET, CreateUpdateStreamAndSetService.class)
            .addComponent(CommonServices.CHECK_UPDATE_STREAM, CheckUpdateStreamService.class)
            .addComponent(CommonServices.STREAM_SET_TOPIC, StreamSetTopicService.class)
            .addComponent(CommonServices.STREAM_APPLY_DELTA, StreamApplyDeltaService.class)
            .addComponent(CommonServices.STREAM_ADD_TOPIC, StreamAddTopicService.class)
            .addComponent(CommonServices.STREAM_ADD_AND_SET_TOPIC, StreamAddAndSetTopicService.class)
            .addComponent(CommonServices.CHANGE_AUTHORISATION_ROLES, ChangeAuthorisationRolesService.class)
            .addComponent(CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER, ChangeAuthorisationRolesFilterService.class)
            .addComponent(CommonServices.FETCH_LOG_ENTRIES, LogRetrievalService.class)
            .addComponent(CommonServices.PUT_SESSION_METRIC_COLLECTOR, PutSessionMetricCollectorService.class)
            .addComponent(CommonServices.REMOVE_SESSION_METRIC_COLLECTOR, RemoveSessionMetricCollectorService.class)
            .addComponent(CommonServices.LIST_SESSION_METRIC_COLLECTORS, ListSessionMetricCollectorsService.class)
            .addComponent(CommonServices.PUT_TOPIC_METRIC_COLLECTOR, PutTopicMetricCollectorService.class)
            .addComponent(CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR, RemoveTopicMetricCollectorService.class)
            .addComponent(CommonServices.LIST_TOPIC_METRIC_COLLECTORS, ListTopicMetricCollectorsService.class)
            .addComponent(CommonServices.CREATE_TOPIC_VIEW, CreateTopicViewService.class)
            .addComponent(CommonServices.REMOVE_TOPIC_VIEW, RemoveTopicViewService.class)
            .addComponent(CommonServices.LIST_TOPIC_VIEWS, ListTopicViewsService.class)
            .addComponent(CommonServices.GET_TOPIC_VIEW, GetTopicViewService.class)
            .addComponent(CommonServices.GET_SERVER_METRICS, GetServerMetricsService.class)
            .addComponent(CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS, GetMeasuredEntityClassMetricsService.class)
            .addComponent(CommonServices.LIST_GLOBAL_PERMISSIONS, ListGlobalPermissionsService.class)
            .addComponent(CommonServices.LIST_PATH_PERMISSIONS, ListPathPermissionsService.class)
            .addComponent(CommonServices.FETCH_JMX_VALUES, FetchJmxValuesService.class)
            .addComponent(ServerServices.PEER_AUTHENTICATOR, PeerAuthenticatorService.class)
            .addComponent(CommonServices.APPLY_JSON_PATCH, ApplyJSONPatchService.class)
            .addComponent(ServerServices.NOTIFY_TOPIC_REMOVAL_STATE_CHANGE,
                NotifyTopicRemovalStateChangeService.class)
            .addComponent(CommonServices.CREATE_REMOTE_SERVER, CreateRemoteServerService.class)
            .addComponent(CommonServices.REMOVE_REMOTE_SERVER, RemoveRemoteServerService.class)
            .addComponent(CommonServices.LIST_REMOTE_SERVERS, ListRemoteServersService.class)
            .addComponent(CommonServices.SECONDARY_ACCEPTOR_REGISTRATION, SecondaryAcceptorRegistrationService.class)
            .addComponent(CommonServices.REPLACE_LICENCE, ReplaceLicenceService.class)
            .addComponent(CommonServices.CLOSE_CLIENT_FILTER, CloseClientFilterService.class)
            .addComponent(CommonServices.SET_CLIENT_CONFLATION_FILTER, SetClientQueueConflationFilterService.class)
            .addComponent(CommonServices.CHECK_REMOTE_SERVER, CheckRemoteServerService.class)
            .addComponent(CommonServices.TIME_SERIES_TIMESTAMP_APPEND, TimeSeriesTimestampAppendService.class)
            .addComponent(CommonServices.SESSION_FETCH, SessionFetchService.class)
            .addComponent(CommonServices.GATEWAY_CLIENT_REQUEST, GatewayClientRequestService.class)
            .addComponent(CommonServices.GATEWAY_REGISTRATION, GatewayRegistrationService.class)
            .addComponent(CommonServices.GATEWAY_VALIDATION, GatewayValidationService.class)
            .addComponent(CommonServices.GATEWAY_SAVE_CONFIGURATION, GatewaySaveConfigurationService.class)
            .addComponent(CommonServices.REGISTER_GATEWAY_CLIENT, RegisterGatewayClientService.class)
            .addComponent(CommonServices.REMOVE_GATEWAY_CLIENT, RemoveGatewayClientService.class)
            .addComponent(CommonServices.GET_GATEWAY_CLIENTS, GetGatewayClientsService.class)
            .addComponent(CommonServices.GET_GATEWAY_CLIENT_DETAIL_LIST, GetGatewayClientDetailListService.class)
            .addComponent(CommonServices.PUT_BRANCH_MAPPING_TABLE, PutBranchMappingTableService.class)
            .addComponent(CommonServices.GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS,
                GetSessionTreeBranchesService.class)
            .addComponent(CommonServices.GET_BRANCH_MAPPING_TABLE, GetBranchMappingTableService.class)
            .addComponent(CommonServices.GET_METRICS, GetMetricsService.class)
            .addComponent(CommonServices.SET_METRIC_ALERT, SetMetricAlertService.class)
            .addComponent(CommonServices.LIST_METRIC_ALERTS, ListMetricAlertsService.class)
            .addComponent(CommonServices.SESSION_EVENT_REGISTRATION,
                new SessionEventListenerRegistrationService(sessionEventServices))
             .addComponent(CommonServices.SESSION_EVENT_DEREGISTRATION,
                new SessionEventListenerDeregistrationService(sessionEventServices))
             .addComponent(CommonServices.REMOVE_METRIC_ALERT, RemoveMetricAlertService.class)
             .addComponent(CommonServices.USAGE_SNAPSHOT, UsageSnapshotCommandService.class)
         ;

        // Temporary ID-to-service map, needed because the highest ID is not known until every
        // adapter has been seen. It is copied into the array below and then discarded.
        Map<Integer, CommandService<?, ?, ClientSession>> map = new HashMap<>();

        // The command extractor and the session extractor are both created once from the same
        // journable action registry and handed to every journaling wrapper that
        // createCommandServices builds.
        CommandContextExtractor commandContextExtractor =
            JournableCommandContextExtractorWithFallbackImpl.createCommandExtractor(journableActionRegistry);

        // Typed to ClientSession, the session type every service in this registry is bound to.
        SessionContextExtractor<ClientSession> sessionContextExtractor =
            JournableSessionContextExtractorWithFallbackImpl.createSessionExtractor(journableActionRegistry);

        // Returns every component whose implementation is a CommandService, including the
        // instances registered directly, such as the two listener registration services that
        // differ only in sender factory. Their order does not matter because each result is placed
        // by its ID.
        List<ComponentAdapter<CommandService>> serviceComponents =
            container.getComponentAdapters(CommandService.class);
        // Starts at MIN_VALUE so that any real ID, including 0, replaces it on the first Math.max.
        int maxServiceId = Integer.MIN_VALUE;
        // Each pass obtains the raw service through the container, wraps it, and records the
        // result under its ID.
        for (ComponentAdapter<CommandService> componentAdapter : serviceComponents) {
            // Every CommandService component must be keyed by a ServiceDefinition. One registered
            // under any other kind of key makes this cast throw ClassCastException and aborts
            // construction.
            ServiceDefinition<?, ?> serviceDefinition = (ServiceDefinition<?, ?>) componentAdapter.getComponentKey();
            // The definition's ID is both the array index and the value callers pass to get(int),
            // so IDs must be non-negative.
            int serviceId = serviceDefinition.getID();
            // Returns the fully wrapped service. Requesting it also makes the container construct
            // the raw component and, through injection, any class components it depends on.
            CommandService<?, ?, ClientSession> service = createCommandServices(
                container,
                componentAdapter,
                serviceId,
                actionJournaler,
                commandContextExtractor,
                sessionContextExtractor,
                journalerAwareCommandServiceFactory);
            // Tracks the highest ID for sizing the array; for IDs 0, 5 and 12 in any order this
            // ends at 12.
            maxServiceId = Math.max(maxServiceId, serviceId);
            // Keyed by ID, so if two definitions share an ID only the service visited later
            // survives.
            map.put(serviceId, service);
        }
        // Checked only when assertions are enabled. With no services and assertions off,
        // maxServiceId stays MIN_VALUE, MIN_VALUE + 1 is negative, and the array creation below
        // throws NegativeArraySizeException.
        assert maxServiceId >= 0 : "At least one service must be present in the registry";
        // The length is the highest ID plus one so every ID is a direct index. With IDs 0, 5 and
        // 12 the length is 13, and the ten slots without a service stay null.
        services = new CommandService[maxServiceId + 1];
        // Copies each service into its slot; slots with no matching ID keep their null.
        map.forEach((k, v) -> services[k] = v);

        // Does the reflection once per REST name at construction, so getRESTParameters is just a
        // map lookup. Every RESTName constant is expected to have an entry in REST_IMPLEMENTATIONS
        // and a matching container component.
        for (RESTRegistry.RESTName restName : RESTRegistry.RESTName.values()) {
            // The definition doubles as the container key under which the implementation was
            // registered.
            ServiceDefinition serviceDefinition = REST_IMPLEMENTATIONS.get(restName);
            // getComponent with the definition key returns the cached raw implementation, not the
            // logging wrapper. getClass therefore yields the concrete service class, whose
            // declared generic interfaces carry the request and response types.
            Class<?> serviceClass = container.getComponent(serviceDefinition).getClass();
            // Both failures from the reflection helpers mean the wiring is unusable, so they are
            // handled together.
            try {
                // restParameters is already non-null here even though it is declared below:
                // instance field initialisers run before the constructor body.
                restParameters.put(restName, getServiceParameters(serviceClass));
            } catch (ClassNotFoundException | IllegalArgumentException ex) {
                // A type argument that cannot be loaded, or a service without a direct
                // parameterised CommandService interface, stops construction. AssertionError is
                // thrown whether or not assertions are enabled.
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Builds the chain for one component in three layers. The raw container instance is first
     * wrapped by HandleAccessDenied.create. When journaling is enabled for this ID, that result is
     * wrapped by the factory's journaling service, and LoggingCommandService always forms the
     * outermost layer. Whether a journaling layer is present is decided once, here. The unchecked
     * suppression covers treating the raw CommandService instance as CommandService<C, R,
     * ClientSession>.
     */
    @SuppressWarnings("unchecked")
    private static <C, R> CommandService<C, R, ClientSession> createCommandServices(
        MutablePicoContainer container,
        ComponentAdapter<CommandService> componentAdapter,
        int serviceId,
        ActionJournaler actionJournaler,
        CommandContextExtractor<C> commandContextExtractor,
        SessionContextExtractor<ClientSession> sessionContextExtractor,
        ActionJournalerAwareCommandServiceFactory<C, R, ClientSession> journalerAwareCommandServiceFactory) {

        // getComponentInstance builds the component on its first call and, because of caching,
        // returns that same object afterwards, which is what the REST loop later relies on.
        CommandService<C, R, ClientSession> handleAccessDenied = HandleAccessDenied.create(
            componentAdapter.getComponentInstance(container, CommandService.class));

        // Ends up holding either the journaling wrapper or the bare access-denied wrapper; either
        // way it sits directly under the logging layer.
        CommandService<C, R, ClientSession> delegate;
        // Decided per service ID, so journaling can be on for some services and off for others
        // within the same registry.
        if (actionJournaler.isJournalerAndActionJournalingEnabled(serviceId)) {
            // The action name is only fetched on the journaling path, where the factory needs it
            // alongside the ID.
            String actionName = actionJournaler.getJournalingEnabledActionName(serviceId);
            // The journaling layer wraps the access-denied layer, so it sits outside it and inside
            // the logging layer.
            delegate = journalerAwareCommandServiceFactory.create(
                handleAccessDenied,
                serviceId,
                actionName,
                actionJournaler,
                commandContextExtractor,
                sessionContextExtractor);
        } else {
            // Without journaling, the logging layer wraps the access-denied layer directly.
            delegate = handleAccessDenied;
        }
        // Every entry stored in the services array comes from this call, so lookups always return
        // a logging-wrapped service.
        return LoggingCommandService.create(delegate);
    }

    /**
     * Returns the service for an ID by direct array index. It returns null for IDs outside 0 to
     * length - 1, and also for in-range IDs that no definition uses. With length 13, get(-1),
     * get(13) and get(4) (if 4 is unused) all return null.
     */
    @Override
    public CommandService<?, ?, ? super ClientSession> get(int serviceId) {
        // The bounds check turns unknown IDs into null rather than an
        // ArrayIndexOutOfBoundsException.
        if (serviceId < 0 || serviceId >= services.length) {
            // Callers must treat null as an unknown service ID.
            return null;
        } else {
            // May still be null for a gap between the IDs in use.
            return services[serviceId];
        }
    }

    /**
     * Translates a REST name to its definition and then reuses get(int), so REST callers receive
     * the same wrapped service as command callers.
     */
    @Override
    public CommandService<?, ?, ? super ClientSession> get(RESTRegistry.RESTName restName) {
        // HashMap.get returns null for a name with no mapping and also for a null argument.
        ServiceDefinition service = REST_IMPLEMENTATIONS.get(restName);
        // Passes on null when there is no mapping, and otherwise whatever the ID lookup yields.
        return service == null ? null : get(service.getID());
    }

    /**
     * Returns the request, response and session classes computed in the constructor for this name,
     * or null for a name with no entry.
     */
    @Override
    public Class<?>[] getRESTParameters(RESTName restName) {
        // The same array object is returned to every caller, so a caller that writes into it
        // changes what later callers see.
        return restParameters.get(restName);
    }

    /**
     * Holds one entry per RESTName constant once the constructor completes; it is written only by
     * the constructor's REST loop.
     */
    private final Map<RESTRegistry.RESTName, Class<?>[]> restParameters =
        new HashMap<>(RESTRegistry.RESTName.values().length);
    /**
     * Indexed by service ID, assigned once in the constructor, and holding null in slots for
     * unused IDs. It is still null while the container builds services, before the assignment
     * runs.
     */
    private final CommandService[] services;

    /**
     * Extract the request, response and client session types from the service implementation class.
     *
     * @param serviceClass the service implementation class
     * @return an array containing the parameter types
     * @throws ClassNotFoundException if one of the parameter classes cannot be found
     */
    private static Class<?>[] getServiceParameters(Class<?> serviceClass) throws ClassNotFoundException {
        // The first CommandService interface declared directly by the class; if there is none,
        // this call throws IllegalArgumentException.
        Type commandServiceType = getCommandServiceType(serviceClass);
        // An implementation that names CommandService without type arguments yields a plain Class
        // rather than a ParameterizedType and takes the else branch.
        if (commandServiceType instanceof ParameterizedType) {
            // The cast is safe because of the instanceof check just above.
            ParameterizedType parameterizedType = (ParameterizedType) commandServiceType;
            // The type arguments in declaration order, which for CommandService are the request,
            // response and session types.
            Type[] actualTypes = parameterizedType.getActualTypeArguments();
            // One slot per type argument; CommandService<Foo, Bar, ClientSession> gives three
            // slots filled with Foo, Bar and ClientSession.
            Class<?>[] parameterClasses = new Class<?>[actualTypes.length];
            // Keeps index i aligned with the i-th type argument so callers can rely on positional
            // order.
            for (int i = 0; i < actualTypes.length; i++) {
                // For a plain class argument, getTypeName gives the binary name, such as
                // Outer$Inner for a nested class, which Class.forName accepts. An argument that is
                // parameterised, an array or a type variable gives a name such as
                // java.util.List<java.lang.String>, Foo[] or T, which Class.forName cannot load.
                String typeName = actualTypes[i].getTypeName();
                // Loads through this class's defining class loader and initialises the class if
                // needed; unloadable names throw ClassNotFoundException to the constructor.
                parameterClasses[i] = Class.forName(typeName);
            }
            // The array is stored as-is in restParameters and later returned by getRESTParameters.
            return parameterClasses;
        } else {
            // Reached for an implementation that uses CommandService without type arguments; the
            // constructor turns this into an AssertionError.
            throw new IllegalArgumentException(serviceClass + " has no parameterized interface");
        }
    }

    /**
     * Get the CommandService superinterface for the class.
     *
     * @param serviceClass the class to be examined
     * @return the type of the interface
     */
    private static Type getCommandServiceType(Class<?> serviceClass) {
        // getGenericInterfaces lists only the interfaces named in this class's own implements
        // clause. A service that gets CommandService from a superclass, or through another
        // interface, is not found.
        Type[] interfaces = serviceClass.getGenericInterfaces();
        // Scans in declaration order, so the first matching interface wins.
        for (Type type : interfaces) {
            // A prefix match on the type name, so both the parameterised form, CommandService
            // followed by its type arguments in angle brackets, and the raw name match. Any other
            // interface whose name begins with this same string would match too.
            if (type.getTypeName().startsWith("com.dortaria.diffusion.command.receiver.CommandService")) {
                // Returned as-is; the caller decides whether it carries type arguments.
                return type;
            }
        }
        // No directly declared CommandService interface; the constructor reports this as an
        // AssertionError.
        throw new IllegalArgumentException(serviceClass + " has no CommandService interface");
    }
}
