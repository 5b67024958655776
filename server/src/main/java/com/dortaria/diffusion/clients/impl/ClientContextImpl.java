/*
 * Holds, unchanged after construction, the shared services that each session reads through the
 * ClientContext interface. Most fields are stored exactly as passed in. Two are built in the
 * constructor: a change-principal validator made from the authentication manager and default
 * roles, and the global control point for the queue event handler, taken from the control
 * registry. Queue event bindings are chosen per call by combining that control point with a load
 * balancer from a pool keyed by session id. Journal formatting is passed through to the action
 * journaler.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.service.wiring.ServiceWiringFactory;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.mqtt.sessiontakeover.MQTTSessionTakeOver;
import com.dortaria.diffusion.replication.session.SessionReplicationStrategy;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRoles;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouter;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A context for a user within the overall system.
 */
@Immutable
final class ClientContextImpl implements ClientContext {

    private final ChangePrincipalValidator changePrincipalValidator;
    private final ServiceWiringFactory serviceWiringFactory;
    private final CommonThreadPools threadPools;
    /**
     * Obtained from the registry once at construction and reused by every
     * getQueueEventControlBinding call.
     */
    private final ControlRegistry.GlobalControlPoint<QueueEventRequest, Void> queueEventControlPoint;
    /**
     * Looked up per client in getQueueEventControlBinding, keyed by the client's session id
     * together with the queue event control point.
     */
    private final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool;
    private final CloseLogger closeLogger;
    private final SessionReplicationStrategy sessionReplicationStrategy;
    private final String serverName;
    private final SessionIndex sessionIndex;
    private final SessionEventNotifier sessionEventNotifier;
    private final ServiceMessageHandler<ClientSession> serviceMessageHandler;
    private final ServerTopicSelectorParser topicSelectorParser;
    private final MissingTopicNotifierFactory missingTopicNotifierFactory;
    private final LifecycleNotification lifecycleNotification;
    private final SessionMetrics globalSessionMetrics;
    private final TimeoutSupervisor timeoutSupervisor;
    private final MQTTTopicUpdateRouter mqttTopicUpdateRouter;
    private final MQTTSessionTakeOver mqttSessionTakeOver;
    private final long serverInstance;
    private final ActionJournaler actionJournaler;


    /**
     * The authentication manager, default roles and control registry are not kept as fields. They
     * are used only to build the validator and the control point below. The
     * serviceTopicMessageHandler parameter is the value returned by getServiceMessageHandler.
     */
    ClientContextImpl(
            final AuthenticationManager authenticationManager,
            final ServiceWiringFactory serviceWiringFactory,
            final CommonThreadPools threadPools,
            final ControlRegistry controlRegistry,
            final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
            final CloseLogger closeLogger,
            final SessionReplicationStrategy sessionReplicationStrategy,
            final ServiceMessageHandler<ClientSession> serviceTopicMessageHandler,
            final String serverName,
            final SessionIndex sessionIndex,
            final SessionEventNotifier sessionEventNotifier,
            final ServerTopicSelectorParser topicSelectorParser,
            final MissingTopicNotifierFactory missingTopicNotifierFactory,
            final LifecycleNotification lifecycleNotification,
            final DefaultRoles defaultRoles,
            final SessionMetrics globalSessionMetrics,
            final TimeoutSupervisor timeoutSupervisor,
            final MQTTTopicUpdateRouter mqttTopicUpdateRouter,
            final MQTTSessionTakeOver mqttSessionTakeOver,
            final long serverInstance,
            final ActionJournaler actionJournaler) {

        this.serviceWiringFactory = serviceWiringFactory;
        this.threadPools = threadPools;
        this.sessionReplicationStrategy = sessionReplicationStrategy;
        this.controlLoadBalancerPool = controlLoadBalancerPool;
        this.closeLogger = closeLogger;
        this.serviceMessageHandler = serviceTopicMessageHandler;
        this.serverName = serverName;
        this.sessionIndex = sessionIndex;
        this.sessionEventNotifier = sessionEventNotifier;
        this.topicSelectorParser = topicSelectorParser;
        this.missingTopicNotifierFactory = missingTopicNotifierFactory;
        this.lifecycleNotification = lifecycleNotification;
        this.globalSessionMetrics = globalSessionMetrics;
        this.timeoutSupervisor = timeoutSupervisor;
        this.mqttTopicUpdateRouter = mqttTopicUpdateRouter;
        this.mqttSessionTakeOver = mqttSessionTakeOver;
        this.serverInstance = serverInstance;
        this.actionJournaler = actionJournaler;
        // Built here rather than supplied, so the validator is always tied to the same
        // authentication manager and default roles this context was constructed with.
        this.changePrincipalValidator = new ChangePrincipalValidatorImpl(authenticationManager, defaultRoles);
        // Taken from the registry during construction, so the control point for
        // QUEUE_EVENT_HANDLER exists before any session asks for a binding.
        this.queueEventControlPoint = controlRegistry.ensureGlobalControlPoint(CommonServices.QUEUE_EVENT_HANDLER);
    }

    /**
     * Like the other getters below, apart from getQueueEventControlBinding and
     * formatJournableProperties, this returns the object fixed at construction, so all sessions
     * sharing this context see the same instance.
     */
    @Override
    public ChangePrincipalValidator getChangePrincipalValidator() {
        return changePrincipalValidator;
    }

    @Override
    public ServiceWiringFactory getServiceWiringFactory() {
        return serviceWiringFactory;
    }

    @Override
    public CommonThreadPools getThreadPools() {
        return threadPools;
    }

    /**
     * The binding is not stored. Each call repeats the pool lookup and the choice, so the result
     * reflects whatever strategy the pool returns at that moment.
     */
    @Override
    public ControlRegistry.Binding<QueueEventRequest, Void> getQueueEventControlBinding(InternalClient client) {
        // The pool is asked with the client's session id and the shared control point. Calls for
        // the same session therefore use the same key, and calls for different sessions may get
        // different strategies.
        final LoadBalancingStrategy<ServiceWiring> loadBalancer =
            controlLoadBalancerPool.get(
                client.getSessionId(),
                queueEventControlPoint);

        // The control point chooses among its bindings using the strategy returned for this
        // session.
        return queueEventControlPoint.chooseBinding(loadBalancer);
    }

    @Override
    public MissingTopicNotifierFactory getMissingTopicNotifierFactory() {
        return missingTopicNotifierFactory;
    }

    @Override
    public CloseLogger getCloseLogger() {
        return closeLogger;
    }

    @Override
    public SessionReplicationStrategy getSessionReplicationStrategy() {
        return sessionReplicationStrategy;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public long getServerInstance() {
        // Returns the number passed to the constructor, with no conversion.
        return serverInstance;
    }

    @Override
    public SessionIndex getSessionIndex() {
        return sessionIndex;
    }

    @Override
    public SessionEventNotifier getSessionEventNotifier() {
        return sessionEventNotifier;
    }

    @Override
    public ServiceMessageHandler<ClientSession> getServiceMessageHandler() {
        return serviceMessageHandler;
    }

    @Override
    public ServerTopicSelectorParser getTopicSelectorParser() {
        return topicSelectorParser;
    }

    @Override
    public LifecycleNotification getLifecycleNotification() {
        return lifecycleNotification;
    }

    @Override
    public SessionMetrics getGlobalSessionMetrics() {
        return globalSessionMetrics;
    }

    @Override
    public TimeoutSupervisor getTimeoutSupervisor() {
        return timeoutSupervisor;
    }

    @Override
    public MQTTTopicUpdateRouter getMQTTTopicUpdateRouter() {
        return mqttTopicUpdateRouter;
    }

    @Override
    public MQTTSessionTakeOver getMQTTSessionTakeOver() {
        return mqttSessionTakeOver;
    }

    @Override
    public ActionJournaler getActionJournaler() {
        return actionJournaler;
    }

    /**
     * Passes the session's properties straight to the action journaler, the same one
     * getActionJournaler returns, and returns its map without changes.
     */
    @Override
    public Map<String, Object> formatJournableProperties(SessionProperties sessionProperties) {
        return actionJournaler.formatJournableProperties(sessionProperties);
    }
}
