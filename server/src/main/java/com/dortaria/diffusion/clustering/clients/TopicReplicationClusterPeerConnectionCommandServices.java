package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.listeners.ReplicationSessionEventServices;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.gateway.GatewayServices;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.replication.topic.services.OwnedTopicRemovalService;
import com.dortaria.diffusion.replication.topic.services.OwnedTopicsRemovalService;
import com.dortaria.diffusion.replication.topic.services.QueryClusterTopicRemovalStateService;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.servers.RemoteServerServices;
import com.dortaria.diffusion.service.MetricAlertServices;
import com.dortaria.diffusion.service.PrometheusMetricsServices;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableServices;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorServices;
import com.dortaria.diffusion.statistics.metrics.MetricsServices;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topic.ReplicationTopicServices;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topic.mqtt.ForwardedMQTTPublishService;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;

import net.jcip.annotations.Immutable;

/**
 * Specific overrides for topic replication cluster peer services.
 */
@Immutable
public final class TopicReplicationClusterPeerConnectionCommandServices extends BasicClusterPeerConnectionCommandServices {

    /**
     * Constructor.
     *
     * @param serialisers - factory for the serialisation contexts.
     * @param serviceRegistry - registry of all service registries.
     * @param serviceDefinitions - registry of services.
     * @param authenticationManager - Authentication manager in the system
     * @param topicServices - topic services for the server (and dependecies).
     * @param topicTree - the actual data structure used by the server.
     * @param topicRemovalContext - context for topic removal information
     * @param topicSelectorParser - Parser for checking selectors on topics
     * @param securityServices - security services used by this server
     * @param topicViewServices - Services for registering topic views
     * @param sessionMetricCollectorServices - Services for session metric collection
     * @param topicMetricCollectorServices - Service for topic metric collection
     * @param remoteServerServices - Service for remote servers.
     * @param gatewayServices - Service for gateways
     * @param branchMappingTableServices - Service for branch mapping tables
     * @param missingTopicNotifierFactory - notifier for missing topics
     * @param controlLoadBalancerPool - load balancer pool for streams from control.
     * @param controlRegistry - registry of registers for control commands.
     * @param supervisor - for control streams - will be supervisable.
     * @param sessionIndex - the search structure for the session property cached index
     * @param serviceLocator - service locator for this server.
     * @param serverConfig - the server configuration
     * @param clientSessions - The client sessions registry
     * @param forwardedMQTTPublishService - forward MQTT publishes
     * @param metricsServices - metrics services
     * @param sessionIdGenerator - The session id generator
     * @param prometheusMetricsServices - Prometheus metric services
     * @param sessionEventServices - Services for session property listeners
     * @param metricAlertServices - Services for metric alerts
     */
    public TopicReplicationClusterPeerConnectionCommandServices(
        SerialisationContext serialisers,
        ServiceRegistry<SessionDescription> serviceRegistry,
        ServiceDefinitionRegistry serviceDefinitions,
        AuthenticationManager authenticationManager,
        TopicServices topicServices,
        TopicTree topicTree,
        TopicRemovalContext topicRemovalContext,
        ServerTopicSelectorParser topicSelectorParser,
        SecurityServices securityServices,
        TopicViewServices topicViewServices,
        SessionMetricCollectorServices sessionMetricCollectorServices,
        TopicMetricCollectorServices topicMetricCollectorServices,
        RemoteServerServices remoteServerServices,
        GatewayServices gatewayServices,
        BranchMappingTableServices branchMappingTableServices,
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
        ControlRegistry controlRegistry,
        TimeoutSupervisor supervisor,
        SessionIndex sessionIndex,
        OneWayServiceLocator serviceLocator,
        ServerConfig serverConfig,
        ClientSessions clientSessions,
        ForwardedMQTTPublishService forwardedMQTTPublishService,
        MetricsServices metricsServices,
        SessionIdGenerator sessionIdGenerator,
        PrometheusMetricsServices prometheusMetricsServices,
        ReplicationSessionEventServices sessionEventServices,
        MetricAlertServices metricAlertServices) {
        super(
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
            (commonRegistry, services) -> {
                OwnedTopicRemovalService removalService = new OwnedTopicRemovalService(
                    (ReplicationTopicServices) topicServices);
                services.add(ServerServices.OWNED_TOPIC_REMOVAL, removalService);
                commonRegistry.add(
                    ServerServices.OWNED_TOPIC_REMOVAL,
                    removalService);
                OwnedTopicsRemovalService selectorRemovalService = new OwnedTopicsRemovalService(
                    (ReplicationTopicServices) topicServices, topicSelectorParser);
                services.add(ServerServices.OWNED_TOPICS_REMOVAL, selectorRemovalService);
                commonRegistry.add(ServerServices.OWNED_TOPICS_REMOVAL, selectorRemovalService);

                QueryClusterTopicRemovalStateService queryClusterTopicRemovalStateService =
                    new QueryClusterTopicRemovalStateService(topicTree, topicRemovalContext);
                services.add(ServerServices.QUERY_CLUSTER_TOPIC_REMOVAL_STATE, queryClusterTopicRemovalStateService);
                commonRegistry.add(
                    ServerServices.QUERY_CLUSTER_TOPIC_REMOVAL_STATE,
                    queryClusterTopicRemovalStateService);

                services.add(ServerServices.FORWARD_MQTT_PUBLISH, forwardedMQTTPublishService);
                commonRegistry.add(ServerServices.FORWARD_MQTT_PUBLISH, forwardedMQTTPublishService);
            },
            sessionIdGenerator,
            prometheusMetricsServices,
            sessionEventServices,
            metricAlertServices);
    }
}
