/*
 * Builds the notifier for a missing-topic selector by combining up to three kinds. A local
 * notifier sends a MissingTopicRequest to a registered control handler; the others are
 * remote-server notifiers and fanout notifiers. The public create overloads feed into the
 * protected create. It first checks, without resolving topics, whether any kind could exist, and
 * returns null if none can. It then resolves topics once and combines the results through
 * CompositeMissingTopicNotifier.compose. The local handler and remote servers are used only when
 * resolution finds no topics. A local notifier retries failed sends on newly chosen bindings, up
 * to a limit set by a system property.
 */
package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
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
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Implementation of factory for {@link MissingTopicNotifier}s.
 *
 */
public class MissingTopicNotifierFactoryImpl implements MissingTopicNotifierFactory {
    private static final Logger LOG = I18nLogger.getLogger(MissingTopicNotifierFactoryImpl.class);

    /**
     * The default is 5. With a limit of 5, a local notifier makes at most six sends in all: the
     * first send and five retries.
     */
    private static final int MISSING_TOPIC_RETRIES = ConfigurationUtils
            .getIntegerSystemProperty("diffusion.missingtopicnotification.retries", 5);

    /**
     * The pool gives each session its own sticky load balancer, keyed by session id, and also
     * exposes a raw load balancer.
     */
    private final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool;
    private final ControlRegistry.PathControlPoints<MissingTopicRequest, Boolean> controlPoint;
    private final FanOutMissingTopicNotifiers fanoutNotifiers;
    private final RemoteServerMissingTopicNotifiers remoteServerNotifiers;

    /**
     * Constructor.
     *
     * @param controlRegistry                 the control registry
     * @param controlLoadBalancerPool         the machinery for choosing
     *                                        {@link ServiceWiring}s for sending
     *                                        commands to
     * @param fanoutNotifiers                 factory for fanout notifiers
     * @param remoteServerNotifiers           factory for working out whether
     *                                        local notifiers should be created
     */
    public MissingTopicNotifierFactoryImpl(
            ControlRegistry controlRegistry,
            StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
            FanOutMissingTopicNotifiers fanoutNotifiers,
            RemoteServerMissingTopicNotifiers remoteServerNotifiers) {
        this.controlLoadBalancerPool = controlLoadBalancerPool;
        this.fanoutNotifiers = fanoutNotifiers;
        this.remoteServerNotifiers = remoteServerNotifiers;
        // This ensures the control points for the MISSING_TOPIC service exist. Every binding
        // lookup in this class goes through them.
        this.controlPoint = controlRegistry.ensurePathControlPoints(CommonServices.MISSING_TOPIC);
    }

    @Override
    public final MissingTopicNotifier create(
            SessionId origin,
            InternalTopicSelector selector,
            Function<InternalTopicSelector, List<Topic>> topicResolver) {
        // With no relaying server involved, the origin session is also the handling session.
        return create(origin, origin, selector, topicResolver);
    }

    @Override
    public final MissingTopicNotifier create(
            Map<String, String> origin, SessionId handlingSession, InternalTopicSelector selector,
            Function<InternalTopicSelector, List<Topic>> topicResolver) {
        // The origin is taken from the "$SessionId" session property. The handling session is the
        // one that delivered the request and chooses the sticky load balancer.
        return create(SessionIdImpl.parseString(origin.get("$SessionId")),
                handlingSession,
                selector,
                topicResolver);
    }

    /**
     * Creates the notifier for an origin session and a handling session.
     */
    protected MissingTopicNotifier create(SessionId origin,
            SessionId handlingSession,
            InternalTopicSelector selector,
            Function<InternalTopicSelector, List<Topic>> topicResolver) {
        // Returning early means the topic resolver is never run when nothing could be notified.
        if (createWillReturnNull(origin, handlingSession, selector)) {
            return null;
        }

        // The resolver runs once, and its result drives every later choice. Two matching topics
        // exclude the local handler and remote servers, leaving only fanout. An empty list lets
        // all three kinds take part. Even past the early check, create can still return null, for
        // example when a handler exists but topics were found and no fanout notifiers apply.
        final List<Topic> selectedTopics = topicResolver.apply(selector);

        // combine all the notifiers required for this selector together
        return CompositeMissingTopicNotifier.compose(
                // only notify local request handler if there are no selected topics
                !selectedTopics.isEmpty() ?
                        null :
                        createLocalNotifier(handlingSession, selector),
                otherNotifiers(origin, selector, selectedTopics));
    }

    /**
     * The list of other notifiers other than a single local session.
     */
    protected final List<MissingTopicNotifier> otherNotifiers(
            SessionId origin,
            InternalTopicSelector selector,
            List<Topic> selectedTopics) {
        List<MissingTopicNotifier> others = new ArrayList<>();

        // Remote servers are asked only when no topic matched here.
        if (selectedTopics.isEmpty()) {
            others.addAll(remoteServerNotifiers.missingTopicNotifiersFor(origin, selector));
        }

        // Fanout notifiers are asked in every case and receive the topics that were resolved.
        others.addAll(fanoutNotifiers.missingTopicNotifiersFor(origin, selector, selectedTopics));

        return others;
    }

    /**
     * Whether there is no local handler, remote server or fanout notifier for
     * the selector, checked without resolving topics.
     */
    protected final boolean createWillReturnNull(SessionId origin,
            SessionId handlingSessionId,
            InternalTopicSelector selector) {

        // The binding is chosen through the handling session's sticky load balancer and the
        // selector's path prefix. Null means no handler is registered for that prefix.
        final ControlRegistry.Binding<MissingTopicRequest, Boolean> binding = controlPoint.chooseBinding(
                controlLoadBalancerPool.get(handlingSessionId, controlPoint), selector.getPathPrefix());

        // The result is true only when all three kinds are absent.
        return binding == null &&
                !remoteServerNotifiers.wouldNotifyMissingTopicsFor(selector)
                && !fanoutNotifiers.hasRegisteredMissingTopicNotifiers(origin, selector);
    }

    @Override
    public final MissingTopicNotifier createLocalNotifier(SessionId sessionId, InternalTopicSelector selector) {
        // This is the same lookup as createWillReturnNull, but the load balancer is kept so the
        // first retry can use it.
        final LoadBalancingStrategy<ServiceWiring> loadBalancer = controlLoadBalancerPool.get(sessionId, controlPoint);
        final ControlRegistry.Binding<MissingTopicRequest, Boolean> binding =
                controlPoint.chooseBinding(loadBalancer, selector.getPathPrefix());
        // This returns null when no handler is bound for the prefix, and compose then leaves the
        // local notifier out.
        return binding != null ? new LocalNotifier(loadBalancer, binding) : null;
    }

    private final class LocalNotifier implements MissingTopicNotifier {
        /**
         * The first send of every notify call uses this binding.
         */
        private final ControlRegistry.Binding<MissingTopicRequest, Boolean> initialBinding;
        /**
         * The retry counter belongs to the notifier instance and is never reset. Retries from
         * every notify call on this instance therefore count toward one shared limit.
         */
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
                InternalTopicSelector selector, Map<String, String> sessionProperties, List<String> serverNames,
                List<Long> serverInstances) {
            // The parsed session id is used only in log messages.
            final InternalSessionId sessionId = SessionIdImpl.parseString(sessionProperties.get("$SessionId"));

            // Send failures go to the retry function, which ends each failure in a normal
            // completion. The Boolean reply is then dropped, so the future completes with null.
            return initialBinding.getServiceReference()
                    .sendCommand(
                            new MissingTopicRequest(selector.getExpression(), sessionProperties,
                                    serverNames))
                    .exceptionallyCompose(new Function<Throwable, CompletionStage<Boolean>>() {
                        @Override
                        public CompletionStage<Boolean> apply(Throwable e) {
                            logException(e, selector, sessionId);
                            // The first failure reads 0 and retries through the sticky load
                            // balancer. Later failures read 1 or more and switch to the pool's raw
                            // load balancer.
                            final int currentCount = count.getAndIncrement();
                            // try to get another service reference (sticky for
                            // the first retry, then the raw load balancer) in
                            // case the ref we're binding to has gone away
                            final LoadBalancingStrategy<ServiceWiring> loadBalancer = currentCount >= 1 ?
                                    controlLoadBalancerPool.getRawLoadBalancer() :
                                    stickyLoadBalancer;

                            // we'll give up if we've tried too often
                            if (currentCount < MISSING_TOPIC_RETRIES) {
                                // The new binding is chosen afresh and may point to the same
                                // handler as before.
                                final ControlRegistry.Binding<MissingTopicRequest, Boolean> nextBinding =
                                        controlPoint.chooseBinding(loadBalancer, selector.getPathPrefix());

                                // if no handler is available just warn and finish up
                                if (nextBinding == null) {
                                    LOG.warn("MISSING_TOPIC_RETRY_FAILURE_NO_HANDLER", selector, sessionId);
                                    // When no handler is left, the notification completes
                                    // normally, so callers see success.
                                    return ConcurrencyUtilities.nullCompletedFuture();
                                } else {
                                    // Passing this sends any failure of the retry back through the
                                    // same function with the same counter. The chain stops on
                                    // success, when no handler is left, or when the limit is
                                    // reached.
                                    return nextBinding.getServiceReference()
                                            .sendCommand(
                                                    new MissingTopicRequest(selector.getExpression(),
                                                            sessionProperties,
                                                            serverNames)).exceptionallyCompose(this);
                                }
                            } else {
                                // With the default of 5, the limit is hit at the failure seen when
                                // the counter reads 5.
                                LOG.warn("MISSING_TOPIC_RETRY_LIMIT_REACHED", selector, sessionId,
                                        MISSING_TOPIC_RETRIES);
                                return ConcurrencyUtilities.nullCompletedFuture();
                            }
                        }
                    }).thenApply(r -> null);
        }
    }

    private static void logException(Throwable ex, InternalTopicSelector selector, SessionId sessionId) {
        // A CancellationException is logged as a timeout. Any other failure is logged together
        // with its exception. Both are logged at info level.
        if (ex instanceof CancellationException) {
            LOG.info("MISSING_TOPIC_TIMEOUT", selector, sessionId);
        } else {
            LOG.info("MISSING_TOPIC_SERVICE_FAILURE", selector, sessionId, ex);
        }
    }

}
