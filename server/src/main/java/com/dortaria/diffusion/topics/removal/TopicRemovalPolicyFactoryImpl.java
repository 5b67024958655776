/*
 * Builds removal policies and conditions for the DSL parser. Each condition passes through a
 * shared WeakInternSet, so building an equal condition again returns the interned instance.
 * Durations given in seconds and absolute times are converted to milliseconds. A
 * local-sessions-only flag is stored inverted as a downstream-monitoring flag. Invalid selectors,
 * dates and session criteria surface as TopicRemovalPolicyFactoryException.
 */
package com.dortaria.diffusion.topics.removal;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy.Condition;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPolicyFactory;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPolicyFactoryException;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link TopicRemovalPolicyFactory} implementation.
 */
@ThreadSafe
public final class TopicRemovalPolicyFactoryImpl
        implements TopicRemovalPolicyFactory<TopicRemovalPolicy, TopicRemovalPolicy.Condition> {

    private final ServerTopicSelectorParser theTopicSelectorParser;
    private final SessionIndex theSessionPropertiesManager;
    /**
     * Shared by all calls on this factory; conditions rely on their equals and hashCode to be
     * matched here.
     */
    private final WeakInternSet<TopicRemovalPolicy.Condition> theConditions = new WeakInternSet<>();

    /**
     * Constructor.
     */
    public TopicRemovalPolicyFactoryImpl(ServerTopicSelectorParser topicSelectorParser, SessionIndex sessionIndex) {
        theTopicSelectorParser = topicSelectorParser;
        theSessionPropertiesManager = sessionIndex;
    }

    @Override
    public TopicRemovalPolicy policy(Condition condition, String removalSelector)
            throws TopicRemovalPolicyFactoryException {

        final InternalTopicSelector topicSelector;
        // A null selector string is allowed and yields a policy with a null selector.
        if (removalSelector != null) {
            try {
                topicSelector = theTopicSelectorParser.parse(removalSelector);
            } catch (IllegalArgumentException ex) {
                // The message names the rejected expression; the parser's IllegalArgumentException
                // is not passed along.
                throw new TopicRemovalPolicyFactoryException(
                    removalSelector + " is not a valid topic selector expression");
            }
        }
        else {
            topicSelector = null;
        }
        return new TopicRemovalPolicy(condition, topicSelector);
    }

    @Override
    public Condition timeAfter(long time) {
        return intern(new TopicRemovalPolicy.TimeAfter(time));
    }

    @Override
    public Condition timeAfter(String time) throws TopicRemovalPolicyFactoryException {
        try {
            // RFC 1123 text is converted to epoch seconds and multiplied by 1000, so an instant of
            // N epoch seconds becomes N*1000 milliseconds and any fraction of a second is dropped.
            return intern(new TopicRemovalPolicy.TimeAfter(
                ZonedDateTime.parse(time, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() * 1000));
        } catch (DateTimeParseException ex) {
            throw new TopicRemovalPolicyFactoryException("Time after date parse error : " + ex.getMessage());
        }
    }

    @Override
    public Condition subscriptionsLessThan(
            int number,
            boolean localSessionsOnly,
            int forSeconds,
            int afterSeconds) {
        // localSessionsOnly true means no downstream monitoring. The 1000L literal makes the
        // seconds-to-milliseconds product a long, so 3,000,000 seconds become 3,000,000,000 ms
        // rather than wrapping as an int.
        return intern(
                new TopicRemovalPolicy.SubscriptionsLessThan(
                        number,
                        !localSessionsOnly,
                        forSeconds * 1000L,
                        afterSeconds * 1000L));
    }

    @Override
    public Condition noUpdates(int forSeconds, int afterSeconds) {
        return intern(new TopicRemovalPolicy.NoUpdates(forSeconds * 1000L, afterSeconds * 1000L));
    }

    @Override
    public Condition noSessionHas(
            String sessionCriteria,
            boolean localSessionsOnly, int forSeconds,
            int afterSeconds) throws TopicRemovalPolicyFactoryException {
        try {
            // The criteria text is parsed before any condition is built, so invalid criteria never
            // reach the intern set.
            final Query<SessionProperties> query = theSessionPropertiesManager
                .parseQueryExcludingRemote(sessionCriteria);
            return intern(new TopicRemovalPolicy.NoSessionHas(sessionCriteria, query, !localSessionsOnly,
                forSeconds * 1000L, afterSeconds * 1000L));
        } catch (ParseQueryException ex) {
            throw new TopicRemovalPolicyFactoryException("Unable to parse session criteria " + sessionCriteria);
        }
    }

    @Override
    public Condition and(Condition left, Condition right) {
        return intern(new TopicRemovalPolicy.AndOperator(left, right));
    }

    @Override
    public Condition or(Condition left, Condition right) {
        return intern(new TopicRemovalPolicy.OrOperator(left, right));
    }

    /**
     * Returns the instance held by the intern set, which may be an equal, earlier-built condition
     * rather than the one passed in.
     */
    private Condition intern(Condition condition) {
        return theConditions.intern(condition);
    }
}
