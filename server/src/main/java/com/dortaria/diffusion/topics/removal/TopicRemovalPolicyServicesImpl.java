package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalParser;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalParserImpl;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPreParser;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPreParserImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import org.slf4j.Logger;

/**
 * Implementation for {@link TopicRemovalPolicyServices}.
 *
 */
public final class TopicRemovalPolicyServicesImpl implements TopicRemovalPolicyServices {

    private static final Logger LOG = I18nLogger.getLogger(TopicRemovalPolicyServicesImpl.class);

    private final TopicRemovalPreParser thePreParser = new TopicRemovalPreParserImpl();
    private final TopicRemovalParser<TopicRemovalPolicy> theParser;
    private final Cache<String, TopicRemovalPolicy> cache;

    /**
     * Constructor.
     *
     * @param topicSelectorParser the topic selector parser
     * @param sessionIndex the session index
     * @param cache cache for removal policy parsing
     */
    public TopicRemovalPolicyServicesImpl(
            ServerTopicSelectorParser topicSelectorParser,
            SessionIndex sessionIndex,
            Cache<String, TopicRemovalPolicy> cache) {
        theParser = new TopicRemovalParserImpl<>(
                new TopicRemovalPolicyFactoryImpl(topicSelectorParser, sessionIndex));
        this.cache = cache;
    }

    @Override
    public TopicSpecification prepareSpecification(
            String topicPath,
            TopicSpecification specification,
            SessionId sessionId)
        throws TopicAddSpecificationException {

        // Only REMOVAL is rewritten, using the session id as text. Specifications without it are
        // returned unchanged.
        String removalProperty = specification.getProperties().get("REMOVAL");
        if (removalProperty != null) {
            try {
                // The returned specification carries the pre-parsed REMOVAL value in place of the
                // original text.
                return specification
                    .withProperty("REMOVAL", thePreParser.parse(removalProperty, sessionId.toString()));
            } catch (ParserException ex) {
                throw parserException(topicPath, removalProperty, ex);
            }
        }
        return specification;
    }

    @Override
    public TopicRemovalPolicy parsePolicy(String topicPath, String policyDsl)
        throws TopicAddSpecificationException {
        // Parsed policies are cached by topic path and DSL text, since the parsed policy depends
        // on the topic path passed to the parser.
        return cache.computeIfAbsent(
            topicPath.length() + ":" + topicPath + policyDsl,
            LambdaCheckedExceptionWorkarounds.rethrowFunction(key -> {
                try {
                    return theParser.parse(topicPath, policyDsl);
                } catch (ParserException ex) {
                    throw parserException(topicPath, policyDsl, ex);
                }
            }));
    }

    /**
     * Logs the failure and returns the exception for the caller to throw.
     */
    private static TopicAddSpecificationException parserException(
            String topicPath,
            String policy,
            ParserException ex) {
        String errors = ex.getErrors().toString();
        LOG.warn("TOPICS_REMOVAL_PROPERTY_PARSE_FAILURE", topicPath, policy, errors);
        return new TopicAddSpecificationException("Error parsing REMOVAL property : '" + policy + "' : '" + errors
            + "'");
    }

    @Override
    public TopicRemovalMonitor createTopicRemovalMonitor(TopicRemovalPolicy policy) {
        MonitoredConditions monitoredConditions = new MonitoredConditions();
        // The starting base time is 0, used when no TimeAfter bounds a condition.
        loadCondition(policy.getCondition(), monitoredConditions, 0L);
        // A policy with neither a SubscriptionsLessThan nor a NoUpdates condition gets the shared
        // no-op monitor.
        if (monitoredConditions.hasConditions()) {
            return new TopicRemovalMonitorImpl(
                    monitoredConditions.subscriptionsLessThan,
                    monitoredConditions.subscriptionsLessThanBaseTime,
                    monitoredConditions.noUpdates,
                    monitoredConditions.noUpdatesBaseTime);
        }
        return TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR;
    }

    /**
     * Walks the condition tree, left before right. Only one condition of each monitored kind is
     * kept, so a later match overwrites an earlier one. Base times from nested TimeAfter
     * conditions replace the inherited one.
     */
    private void loadCondition(
            TopicRemovalPolicy.Condition condition,
            MonitoredConditions monitoredConditions,
            long baseTime) {
        if (condition instanceof TopicRemovalPolicy.Operator) {
            TopicRemovalPolicy.Operator operator = (TopicRemovalPolicy.Operator) condition;
            TopicRemovalPolicy.Condition left = operator.getLeft();
            TopicRemovalPolicy.Condition right = operator.getRight();
            if (operator instanceof TopicRemovalPolicy.AndOperator) {
                // The TimeAfter side itself is never monitored. If both sides are TimeAfter, the
                // left time is used and the right side is skipped, because it is not a monitored
                // kind.
                if (left instanceof TopicRemovalPolicy.TimeAfter) {
                    // Only traverse right, with the base time taken from the time after condition
                    loadCondition(right, monitoredConditions, ((TopicRemovalPolicy.TimeAfter) left).getTime());
                    return;
                } else if (right instanceof TopicRemovalPolicy.TimeAfter) {
                    // Only traverse left, with the base time taken from the time after condition
                    loadCondition(left, monitoredConditions, ((TopicRemovalPolicy.TimeAfter) right).getTime());
                    return;
                }
            }
            // Other operators, and an AND without a TimeAfter side, pass the inherited base time
            // to both sides.
            loadCondition(left, monitoredConditions, baseTime);
            loadCondition(right, monitoredConditions, baseTime);
        } else if (condition instanceof TopicRemovalPolicy.SubscriptionsLessThan) {
            monitoredConditions.set((TopicRemovalPolicy.SubscriptionsLessThan) condition, baseTime);
        } else if (condition instanceof TopicRemovalPolicy.NoUpdates) {
            monitoredConditions.set((TopicRemovalPolicy.NoUpdates) condition, baseTime);
        }
        // Note: Other conditions aren't monitored
    }

    /**
     * Holder for monitored conditions.
     */
    private static final class MonitoredConditions {
        /**
         * Monitored no updates condition.
         */
        private TopicRemovalPolicy.NoUpdates noUpdates;
        /**
         * Base time for no updates.
         */
        private long noUpdatesBaseTime;
        /**
         * Monitored subscriptions less than condition.
         */
        private TopicRemovalPolicy.SubscriptionsLessThan subscriptionsLessThan;
        /**
         * Base time for subscriptions less than.
         */
        private long subscriptionsLessThanBaseTime;

        /**
         * Constructor.
         */
        private MonitoredConditions() {
            noUpdates = null;
            noUpdatesBaseTime = 0L;
            subscriptionsLessThan = null;
            subscriptionsLessThanBaseTime = 0L;
        }

        /**
         * Set up configuration for a no updates condition.
         *
         * @param condition the condition
         * @param baseTime the base time
         */
        void set(TopicRemovalPolicy.NoUpdates condition, long baseTime) {
            noUpdates = condition;
            noUpdatesBaseTime = baseTime;
        }

        /**
         * Set up configuration for a subscriptions less than condition.
         *
         * @param condition the condition
         * @param baseTime the base time
         */
        void set(TopicRemovalPolicy.SubscriptionsLessThan condition, long baseTime) {
            subscriptionsLessThan = condition;
            subscriptionsLessThanBaseTime = baseTime;
        }

        /**
         * Determine whether has any conditions.
         *
         * @return true, if there are conditions to assess
         */
        private boolean hasConditions() {
            return noUpdates != null || subscriptionsLessThan != null;
        }
    }
}
