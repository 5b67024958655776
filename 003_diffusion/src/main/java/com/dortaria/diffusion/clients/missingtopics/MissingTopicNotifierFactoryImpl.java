package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.fanout.FanOutMissingTopicNotifiers;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.servers.RemoteServerMissingTopicNotifiers;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Contains the logic for asking the control client in this server, and control clients in peer servers, about missing
 * topics.
 *
 */
public class MissingTopicNotifierFactoryImpl implements MissingTopicNotifierFactory {

    private static final Logger LOG = I18nLogger.getLogger(MissingTopicNotifierFactoryImpl.class);

    /**
     * This counts retries after the first send. With the default of 5, a request is sent at most 6
     * times.
     */
    private static final int MISSING_TOPIC_RETRIES =
        Integer.getInteger("diffusion.missingtopicnotification.retries", 5);


    private final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool;
    private final ControlRegistry.PathControlPoints<MissingTopicRequest, Boolean> controlPoint;
    private final FanOutMissingTopicNotifiers fanoutNotifiers;
    private final RemoteServerMissingTopicNotifiers remoteServerNotifiers;

    /**
     * Constructor.
     *
     * @param controlRegistry registration point for control service recipients
     * @param controlLoadBalancerPool for distributing missing topic calls amongst control client service registrants
     * @param fanoutNotifiers for collecting together all locally registered notifiers for local fan-out servers
     * @param remoteServerNotifiers for collecting together all locally registered notifiers for peer servers
     */
    public MissingTopicNotifierFactoryImpl(
        ControlRegistry controlRegistry,
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
        FanOutMissingTopicNotifiers fanoutNotifiers,
        RemoteServerMissingTopicNotifiers remoteServerNotifiers) {

        this.controlLoadBalancerPool = controlLoadBalancerPool;
        this.fanoutNotifiers = fanoutNotifiers;
        this.remoteServerNotifiers = remoteServerNotifiers;

        this.controlPoint = controlRegistry.ensurePathControlPoints(CommonServices.MISSING_TOPIC);
    }

    @Override
    public final MissingTopicNotifier create(
        SessionId origin,
        InternalTopicSelector topicSelector,
        Function<InternalTopicSelector, List<Topic>> topicSelectorSelection) {
        // A notifier for a session on this server uses that session both as the origin and as the
        // handling session.
        return create(origin, origin, topicSelector, topicSelectorSelection);
    }

    @Override
    public final MissingTopicNotifier create(
        Map<String, String> sessionProperties,
        SessionId handlingSession,
        InternalTopicSelector topicSelector,
        Function<InternalTopicSelector, List<Topic>> topicSelectorSelection) {

        // The origin is the session named by the "$SessionId" property. The handling session is
        // the session that delivered the event.
        return create(
            SessionIdImpl.parseString(sessionProperties.get("$SessionId")),
            handlingSession,
            topicSelector,
            topicSelectorSelection);
    }

    /**
     * Creates a notifier for the selector, or returns null if there is nothing to notify. The local notifier is only
     * included if the selector selects no topics.
     */
    protected MissingTopicNotifier create(
        SessionId origin,
        SessionId handlingSession,
        InternalTopicSelector topicSelector,
        Function<InternalTopicSelector, List<Topic>> topicSelectorSelection) {

        // This runs before the selection function, so the topic tree is not searched when nothing
        // could be notified.
        if (createWillReturnNull(origin, handlingSession, topicSelector)) {
            return null;
        }

        final List<Topic> selectedTopics = topicSelectorSelection.apply(topicSelector);
        // The local handler is asked only when the selector matches no topics. Other notifiers
        // decide for themselves from the selected topics.
        return CompositeMissingTopicNotifier.compose(
            selectedTopics.isEmpty() ? createLocalNotifier(handlingSession, topicSelector) : null,
            otherNotifiers(origin, topicSelector, selectedTopics));
    }

    /**
     * Return a list of non-local notifiers which will be notified about missing topics for a given selector.
     * This includes the notifiers for Fan Out and peer Servers.
     *
     * @param origin the originating session
     * @param topicSelector the topicSelector
     * @param selectedTopics the list of topics already selected by the selector
     * @return other registered non-local notifier instances.
     */
    protected final List<MissingTopicNotifier> otherNotifiers(
        SessionId origin,
        InternalTopicSelector topicSelector,
        List<Topic> selectedTopics) {
        final List<MissingTopicNotifier> others = new ArrayList<>();
        // Peer servers are told only when nothing matched locally. Fan-out notifiers are always
        // consulted and are given the matched topics.
        if (selectedTopics.isEmpty()) {
            others.addAll(
                remoteServerNotifiers.missingTopicNotifiersFor(origin, topicSelector));
        }
        others.addAll(
            fanoutNotifiers.missingTopicNotifiersFor(origin, topicSelector, selectedTopics));

        return others;
    }

    /**
     * Optimization for create() for the case where local Notifier is null and other notifiers are empty.
     */
    protected final boolean createWillReturnNull(
        SessionId origin,
        SessionId handlingSessionId,
        InternalTopicSelector topicSelector) {

        // True only when there is no local control binding for the path prefix, no peer server
        // would be notified, and no fan-out notifier is registered for the origin.
        return controlPoint.chooseBinding(
            controlLoadBalancerPool.get(handlingSessionId, controlPoint),
            topicSelector.getPathPrefix()) == null
            && !remoteServerNotifiers.wouldNotifyMissingTopicsFor(topicSelector)
            && !fanoutNotifiers.hasRegisteredMissingTopicNotifiers(origin, topicSelector);
    }

    /**
     * Create a local notifier if possible.
     * @param sessionId the session for which this notifier is being created
     * @param topicSelector the selector expression
     * @return the local missing topic notifier, or null if there is no handler
     */
    @Override
    public final MissingTopicNotifier createLocalNotifier(SessionId sessionId, InternalTopicSelector topicSelector) {
        // The same sticky balancer is used for the first send and the first retry, so both go to
        // the same registrant where possible.
        final LoadBalancingStrategy<ServiceWiring> stickyLoadBalancer =
            controlLoadBalancerPool.get(sessionId, controlPoint);
        final ControlRegistry.Binding<MissingTopicRequest, Boolean> binding =
            controlPoint.chooseBinding(stickyLoadBalancer, topicSelector.getPathPrefix());
        return binding != null
            ? new LocalNotifier(stickyLoadBalancer, binding)
            : null;
    }

    private final class LocalNotifier implements MissingTopicNotifier {
        private final ControlRegistry.Binding<MissingTopicRequest, Boolean> initialBinding;
        private final AtomicInteger count = new AtomicInteger();
        private final LoadBalancingStrategy<ServiceWiring> stickyLoadBalancer;

        private LocalNotifier(
            LoadBalancingStrategy<ServiceWiring> stickyLoadBalancer,
            ControlRegistry.Binding<MissingTopicRequest, Boolean> initialBinding) {

            this.stickyLoadBalancer = stickyLoadBalancer;
            this.initialBinding = initialBinding;
        }

        @Override
        public CompletableFuture<Void> notify(
            InternalTopicSelector selector, Map<String, String> sessionProperties, List<String> servers,
            List<Long> instances) {

            // The session id is used only in log messages.
            final InternalSessionId sessionId = SessionIdImpl.parseString(
                sessionProperties.get("$SessionId"));
            final CompletableFuture<Void> result = new CompletableFuture<>();
            initialBinding.getServiceReference().sendCommand(
                new MissingTopicRequest(selector.getExpression(), sessionProperties, servers),
                new ReferenceCallback<Boolean>() {

                    @Override
                    public void onResponse(Boolean response) {
                        // The handler's Boolean answer is ignored. Any response completes the
                        // future.
                        result.complete(null);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        logException(ex, selector, sessionId);

                        // The first retry stays sticky, later retries use the raw load balancer
                        final int retryCount = count.getAndIncrement();
                        final LoadBalancingStrategy<ServiceWiring> loadBalancer = retryCount >= 1
                            ? controlLoadBalancerPool.getRawLoadBalancer()
                            : stickyLoadBalancer;

                        if (retryCount < MISSING_TOPIC_RETRIES) {
                            final ControlRegistry.Binding<MissingTopicRequest, Boolean> binding =
                                controlPoint.chooseBinding(loadBalancer, selector.getPathPrefix());
                            if (binding == null) {
                                // The future is always completed normally, never exceptionally,
                                // even when retrying stops.
                                logNoHandlerAndComplete(result, selector, sessionId);
                            } else {
                                binding.getServiceReference().sendCommand(
                                    new MissingTopicRequest(selector.getExpression(), sessionProperties, servers),
                                    this);
                            }
                        } else {
                            logRetryLimitAndComplete(result, selector, sessionId);
                        }
                    }
                });
            return result;
        }

    }

    private static void logException(Throwable ex, InternalTopicSelector selector, SessionId sessionId) {
        // A cancelled command is logged as a timeout. Every other failure is logged together with
        // its exception.
        if (ex instanceof CancellationException) {
            LOG.info("MISSING_TOPIC_TIMEOUT", selector, sessionId);
        } else {
            LOG.info("MISSING_TOPIC_SERVICE_FAILURE", selector, sessionId, ex);
        }
    }

    private static void logNoHandlerAndComplete(
        CompletableFuture<Void> result,
        InternalTopicSelector selector,
        SessionId sessionId) {

        LOG.warn("MISSING_TOPIC_RETRY_FAILURE_NO_HANDLER", selector, sessionId);
        result.complete(null);
    }

    private static void logRetryLimitAndComplete(
        CompletableFuture<Void> result,
        InternalTopicSelector selector,
        SessionId sessionId) {

        LOG.warn(
            "MISSING_TOPIC_RETRY_LIMIT_REACHED",
            selector,
            sessionId,
            MISSING_TOPIC_RETRIES);
        result.complete(null);
    }

}
