/*
 * Builds the two command dispatch tables that a cluster peer connection uses. The first is a
 * registry of handlers for commands from a peer session, which is wrapped into a ServiceAdapter.
 * The second is a smaller common registry keyed by SessionDescription and exposed through
 * getCommonRegistry. All registration happens in the protected constructor, which fills both
 * registries in a fixed order, lets an optional callback add entries, and then hands the peer
 * registry to the adapter. A few service instances go into both registries, while security, topic
 * view, metric collector, remote server, gateway, branch mapping and metric alert handlers go only
 * into the common one. The nested Registry stores each handler, wrapped for logging, in an
 * expandable array indexed by its definition's numeric ID.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.impl.ReplicationClientServicesImpl;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.listeners.PeerSessionEventDeregistrationService;
import com.dortaria.diffusion.clients.properties.listeners.PeerSessionEventRegistrationService;
import com.dortaria.diffusion.clients.properties.listeners.PeerSessionEventService;
import com.dortaria.diffusion.clients.properties.listeners.ReplicationSessionEventServices;
import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesFilterService;
import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesService;
import com.dortaria.diffusion.clients.services.CloseClientFilterService;
import com.dortaria.diffusion.clients.services.CloseClientService;
import com.dortaria.diffusion.clients.services.GetSelectorsService;
import com.dortaria.diffusion.clients.services.GetSessionPropertiesService;
import com.dortaria.diffusion.clients.services.RevokeAuthenticationService;
import com.dortaria.diffusion.clients.services.SessionFetchService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationFilterService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationService;
import com.dortaria.diffusion.clients.services.SetSessionPropertiesFilterService;
import com.dortaria.diffusion.clients.services.SetSessionPropertiesService;
import com.dortaria.diffusion.clients.services.SubscriptionControlFilterService;
import com.dortaria.diffusion.clients.services.SubscriptionControlService;
import com.dortaria.diffusion.clients.services.UnsubscribeAllByFilterService;
import com.dortaria.diffusion.clients.services.UnsubscribeAllControlService;
import com.dortaria.diffusion.clients.services.UnsubscriptionControlFilterService;
import com.dortaria.diffusion.clients.services.UnsubscriptionControlService;
import com.dortaria.diffusion.clients.services.clustering.ControlClientClusteringStrategies;
import com.dortaria.diffusion.clients.services.clustering.NullClientControlClusteringStrategies;
import com.dortaria.diffusion.clustering.command.ClusteringMessagingServices;
import com.dortaria.diffusion.clustering.command.ForwardingCommandService;
import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.LoggingService;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.gateway.GatewayRegistrationService;
import com.dortaria.diffusion.gateway.GatewaySaveConfigurationService;
import com.dortaria.diffusion.gateway.GatewayServices;
import com.dortaria.diffusion.gateway.GatewayValidationService;
import com.dortaria.diffusion.gateway.GetGatewayClientDetailListService;
import com.dortaria.diffusion.gateway.RegisterGatewayClientService;
import com.dortaria.diffusion.gateway.RemoveGatewayClientService;
import com.dortaria.diffusion.gateway.clustering.PeerGatewayClientRequestService;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.management.jmx.FetchJmxValuesService;
import com.dortaria.diffusion.management.jmx.JmxServicesImpl;
import com.dortaria.diffusion.messaging.clustering.PeerMessagingSendClientService;
import com.dortaria.diffusion.messaging.clustering.PeerMessagingSendService;
import com.dortaria.diffusion.messaging.clustering.PeerMessagingSendToFilterService;
import com.dortaria.diffusion.mqtt.sessiontakeover.LocalMQTTSessionTakeOver;
import com.dortaria.diffusion.mqtt.sessiontakeover.MQTTSessionTakeOverService;
import com.dortaria.diffusion.replication.missingtopics.PeerHandleMissingTopicService;
import com.dortaria.diffusion.replication.streams.inbound.PartitionEventService;
import com.dortaria.diffusion.replication.streams.inbound.RemoveSerialisedObjectService;
import com.dortaria.diffusion.replication.streams.inbound.SendSerialisedObjectService;
import com.dortaria.diffusion.replication.topic.streams.inbound.ReplicationTopicAddedService;
import com.dortaria.diffusion.replication.topic.streams.inbound.ReplicationTopicAddedWithValueService;
import com.dortaria.diffusion.replication.topic.streams.inbound.ReplicationTopicRemovedService;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.security.services.UpdateSecurityService;
import com.dortaria.diffusion.security.services.UpdateSystemAuthenticationService;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authentication.PeerAuthenticatorService;
import com.dortaria.diffusion.servers.CreateRemoteServerService;
import com.dortaria.diffusion.servers.RemoteServerServices;
import com.dortaria.diffusion.servers.RemoveRemoteServerService;
import com.dortaria.diffusion.service.GetMetricsService;
import com.dortaria.diffusion.service.ListMetricAlertsService;
import com.dortaria.diffusion.service.MetricAlertServices;
import com.dortaria.diffusion.service.PrometheusMetricsServices;
import com.dortaria.diffusion.service.RemoveMetricAlertService;
import com.dortaria.diffusion.service.SetMetricAlertService;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableServices;
import com.dortaria.diffusion.sessiontrees.PutBranchMappingTableService;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorServices;
import com.dortaria.diffusion.statistics.metriccollectors.service.PutSessionMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.PutTopicMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.RemoveSessionMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.RemoveTopicMetricCollectorService;
import com.dortaria.diffusion.statistics.metrics.MetricsServices;
import com.dortaria.diffusion.statistics.metrics.service.GetMeasuredEntityClassMetricsService;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.management.CreateTopicViewService;
import com.dortaria.diffusion.topics.views.management.RemoveTopicViewService;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.util.function.BiConsumer;

import net.jcip.annotations.Immutable;

/**
 * The services related to the handling of cluster model requests.
 *
 */
@Immutable
public class BasicClusterPeerConnectionCommandServices implements ClusterPeerConnectionCommandServices {
    /**
     * Dispatcher for commands from a ClusterPeerSession; it is built from the peer registry as the
     * final step of the protected constructor, so it only ever sees a fully populated registry.
     */
    private final ServiceAdapter<ClusterPeerSession> adapter;
    /**
     * Registry of handlers keyed by SessionDescription rather than ClusterPeerSession; it is
     * filled during construction both directly and through addCommonHandlers, and is handed out by
     * getCommonRegistry.
     */
    private final Registry<SessionDescription> commonRegistry = new Registry<>();

    /**
     * Constructor.
     *
     * @param serialisers
     * @param serviceRegistry the stable come service registry
     * @param serviceDefinitions
     * @param authenticationManager
     * @param topicTree
     * @param missingTopicNotifierFactory
     * @param topicSelectorParser
     * @param securityServices
     * @param topicViewServices
     * @param sessionMetricCollectorServices
     * @param topicMetricCollectorServices
     * @param remoteServerServices
     * @param gatewayServices
     * @param branchMappingTableServices
     * @param controlLoadBalancerPool
     * @param controlRegistry
     * @param supervisor
     * @param sessionIndex
     * @param serviceLocator the locator for sending messages to external entities
     * @param serverConfig the configuration for the server.
     * @param metricsServices the server metrics
     * @param clientSessions the client sessions
     * @param sessionIdGenerator
     * @param prometheusMetricsServices the Prometheus metrics
     * @param sessionEventServices the replication session event publisher and subscription registry
     * @param metricAlertServices the provisioning services for MetricAlerts
     */
    public BasicClusterPeerConnectionCommandServices(
        SerialisationContext serialisers,
        ServiceRegistry<SessionDescription> serviceRegistry,
        ServiceDefinitionRegistry serviceDefinitions,
        AuthenticationManager authenticationManager,
        TopicTree topicTree,
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        ServerTopicSelectorParser topicSelectorParser,
        SecurityServices securityServices,
        TopicViewServices topicViewServices,
        SessionMetricCollectorServices sessionMetricCollectorServices,
        TopicMetricCollectorServices topicMetricCollectorServices,
        RemoteServerServices remoteServerServices,
        GatewayServices gatewayServices,
        BranchMappingTableServices branchMappingTableServices,
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
        ControlRegistry controlRegistry,
        TimeoutSupervisor supervisor,
        SessionIndex sessionIndex,
        OneWayServiceLocator serviceLocator,
        ServerConfig serverConfig,
        MetricsServices metricsServices,
        ClientSessions clientSessions,
        SessionIdGenerator sessionIdGenerator,
        PrometheusMetricsServices prometheusMetricsServices,
        ReplicationSessionEventServices sessionEventServices,
        MetricAlertServices metricAlertServices) {
        // Delegates with a no-op callback, so no extra services are added. clientSessions and
        // serverConfig change places here because the protected constructor takes clientSessions
        // first; swapping them back would not compile, since the types differ.
        this(
                serialisers,
                serviceRegistry,
                serviceDefinitions,
                authenticationManager,
                topicTree,
                missingTopicNotifierFactory,
                topicSelectorParser,
                securityServices,
                topicViewServices,
                sessionMetricCollectorServices,
                topicMetricCollectorServices,
                remoteServerServices,
                gatewayServices,
                branchMappingTableServices,
                controlLoadBalancerPool,
                controlRegistry,
                supervisor,
                sessionIndex,
                serviceLocator,
                clientSessions,
                serverConfig,
                metricsServices,
                (c, r) -> {},
                sessionIdGenerator,
                prometheusMetricsServices,
                sessionEventServices,
                metricAlertServices);
    }

    /**
     * Constructor.
     *
     * @param serialisers
     * @param serviceRegistry the stable come service registry
     * @param serviceDefinitions
     * @param authenticationManager
     * @param topicTree
     * @param missingTopicNotifierFactory
     * @param serverTopicSelectorParser
     * @param securityServices
     * @param topicViewServices
     * @param sessionMetricCollectorServices
     * @param topicMetricCollectorServices
     * @param remoteServerServices
     * @param gatewayServices
     * @param branchMappingTableServices
     * @param controlLoadBalancerPool
     * @param controlRegistry
     * @param supervisor
     * @param sessionIndex
     * @param serviceLocator the locator for sending messages to external entities
     * @param clientSessions the client sessions
     * @param serverConfig the configuration for the server.
     * @param addServices call back to add additional common commands to the registry
     * @param metricsServices the server metrics
     * @param sessionIdGenerator
     * @param prometheusMetricsServices the Prometheus metrics
     * @param sessionEventServices the replication session event publisher and subscription registry
     * @param metricAlertServices the provisioning services for MetricAlerts
     */
    protected BasicClusterPeerConnectionCommandServices(
            SerialisationContext serialisers,
            ServiceRegistry<SessionDescription> serviceRegistry,
            ServiceDefinitionRegistry serviceDefinitions,
            AuthenticationManager authenticationManager,
            TopicTree topicTree,
            MissingTopicNotifierFactory missingTopicNotifierFactory,
            ServerTopicSelectorParser serverTopicSelectorParser,
            SecurityServices securityServices,
            TopicViewServices topicViewServices,
            SessionMetricCollectorServices sessionMetricCollectorServices,
            TopicMetricCollectorServices topicMetricCollectorServices,
            RemoteServerServices remoteServerServices,
            GatewayServices gatewayServices,
            BranchMappingTableServices branchMappingTableServices,
            StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
            ControlRegistry controlRegistry,
            TimeoutSupervisor supervisor,
            SessionIndex sessionIndex,
            OneWayServiceLocator serviceLocator,
            ClientSessions clientSessions,
            ServerConfig serverConfig,
            MetricsServices metricsServices,
            BiConsumer<
                    Registry<SessionDescription>,
                    Registry<ClusterPeerSession>> addServices,
            SessionIdGenerator sessionIdGenerator,
            PrometheusMetricsServices prometheusMetricsServices,
            ReplicationSessionEventServices sessionEventServices,
            MetricAlertServices metricAlertServices) {

        // Peer-side registry, local to the constructor; it is never stored as a field and is
        // reachable afterwards only through the adapter built from it.
        final Registry<ClusterPeerSession> services = new Registry<>();

        // The forwarding handler is built on the caller-supplied serviceRegistry, definitions and
        // serialisers, and the same instance is registered below in both this class's registries.
        final ForwardingCommandService forwardingCommandService = new ForwardingCommandService(
            serviceRegistry,
            serviceDefinitions,
            serialisers);

        // Registering the forwarding handler first means it is already present in both registries
        // when the addServices callback runs.
        services.add(
            ServerServices.FORWARDING_COMMAND_SERVICE,
            forwardingCommandService);

        // Each Registry.add wraps its argument separately, so the two registries hold different
        // logging wrappers around one shared forwarding instance.
        commonRegistry.add(
            ServerServices.FORWARDING_COMMAND_SERVICE,
            forwardingCommandService);

        // GET_METRICS goes only into the peer registry, not the common one.
        services.add(CommonServices.GET_METRICS, new GetMetricsService(prometheusMetricsServices));

        // The callback runs after only forwarding and metrics have been registered and before
        // every other handler. Any slot it fills with an ID that is registered further down is set
        // again by that later add, because add stores by definition ID. The public constructor
        // passes a lambda that does nothing.
        addServices.accept(commonRegistry, services);

        // add cluster specific handlers
        services.add(ServerServices.PARTITION_EVENT, new PartitionEventService());
        // The replication stream handlers are built with no arguments, and none of them is added
        // to the common registry.
        services.add(ServerServices.REPLICATION_STREAM_TOPIC_ADDED, new ReplicationTopicAddedService());
        services.add(
            ServerServices.REPLICATION_STREAM_TOPIC_ADDED_WITH_VALUE,
            new ReplicationTopicAddedWithValueService());
        services.add(ServerServices.REPLICATION_STREAM_TOPIC_REMOVED, new ReplicationTopicRemovedService());
        services.add(ServerServices.SEND_SERIALISED_OBJECT, new SendSerialisedObjectService());
        services.add(ServerServices.REMOVE_SERIALISED_OBJECT, new RemoveSerialisedObjectService());

        // Peer authentication requests are checked by the supplied AuthenticationManager.
        services.add(
            ServerServices.PEER_AUTHENTICATOR,
            new PeerAuthenticatorService(authenticationManager));
        // The missing topic handler gets the topic tree, notifier factory, selector parser, server
        // configuration and session ID generator it needs to act on a peer's missing topic
        // request.
        services.add(
            ServerServices.PEER_HANDLE_MISSING_TOPIC,
            new PeerHandleMissingTopicService(
                topicTree,
                missingTopicNotifierFactory,
                serverTopicSelectorParser,
                serverConfig,
                sessionIdGenerator));
        // Peer messaging is sent through the sticky control load balancer pool and the control
        // registry.
        services.add(
            ServerServices.PEER_MESSAGING_SEND,
            new PeerMessagingSendService(controlLoadBalancerPool, controlRegistry));
        // Messaging to one client resolves the target through clientSessions and uses the timeout
        // supervisor.
        services.add(
            ServerServices.PEER_MESSAGING_SEND_CLIENT,
            new PeerMessagingSendClientService(clientSessions, supervisor));
        // Messaging to a filter uses the session index to find sessions and the service locator to
        // send to them.
        services.add(
            ServerServices.PEER_MESSAGING_SEND_FILTER,
            new PeerMessagingSendToFilterService(supervisor, sessionIndex, serviceLocator));
        // FetchJmxValuesService.ENABLED is a static flag on that class. When it is false,
        // FETCH_JMX_VALUES gets no registration in either registry from this class.
        if (FetchJmxValuesService.ENABLED) {
            // One instance, backed by a JmxServicesImpl built from the server configuration, is
            // shared by both registries.
            final FetchJmxValuesService fetchJmxService = new FetchJmxValuesService(new JmxServicesImpl(serverConfig));
            services.add(CommonServices.FETCH_JMX_VALUES, fetchJmxService);
            commonRegistry.add(CommonServices.FETCH_JMX_VALUES, fetchJmxService);
        }
        // Receiver for filter responses, registered only for peers.
        services.add(
            CommonServices.FILTER_RESPONSE,
            new ClusteringMessagingServices.FilterResponseResultReceiver());

        // Adds the per-session and per-filter client control and subscription handlers to the peer
        // registry.
        addSingleServerClusteringServices(services, clientSessions, sessionIndex, serverTopicSelectorParser);

        // peer gateway client requests
        services.add(
            ServerServices.PEER_GATEWAY_CLIENT_REQUEST,
            new PeerGatewayClientRequestService(clientSessions, gatewayServices));
        // The registration, deregistration and event handlers all share the same
        // sessionEventServices, so registrations made by one peer are seen by the event handler.
        services.add(ServerServices.PEER_SESSION_EVENT_REGISTRATION, new PeerSessionEventRegistrationService(sessionEventServices));
        services.add(ServerServices.PEER_SESSION_EVENT_DEREGISTRATION, new PeerSessionEventDeregistrationService(sessionEventServices));
        services.add(ServerServices.PEER_SESSION_EVENT, new PeerSessionEventService(sessionEventServices));

        // The MQTT take-over handler is built over the local session index, and this one instance
        // is registered in both registries.
        final MQTTSessionTakeOverService mqttSessionTakeOverService = new MQTTSessionTakeOverService(
            new LocalMQTTSessionTakeOver(sessionIndex));
        services.add(
            ServerServices.MQTT_SESSION_TAKE_OVER,
            mqttSessionTakeOverService);
        // The common registry gets the same take-over instance, so a request handled through
        // either registry acts on the same local session index.
        commonRegistry.add(
            ServerServices.MQTT_SESSION_TAKE_OVER,
            mqttSessionTakeOverService);

        // The entity class metrics handler is shared by both registries and reads from the
        // supplied metricsServices.
        final GetMeasuredEntityClassMetricsService entityClassMetricsService = new GetMeasuredEntityClassMetricsService(
            metricsServices);
        services.add(CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS, entityClassMetricsService);
        commonRegistry.add(CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS, entityClassMetricsService);

        // These handlers go into commonRegistry only, so the adapter built below cannot dispatch
        // them for a peer session.
        addCommonHandlers(
                commonRegistry,
                securityServices,
                topicViewServices,
                sessionMetricCollectorServices,
                topicMetricCollectorServices,
                remoteServerServices,
                gatewayServices,
                branchMappingTableServices,
                metricAlertServices);

        // Built last, after every peer registration, because the registry it wraps is complete at
        // this point and nothing adds to it afterwards. It pairs the registry with the definitions
        // and serialisers used to decode commands and a new ClusterPeerSessionServiceContext.
        adapter = new ServiceAdapter<>(
            services,
            serviceDefinitions,
            serialisers,
            new ClusterPeerSessionServiceContext());
    }

    /**
     * @param services the service registry
     * @param clientSessions the client sessions
     * @param sessionIndex the session index
     * @param serverTopicSelectorParser the selector parser
     */
    private static void addSingleServerClusteringServices(
            final Registry<ClusterPeerSession> services,
            final ClientSessions clientSessions,
            final SessionIndex sessionIndex,
            final ServerTopicSelectorParser serverTopicSelectorParser) {

        // A single NullClientControlClusteringStrategies instance is shared by every handler and
        // by the ClientServices built in this method.
        final ControlClientClusteringStrategies singleServerClusteringStrategy
                = new NullClientControlClusteringStrategies();

        // The single-session handlers below (close, revoke, conflation, roles, get and set
        // properties) all work on sessions looked up through clientSessions.
        services.add(
                CommonServices.CLOSE_CLIENT,
                new CloseClientService(clientSessions, singleServerClusteringStrategy));
        services.add(
                CommonServices.REVOKE_AUTHENTICATION,
                new RevokeAuthenticationService(clientSessions, singleServerClusteringStrategy));
        services.add(
                CommonServices.SET_CLIENT_CONFLATION,
                new SetClientQueueConflationService(clientSessions, singleServerClusteringStrategy));
        services.add(
                CommonServices.CHANGE_AUTHORISATION_ROLES,
                new ChangeAuthorisationRolesService(clientSessions, singleServerClusteringStrategy));
        services.add(
                CommonServices.GET_SESSION_PROPERTIES,
                new GetSessionPropertiesService(clientSessions, singleServerClusteringStrategy));
        services.add(
                CommonServices.SET_SESSION_PROPERTIES,
                new SetSessionPropertiesService(clientSessions, singleServerClusteringStrategy));

        // The filter forms work on sessions selected through sessionIndex. Conflation by filter
        // receives clientSessions as well.
        services.add(
                CommonServices.CLOSE_CLIENT_FILTER,
                new CloseClientFilterService(sessionIndex, singleServerClusteringStrategy));
        services.add(
                CommonServices.SET_CLIENT_CONFLATION_FILTER,
                new SetClientQueueConflationFilterService(
                        sessionIndex,
                        clientSessions,
                        singleServerClusteringStrategy));
        services.add(
                CommonServices.SET_SESSION_PROPERTIES_FILTER,
                new SetSessionPropertiesFilterService(sessionIndex, singleServerClusteringStrategy));
        services.add(
                CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER,
                new ChangeAuthorisationRolesFilterService(sessionIndex, singleServerClusteringStrategy));

        // Session fetch queries the session index.
        services.add(CommonServices.SESSION_FETCH, new SessionFetchService(sessionIndex, singleServerClusteringStrategy));

        // One ClientServices instance backs every subscription handler below, combining
        // clientSessions, the selector parser, the session index and the shared strategy.
        final ClientServices clientServices = new ReplicationClientServicesImpl(
            clientSessions,
            serverTopicSelectorParser,
            sessionIndex,
            singleServerClusteringStrategy);
        // Subscribe and unsubscribe by session ID.
        services.add(
                CommonServices.SUBSCRIBE_CONTROL,
                new SubscriptionControlService(clientServices));
        services.add(
                CommonServices.UNSUBSCRIBE_CONTROL,
                new UnsubscriptionControlService(clientServices));
        // Subscribe and unsubscribe by session filter.
        services.add(
                CommonServices.FILTER_SUBSCRIBE,
                new SubscriptionControlFilterService(clientServices));
        services.add(
                CommonServices.FILTER_UNSUBSCRIBE,
                new UnsubscriptionControlFilterService(clientServices));
        // Removing all subscriptions, by session and by filter.
        services.add(
                CommonServices.UNSUBSCRIBE_ALL_CONTROL,
                new UnsubscribeAllControlService(clientServices));
        services.add(
                CommonServices.UNSUBSCRIBE_ALL_BY_FILTER,
                new UnsubscribeAllByFilterService(clientServices));
        // Selector lookups go through the same ClientServices.
        services.add(
                CommonServices.GET_SELECTORS,
                new GetSelectorsService(clientServices));
    }

    /**
     * @param services the services
     * @param securityServices
     * @param topicViewServices
     * @param sessionMetricCollectorServices
     * @param topicMetricCollectorServices
     * @param remoteServerServices
     * @param gatewayServices
     * @param branchMappingTableServices
     */
    private static void addCommonHandlers(
        final Registry<SessionDescription> services,
        SecurityServices securityServices,
        TopicViewServices topicViewServices,
        SessionMetricCollectorServices sessionMetricCollectorServices,
        TopicMetricCollectorServices topicMetricCollectorServices,
        RemoteServerServices remoteServerServices,
        GatewayServices gatewayServices,
        BranchMappingTableServices branchMappingTableServices,
        MetricAlertServices metricAlertServices) {

        // Both security handlers share securityServices: one updates the security store and the
        // other updates system authentication.
        services.add(
            CommonServices.UPDATE_SECURITY,
            new UpdateSecurityService(securityServices));

        services.add(
            CommonServices.UPDATE_SYSTEM_AUTHENTICATION,
            new UpdateSystemAuthenticationService(securityServices));

        // Create and remove for topic views share topicViewServices.
        services.add(
            CommonServices.CREATE_TOPIC_VIEW,
            new CreateTopicViewService(topicViewServices));

        services.add(
            CommonServices.REMOVE_TOPIC_VIEW,
            new RemoveTopicViewService(topicViewServices));

        // Put and remove for session metric collectors share sessionMetricCollectorServices.
        services.add(
            CommonServices.PUT_SESSION_METRIC_COLLECTOR,
            new PutSessionMetricCollectorService(sessionMetricCollectorServices));

        services.add(
            CommonServices.REMOVE_SESSION_METRIC_COLLECTOR,
            new RemoveSessionMetricCollectorService(sessionMetricCollectorServices));

        // Put and remove for topic metric collectors share topicMetricCollectorServices.
        services.add(
            CommonServices.PUT_TOPIC_METRIC_COLLECTOR,
            new PutTopicMetricCollectorService(topicMetricCollectorServices));

        services.add(
            CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR,
            new RemoveTopicMetricCollectorService(topicMetricCollectorServices));

        // Create and remove for remote servers share remoteServerServices.
        services.add(
            CommonServices.CREATE_REMOTE_SERVER,
            new CreateRemoteServerService(remoteServerServices));
        services.add(
            CommonServices.REMOVE_REMOTE_SERVER,
            new RemoveRemoteServerService(remoteServerServices));

        // All six gateway handlers share gatewayServices: registration, validation, client
        // registration, configuration saving, client removal and client detail listing.
        services.add(
            CommonServices.GATEWAY_REGISTRATION,
            new GatewayRegistrationService(gatewayServices));
        services.add(
            CommonServices.GATEWAY_VALIDATION,
            new GatewayValidationService(gatewayServices));
        services.add(
            CommonServices.REGISTER_GATEWAY_CLIENT,
            new RegisterGatewayClientService(gatewayServices));
        services.add(
            CommonServices.GATEWAY_SAVE_CONFIGURATION,
            new GatewaySaveConfigurationService(gatewayServices));
        services.add(
            CommonServices.REMOVE_GATEWAY_CLIENT,
            new RemoveGatewayClientService(gatewayServices));
        services.add(
            CommonServices.GET_GATEWAY_CLIENT_DETAIL_LIST,
            new GetGatewayClientDetailListService(gatewayServices));
        // Branch mapping tables can only be put through this registry; no remove handler is
        // registered here.
        services.add(
            CommonServices.PUT_BRANCH_MAPPING_TABLE,
            new PutBranchMappingTableService(branchMappingTableServices));

        // Set, remove and list for metric alerts share metricAlertServices.
        services.add(
            CommonServices.SET_METRIC_ALERT,
            new SetMetricAlertService(metricAlertServices));

        services.add(
            CommonServices.REMOVE_METRIC_ALERT,
            new RemoveMetricAlertService(metricAlertServices));

        services.add(
            CommonServices.LIST_METRIC_ALERTS,
            new ListMetricAlertsService(metricAlertServices));
    }

    @Override
    public final ServiceAdapter<ClusterPeerSession> getAdapter() {
        // Returns the adapter assigned once in the constructor.
        return adapter;
    }

    /**
     * @return the common commands service registry.
     */
    @Override
    public final ServiceRegistry<SessionDescription> getCommonRegistry() {
        // Exposed through the ServiceRegistry interface, which is used here only for get.
        // Registry.add has package access, so callers outside this package cannot add services
        // through it.
        return commonRegistry;
    }

    /**
     * A service registry of stable services.
     *
     */
    protected static final class Registry<S> implements ServiceRegistry<S> {

        /**
         * Slot index is a service definition's numeric ID; each element is the logging wrapper
         * rather than the raw service.
         */
        private final ExpandableArray<Service<?, ?, ? super S>> services = new ExpandableArray<>();

        <C, R> void add(ServiceDefinition<C, R> definition, Service<C, R, ? super S> service) {
            // Stores by definition.getID(), so a second add with the same definition replaces the
            // first one in that slot. The service is wrapped with LoggingService.create before it
            // is stored.
            services.set(definition.getID(), LoggingService.create(service));
        }

        @Override
        public Service<?, ?, ? super S> get(int serviceId) {
            // Looks up purely by numeric ID, the same index add used.
            return services.get(serviceId);
        }

    }

}
