/*
 * Turns a topic's REMOVAL property into removal policies and monitors. prepareSpecification
 * rewrites the raw property text with the pre-parser. parsePolicy parses DSL text into a
 * TopicRemovalPolicy through a cache keyed by that text. createTopicRemovalMonitor walks a
 * policy's condition tree and keeps at most one SubscriptionsLessThan and one NoUpdates condition,
 * each with the base time it is measured from. Parse failures from both parsing paths are logged
 * and reported as the same TopicAddSpecificationException.
 */
package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalParser;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalParserImpl;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPolicyParseException;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPreParser;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPreParserImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import org.slf4j.Logger;

/**
 * {@link TopicRemovalPolicyServices} implementation.
 */
public final class TopicRemovalPolicyServicesImpl implements TopicRemovalPolicyServices {

    private static final Logger LOG = I18nLogger.getLogger(TopicRemovalPolicyServicesImpl.class);

    /**
     * Only prepareSpecification uses the pre-parser; parsePolicy uses theParser, so the two
     * parsing stages are independent.
     */
    private final TopicRemovalPreParser thePreParser = new TopicRemovalPreParserImpl();
    private final TopicRemovalParser<TopicRemovalPolicy> theParser;
    /**
     * Keyed by the exact DSL text, so two texts that differ only in spacing are parsed and stored
     * separately.
     */
    private final Cache<String, TopicRemovalPolicy> cache;

    /**
     * Constructor.
     *
     * @param topicSelectorParser topic selector parser for use by the factory
     * @param sessionIndex session index for use by the factory
     * @param cache cache of topic removal policies
     */
    public TopicRemovalPolicyServicesImpl(
            ServerTopicSelectorParser topicSelectorParser,
            SessionIndex sessionIndex,
            Cache<String, TopicRemovalPolicy> cache) {
        // The parser gets its own factory instance, so conditions are interned only among policies
        // parsed through this service.
        this.theParser = new TopicRemovalParserImpl<>(
                new TopicRemovalPolicyFactoryImpl(topicSelectorParser, sessionIndex));
        this.cache = cache;
    }

    @Override
    public TopicSpecification prepareSpecification(
            String topicPath,
            TopicSpecification specification,
            SessionId sessionId) throws TopicAddSpecificationException {
        // A specification without a REMOVAL property passes through untouched; only a present
        // value is rewritten or rejected.
        final String removalProperty = specification.getProperties().get("REMOVAL");
        if (removalProperty != null) {
            try {
                // The pre-parser receives the session id as a string along with the raw text, and
                // its output replaces the REMOVAL value in the returned specification.
                return specification
                        .withProperty("REMOVAL", thePreParser.parse(removalProperty, sessionId.toString()));
            } catch (TopicRemovalPolicyParseException ex) {
                // parseException only builds the exception after logging, so it must be thrown
                // here.
                throw parseException(topicPath, removalProperty, ex);
            }
        }
        return specification;
    }

    @Override
    public TopicRemovalPolicy parsePolicy(String topicPath, final String policyDsl)
            throws TopicAddSpecificationException {
        // The parser runs only when the cache has no policy for this text; otherwise the stored
        // policy is returned.
        return cache.computeIfAbsent(
                policyDsl,
                LambdaCheckedExceptionWorkarounds.rethrowFunction(policy -> {
                    try {
                        return theParser.parse(policy);
                    } catch (TopicRemovalPolicyParseException ex) {
                        throw parseException(topicPath, policyDsl, ex);
                    }
                }));
    }

    /**
     * Logs a warning under a message key with the topic path, the policy text and the parser's
     * errors, then returns the exception so both callers can use it in a throw statement.
     */
    private static TopicAddSpecificationException parseException(
        String topicPath,
        String policy,
        TopicRemovalPolicyParseException ex) throws TopicAddSpecificationException {
        final String errors = ex.getErrors().toString();
        LOG.warn("TOPICS_REMOVAL_PROPERTY_PARSE_FAILURE", topicPath, policy, errors, ex);
        return new TopicAddSpecificationException("Error parsing REMOVAL property : '" + policy + "' : '" + errors + "'");
    }

    @Override
    public TopicRemovalMonitor createTopicRemovalMonitor(TopicRemovalPolicy policy) {
        MonitoredConditions monitoredConditions = new MonitoredConditions();
        // The top level of the tree is measured from base time 0; only an AND with a TimeAfter
        // operand changes it further down.
        loadCondition(policy.getCondition(), monitoredConditions, 0L);
        // A policy made only of TimeAfter or NoSessionHas conditions records nothing, so it gets
        // the shared null monitor rather than a TopicRemovalMonitorImpl.
        return monitoredConditions.hasConditions() ?
                new TopicRemovalMonitorImpl(
                        monitoredConditions.subscriptionsLessThan,
                        monitoredConditions.subscriptionsLessThanBaseTime,
                        monitoredConditions.noUpdates,
                        monitoredConditions.noUpdatesBaseTime) : TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR;
    }

    /**
     * Recursive walk: operators recurse into both operands, SubscriptionsLessThan and NoUpdates
     * are recorded, and TimeAfter, NoSessionHas and any other leaf are ignored. For example,
     * and(timeAfter(5000), noUpdates) records noUpdates with base time 5000, while
     * or(timeAfter(5000), noUpdates) records it with the inherited base time.
     */
    private void loadCondition(
            TopicRemovalPolicy.Condition condition, MonitoredConditions monitoredConditions, long baseTime) {
        if (condition instanceof TopicRemovalPolicy.Operator) {
            final TopicRemovalPolicy.Operator operator = (TopicRemovalPolicy.Operator) condition;
            final TopicRemovalPolicy.Condition left = operator.getLeft();
            final TopicRemovalPolicy.Condition right = operator.getRight();

            // For an AND with a TimeAfter operand, monitoring of the other operand is based from that time
            // rather than from the base time passed in.
            if (operator instanceof TopicRemovalPolicy.AndOperator) {
                // The left operand is checked first, so with two TimeAfter operands the right one
                // is loaded as an ignored leaf and nothing is recorded from this AND.
                if (left instanceof TopicRemovalPolicy.TimeAfter) {
                    loadCondition(right, monitoredConditions, ((TopicRemovalPolicy.TimeAfter)left).getTime());
                    return;
                }
                else if (right instanceof TopicRemovalPolicy.TimeAfter) {
                    loadCondition(left, monitoredConditions, ((TopicRemovalPolicy.TimeAfter)right).getTime());
                    return;
                }
            }
            // For OR, and for AND without a TimeAfter operand, both sides inherit the same base
            // time and the left side is loaded before the right.
            loadCondition(left, monitoredConditions, baseTime);
            loadCondition(right, monitoredConditions, baseTime);
        }
        else if (condition instanceof TopicRemovalPolicy.SubscriptionsLessThan) {
            // set overwrites, so if the tree holds several conditions of this kind, the one
            // visited last (the rightmost) is kept.
            monitoredConditions.set((TopicRemovalPolicy.SubscriptionsLessThan)condition, baseTime);
        }
        else if (condition instanceof TopicRemovalPolicy.NoUpdates) {
            monitoredConditions.set((TopicRemovalPolicy.NoUpdates)condition, baseTime);
        }
    }

    /**
     * A null condition means that kind is not monitored, and its base time then stays 0.
     */
    private static final class MonitoredConditions {
        private TopicRemovalPolicy.NoUpdates noUpdates = null;
        private long noUpdatesBaseTime = 0L;
        private TopicRemovalPolicy.SubscriptionsLessThan subscriptionsLessThan = null;
        private long subscriptionsLessThanBaseTime = 0L;

        void set(TopicRemovalPolicy.NoUpdates condition, long baseTime) {
            this.noUpdates = condition;
            this.noUpdatesBaseTime = baseTime;
        }

        void set(TopicRemovalPolicy.SubscriptionsLessThan condition, long baseTime) {
            this.subscriptionsLessThan = condition;
            this.subscriptionsLessThanBaseTime = baseTime;
        }

        private boolean hasConditions() {
            return noUpdates != null || subscriptionsLessThan != null;
        }
    }
}
