/*
 * Builds the command services a server answers on a connection from a cluster peer, filling two
 * registries once in the constructor. The peer registry, typed for ClusterPeerSession, receives
 * forwarding, replication-stream, serialised-object, authentication, missing-topic,
 * peer-messaging, session-event, MQTT take-over, metrics and single-server client-control
 * services, and is then wrapped in the ServiceAdapter returned by getAdapter. The common registry,
 * typed for SessionDescription, receives the security, topic-view, metric-collector,
 * remote-server, gateway, branch-mapping and metric-alert handlers plus four services shared with
 * the peer registry, and is returned by getCommonRegistry. A subclass can inject extra services
 * through the hook taken by the protected constructor. Both registries are the nested Registry,
 * which stores each service wrapped for logging in a slot indexed by its definition ID.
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
 * The services provided on a cluster peer connection.
 *
 */
@Immutable
public class BasicClusterPeerConnectionCommandServices implements ClusterPeerConnectionCommandServices {

    /**
     * Dispatch point for commands arriving from a peer; it is built over the peer registry
     * together with the service definitions, the serialisers and a
     * ClusterPeerSessionServiceContext, so the peer registry itself is not kept as a field and is
     * reachable only through this adapter.
     */
    private final ServiceAdapter<ClusterPeerSession> adapter;

    /**
     * Registry handed out by getCommonRegistry; its services take a SessionDescription rather than
     * a ClusterPeerSession, and it holds the common handlers plus the forwarding, JMX, MQTT
     * take-over and measured-entity-metrics services.
     */
    private final Registry<SessionDescription> commonRegistry;

    /**
     * Constructor.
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
        // Delegates with a hook that adds nothing, so the registries hold only the services listed
        // in the protected constructor. The two parameter lists differ in order: the public one
        // takes serverConfig and metricsServices before clientSessions, while the protected one
        // takes clientSessions first and the hook right after metricsServices, so this call
        // reorders the arguments.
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
            (c, r) -> {

            },
            sessionIdGenerator,
            prometheusMetricsServices,
            sessionEventServices,
            metricAlertServices);
    }

    /**
     * Constructor.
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
        BiConsumer<Registry<SessionDescription>, Registry<ClusterPeerSession>> addServices,
        SessionIdGenerator sessionIdGenerator,
        PrometheusMetricsServices prometheusMetricsServices,
        ReplicationSessionEventServices sessionEventServices,
        MetricAlertServices metricAlertServices) {

        // Peer registry; it stays local to the constructor and ends up inside the adapter.
        final Registry<ClusterPeerSession> services = new Registry<>();
        commonRegistry = new Registry<SessionDescription>();

        // Forwards commands using the registry passed in from outside, not either registry built
        // here, together with the definitions and serialisers used to read the forwarded command.
        final ForwardingCommandService forwardingCommandService =
            new ForwardingCommandService(
                serviceRegistry,
                serviceDefinitions,
                serialisers);
        // The same forwarding instance goes into both registries; each add wraps it separately, so
        // each registry holds its own logging wrapper around one shared service.
        services.add(ServerServices.FORWARDING_COMMAND_SERVICE, forwardingCommandService);
        commonRegistry.add(ServerServices.FORWARDING_COMMAND_SERVICE, forwardingCommandService);

        // Metrics are answered on the peer registry only; the common registry gets no GET_METRICS
        // entry.
        services.add(CommonServices.GET_METRICS, new GetMetricsService(prometheusMetricsServices));

        // The subclass hook runs after forwarding and metrics are registered and before everything
        // else; since a slot is chosen by definition ID, any later add below for a definition the
        // hook also used writes the same slot as the hook's entry.
        addServices.accept(commonRegistry, services);

        // The replication-stream receivers take no constructor arguments and are registered on the
        // peer registry only.
        services.add(ServerServices.PARTITION_EVENT, new PartitionEventService());
        services.add(
            ServerServices.REPLICATION_STREAM_TOPIC_ADDED,
            new ReplicationTopicAddedService());
        services.add(
            ServerServices.REPLICATION_STREAM_TOPIC_ADDED_WITH_VALUE,
            new ReplicationTopicAddedWithValueService());
        services.add(
            ServerServices.REPLICATION_STREAM_TOPIC_REMOVED,
            new ReplicationTopicRemovedService());

        // The serialised-object send and remove receivers form a pair on the peer registry, again
        // built with no arguments.
        services.add(ServerServices.SEND_SERIALISED_OBJECT, new SendSerialisedObjectService());
        services.add(ServerServices.REMOVE_SERIALISED_OBJECT, new RemoveSerialisedObjectService());

        // Peer authentication requests are checked through the server's AuthenticationManager.
        services.add(
            ServerServices.PEER_AUTHENTICATOR,
            new PeerAuthenticatorService(authenticationManager));

        // If one server does not have a topic it asks another server whether it has it
        services.add(
            ServerServices.PEER_HANDLE_MISSING_TOPIC,
            new PeerHandleMissingTopicService(
                topicTree,
                missingTopicNotifierFactory,
                serverTopicSelectorParser,
                serverConfig,
                sessionIdGenerator));

        // Peer-to-peer messaging comes in three forms: a send routed through the control
        // load-balancer pool and control registry, a send to one client looked up in
        // clientSessions, and a send to a session filter resolved through sessionIndex and the
        // one-way service locator; the latter two share the timeout supervisor.
        services.add(ServerServices.PEER_MESSAGING_SEND,
            new PeerMessagingSendService(
                controlLoadBalancerPool,
                controlRegistry));
        services.add(ServerServices.PEER_MESSAGING_SEND_CLIENT,
            new PeerMessagingSendClientService(
                clientSessions,
                supervisor));
        services.add(ServerServices.PEER_MESSAGING_SEND_FILTER,
            new PeerMessagingSendToFilterService(supervisor, sessionIndex, serviceLocator));

        // One JMX service is built from serverConfig and registered in both registries, so peers
        // and common callers read JMX values through the same instance.
        FetchJmxValuesService fetchJmxService = new FetchJmxValuesService(new JmxServicesImpl(serverConfig));
        services.add(
            CommonServices.FETCH_JMX_VALUES,
            fetchJmxService);
        commonRegistry.add(
            CommonServices.FETCH_JMX_VALUES,
            fetchJmxService);

        // Receiver for the results of filter-based requests, registered on the peer registry only.
        services.add(
            CommonServices.FILTER_RESPONSE,
            new ClusteringMessagingServices.FilterResponseResultReceiver());

        // Client-control services that act on this server's sessions are added to the peer
        // registry only; the common registry is not passed in.
        addSingleServerClusteringServices(services, clientSessions, sessionIndex, serverTopicSelectorParser);

        // Gateway client requests from peers use clientSessions to find the target session and
        // gatewayServices to carry out the request.
        services.add(
            ServerServices.PEER_GATEWAY_CLIENT_REQUEST,
            new PeerGatewayClientRequestService(clientSessions, gatewayServices));

        // Session Event services
        services.add(
            ServerServices.PEER_SESSION_EVENT_REGISTRATION,
            new PeerSessionEventRegistrationService(sessionEventServices));
        // Registration, deregistration and delivery of session events all share one
        // sessionEventServices, so state set up by a registration is visible to the later event
        // and deregistration services.
        services.add(
            ServerServices.PEER_SESSION_EVENT_DEREGISTRATION,
            new PeerSessionEventDeregistrationService(sessionEventServices));
        services.add(
            ServerServices.PEER_SESSION_EVENT,
            new PeerSessionEventService(sessionEventServices));

        // The MQTT take-over acts on sessions found through sessionIndex, and the one instance is
        // registered in both registries.
        var mqttSessionTakeOverService =
            new MQTTSessionTakeOverService(new LocalMQTTSessionTakeOver(sessionIndex));

        services.add(
            ServerServices.MQTT_SESSION_TAKE_OVER,
            mqttSessionTakeOverService);

        commonRegistry.add(
            ServerServices.MQTT_SESSION_TAKE_OVER,
            mqttSessionTakeOverService);

        // Like JMX, one measured-entity-class metrics service backs both registries.
        var measuredEntityClassMetricsService =
            new GetMeasuredEntityClassMetricsService(metricsServices);

        services.add(
            CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS,
            measuredEntityClassMetricsService);

        commonRegistry.add(
            CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS,
            measuredEntityClassMetricsService);

        // The common handlers are added last, and only to commonRegistry, so none of them is
        // reachable through the peer adapter.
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

        // The adapter is created only after every add on the peer registry has run, so it is
        // handed a fully populated registry.
        adapter = new ServiceAdapter<>(
            services,
            serviceDefinitions,
            serialisers,
            new ClusterPeerSessionServiceContext());
    }

    /**
     * Registers the client-control services on the peer registry. The per-session ones work from
     * clientSessions and the filter ones from sessionIndex; the conflation filter uses both.
     */
    private static void addSingleServerClusteringServices(
        Registry<ClusterPeerSession> services,
        ClientSessions clientSessions,
        SessionIndex sessionIndex,
        ServerTopicSelectorParser topicSelectorParser) {

        // A single strategy instance is shared by all the services.
        ControlClientClusteringStrategies singleServerClusteringStrategy =
            new NullClientControlClusteringStrategies();

        // None of these services is placed in commonRegistry; the per-session ones read
        // clientSessions and the filter ones read sessionIndex, and every one receives the null
        // clustering strategy rather than a cluster-wide one.
        services.add(
            CommonServices.CLOSE_CLIENT,
            new CloseClientService(clientSessions, singleServerClusteringStrategy));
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
        services.add(
            CommonServices.CLOSE_CLIENT_FILTER,
            new CloseClientFilterService(sessionIndex, singleServerClusteringStrategy));
        // The conflation filter service is the only one here given both sessionIndex and
        // clientSessions, matching the method's description.
        services.add(
            CommonServices.SET_CLIENT_CONFLATION_FILTER,
            new SetClientQueueConflationFilterService(sessionIndex, clientSessions,
                singleServerClusteringStrategy));
        services.add(
            CommonServices.SET_SESSION_PROPERTIES_FILTER,
            new SetSessionPropertiesFilterService(sessionIndex, singleServerClusteringStrategy));
        services.add(
            CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER,
            new ChangeAuthorisationRolesFilterService(sessionIndex, singleServerClusteringStrategy));
        // Session fetch resolves its sessions through sessionIndex, like the other filter
        // services.
        services.add(
            CommonServices.SESSION_FETCH,
            new SessionFetchService(sessionIndex, singleServerClusteringStrategy));
        services.add(
            CommonServices.REVOKE_AUTHENTICATION,
            new RevokeAuthenticationService(clientSessions, singleServerClusteringStrategy));

        // These act through client services that reach the sessions of this server only.
        final ClientServices clientServices = new ReplicationClientServicesImpl(
            clientSessions,
            topicSelectorParser,
            sessionIndex,
            singleServerClusteringStrategy);
        // The seven subscription services below all go through the single clientServices built
        // above rather than through clientSessions or sessionIndex directly.
        services.add(
            CommonServices.SUBSCRIBE_CONTROL,
            new SubscriptionControlService(clientServices));
        services.add(
            CommonServices.UNSUBSCRIBE_CONTROL,
            new UnsubscriptionControlService(clientServices));
        services.add(
            CommonServices.FILTER_SUBSCRIBE,
            new SubscriptionControlFilterService(clientServices));
        services.add(
            CommonServices.FILTER_UNSUBSCRIBE,
            new UnsubscriptionControlFilterService(clientServices));
        services.add(
            CommonServices.UNSUBSCRIBE_ALL_CONTROL,
            new UnsubscribeAllControlService(clientServices));
        services.add(
            CommonServices.UNSUBSCRIBE_ALL_BY_FILTER,
            new UnsubscribeAllByFilterService(clientServices));
        services.add(
            CommonServices.GET_SELECTORS,
            new GetSelectorsService(clientServices));
    }

    /**
     * Adds twenty handlers to the registry passed in, two each for security, topic views, session
     * metric collectors, topic metric collectors and remote servers, six for gateways, one for
     * branch mapping tables and three for metric alerts; the constructor passes only
     * commonRegistry, so these are served to SessionDescription callers and never through the peer
     * adapter.
     */
    private static void addCommonHandlers(Registry<SessionDescription> services,
        SecurityServices securityServices,
        TopicViewServices topicViewServices,
        SessionMetricCollectorServices sessionMetricCollectorServices,
        TopicMetricCollectorServices topicMetricCollectorServices,
        RemoteServerServices remoteServerServices,
        GatewayServices gatewayServices,
        BranchMappingTableServices branchMappingTableServices,
        MetricAlertServices metricAlertServices) {
        // The security update and system authentication update both act on the same
        // securityServices.
        services.add(
            CommonServices.UPDATE_SECURITY,
            new UpdateSecurityService(securityServices));
        services.add(
            CommonServices.UPDATE_SYSTEM_AUTHENTICATION,
            new UpdateSystemAuthenticationService(securityServices));

        // Topic view creation and removal share topicViewServices.
        services.add(
            CommonServices.CREATE_TOPIC_VIEW,
            new CreateTopicViewService(topicViewServices));
        services.add(
            CommonServices.REMOVE_TOPIC_VIEW,
            new RemoveTopicViewService(topicViewServices));

        // Session metric collectors are put and removed through one
        // sessionMetricCollectorServices.
        services.add(
            CommonServices.PUT_SESSION_METRIC_COLLECTOR,
            new PutSessionMetricCollectorService(sessionMetricCollectorServices));
        services.add(
            CommonServices.REMOVE_SESSION_METRIC_COLLECTOR,
            new RemoveSessionMetricCollectorService(sessionMetricCollectorServices));

        // Topic metric collectors follow the same put and remove pairing over
        // topicMetricCollectorServices.
        services.add(
            CommonServices.PUT_TOPIC_METRIC_COLLECTOR,
            new PutTopicMetricCollectorService(topicMetricCollectorServices));
        services.add(
            CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR,
            new RemoveTopicMetricCollectorService(topicMetricCollectorServices));

        // Remote server creation and removal share remoteServerServices.
        services.add(
            CommonServices.CREATE_REMOTE_SERVER,
            new CreateRemoteServerService(remoteServerServices));
        services.add(
            CommonServices.REMOVE_REMOTE_SERVER,
            new RemoveRemoteServerService(remoteServerServices));

        // All six gateway handlers wrap the same gatewayServices, which the constructor also gives
        // to the peer gateway client request service.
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
        // Branch mapping tables are only put here; no remove handler is registered.
        services.add(
            CommonServices.PUT_BRANCH_MAPPING_TABLE,
            new PutBranchMappingTableService(branchMappingTableServices));

        // Metric alerts are set, removed and listed through one metricAlertServices.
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
        // Returns the adapter built at the end of the constructor; being final, subclasses cannot
        // substitute another.
        return adapter;
    }

    @Override
    public final ServiceRegistry<SessionDescription> getCommonRegistry() {
        // Returns the common registry typed as the ServiceRegistry interface, so callers see the
        // nested Registry through that interface only.
        return commonRegistry;
    }

    /**
     * ServiceRegistry held in an ExpandableArray indexed by service definition ID; S is the
     * session type a service receives, and a service whose session type is a supertype of S can be
     * stored.
     */
    protected static final class Registry<S> implements ServiceRegistry<S> {

        /**
         * Slot i holds the logging-wrapped service whose definition ID is i.
         */
        private final ExpandableArray<Service<?, ?, ? super S>> services = new ExpandableArray<>();

        <C, R> void add(ServiceDefinition<C, R> definition, Service<C, R, ? super S> service) {
            // Every service is stored wrapped by LoggingService, so get returns the wrapper
            // rather than the instance passed in. The slot index is the definition's ID, so two
            // definitions with the same ID share one slot.
            services.set(definition.getID(), LoggingService.create(service));
        }

        @Override
        public Service<?, ?, ? super S> get(int serviceId) {
            // Looks the service up by the same definition ID used in add, returning the
            // LoggingService wrapper rather than the instance that was registered.
            return services.get(serviceId);
        }
    }
}
