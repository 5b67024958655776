/*
 * Represents a removal policy as an immutable condition tree plus an optional selector of topics
 * to remove. Leaf conditions test time, update activity, subscription counts or session presence.
 * Each condition carries a fixed cost, and AND/OR nodes use it to evaluate their cheaper operand
 * first and short-circuit. Every condition reports whether it needs remote or downstream
 * monitoring and whether it can be fully satisfied on the local server alone. Leaves and operators
 * define equals and hashCode over their parameters so that the factory can intern equal conditions
 * into a shared instance.
 */
package com.dortaria.diffusion.topics.removal;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.topics.removal.TopicRemovalManagerImpl.TopicMonitor;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPolicyFactory;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * Controls conditions under which a topic may be removed and the topic selector of topics to remove.
 */
@Immutable
public final class TopicRemovalPolicy implements TopicRemovalPolicyFactory.Policy {

    /**
     * Root of the condition tree; createTopicRemovalMonitor and the monitoring code walk it from
     * here.
     */
    private final Condition theCondition;
    /**
     * May be null; the factory passes null when the policy names no removal selector.
     */
    private final InternalTopicSelector theRemoveSelector;

    /**
     * Constructor.
     *
     * @param condition condition
     * @param removeSelector the selector of topics to remove
     */
    public TopicRemovalPolicy(Condition condition, InternalTopicSelector removeSelector) {
        theCondition = condition;
        theRemoveSelector = removeSelector;
    }

    Condition getCondition() {
        return theCondition;
    }

    InternalTopicSelector getSelector() {
        return theRemoveSelector;
    }

    /**
     * Conditions.
     */
    public abstract static class Condition implements TopicRemovalPolicyFactory.PolicyCondition {
        /**
         * Relative evaluation cost: TimeAfter 1, NoUpdates 2, SubscriptionsLessThan 3 or 6,
         * NoSessionHas 4 or 8, AND the sum and OR the minimum of its operands.
         */
        private final int cost;

        Condition(int cost) {
            this.cost = cost;
        }

        /**
         * @param currentTime the current time
         * @param monitor the topic monitor
         * @return is this condition satisfied
         */
        abstract boolean isSatisfied(long currentTime, TopicMonitor monitor);

        /**
         * @param currentTime the current time
         * @param monitor the topic monitor
         * @return is this condition fully satisfied locally
         */
        abstract boolean isFullySatisfiedLocally(long currentTime, TopicMonitor monitor);

        /**
         * Strict comparison, so operands of equal cost are not cheaper than each other, and the
         * AND and OR operators then evaluate their right operand first.
         */
        final boolean isCheaperThan(Condition that) {
            return this.cost < that.cost;
        }

        /**
         * @return does this condition or any of its components need remote monitoring
         */
        abstract boolean needsRemoteMonitoring();

        /**
         * @return does this condition or any of its components need downstream monitoring
         */
        boolean needsDownstreamMonitoring() {
            // Leaves that need no remote monitoring need no downstream monitoring either; the two
            // leaves with a downstream flag override this.
            return needsRemoteMonitoring();
        }
    }

    /**
     * Binary node holding two sub-conditions; its monitoring needs are true when either operand
     * has them.
     */
    @Immutable
    abstract static class Operator extends Condition {
        private final Condition theLeft;
        private final Condition theRight;

        Operator(Condition left, Condition right, int cost) {
            super(cost);
            this.theLeft = left;
            this.theRight = right;
        }

        final Condition getLeft() {
            return theLeft;
        }

        final Condition getRight() {
            return theRight;
        }

        @Override
        final boolean needsRemoteMonitoring() {
            return theLeft.needsRemoteMonitoring() || theRight.needsRemoteMonitoring();
        }

        @Override
        final boolean needsDownstreamMonitoring() {
            return theLeft.needsDownstreamMonitoring() || theRight.needsDownstreamMonitoring();
        }

        @Override
        public final int hashCode() {
            // The hash depends only on the operands, so an AND and an OR over the same operands
            // share a hash, and equals tells them apart by class.
            final int prime = 31;
            int result = 1;
            result = prime * result + theLeft.hashCode();
            result = prime * result + theRight.hashCode();
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison keeps an AndOperator from equalling an OrOperator with the
            // same operands.
            if (getClass() != obj.getClass()) {
                return false;
            }
            Operator other = (Operator) obj;
            return theLeft.equals(other.theLeft) && theRight.equals(other.theRight);
        }
    }

    /**
     * Cost is the sum of both operands, since both may need evaluating; for example,
     * and(noUpdates, subscriptionsLessThan local) costs 2 + 3 = 5.
     */
    @Immutable
    static final class AndOperator extends Operator {

        AndOperator(Condition left, Condition right) {
            super(left, right, left.cost + right.cost);
        }

        @Override
        public boolean isSatisfied(long currentTime, TopicMonitor monitor) {
            Condition left = getLeft();
            Condition right = getRight();
            // The cheaper operand runs first, and && skips the other when it fails. With left
            // noUpdates (2) and right TimeAfter (1), left is not cheaper, so the TimeAfter check
            // runs first.
            if (left.isCheaperThan(right)) {
                return left.isSatisfied(currentTime, monitor) && right.isSatisfied(currentTime, monitor);
            } else {
                return right.isSatisfied(currentTime, monitor) && left.isSatisfied(currentTime, monitor);
            }
        }

        @Override
        boolean isFullySatisfiedLocally(long currentTime, TopicMonitor monitor) {
            Condition left = getLeft();
            Condition right = getRight();
            if (left.isCheaperThan(right)) {
                // Any SubscriptionsLessThan or NoSessionHas operand returns false here, so an AND
                // containing one is never fully satisfied locally.
                return left.isFullySatisfiedLocally(currentTime, monitor) &&
                        right.isFullySatisfiedLocally(currentTime, monitor);
            } else {
                return right.isFullySatisfiedLocally(currentTime, monitor) &&
                        left.isFullySatisfiedLocally(currentTime, monitor);
            }
        }
    }

    /**
     * Cost is the cheaper operand's, because a satisfied cheaper operand ends the evaluation
     * alone.
     */
    @Immutable
    static final class OrOperator extends Operator {

        OrOperator(Condition left, Condition right) {
            super(left, right, Math.min(left.cost, right.cost));
        }

        @Override
        public boolean isSatisfied(long currentTime, TopicMonitor monitor) {
            Condition left = getLeft();
            Condition right = getRight();
            if (left.isCheaperThan(right)) {
                return left.isSatisfied(currentTime, monitor) || right.isSatisfied(currentTime, monitor);
            } else {
                return right.isSatisfied(currentTime, monitor) || left.isSatisfied(currentTime, monitor);
            }
        }

        @Override
        boolean isFullySatisfiedLocally(long currentTime, TopicMonitor monitor) {
            Condition left = getLeft();
            Condition right = getRight();
            if (left.isCheaperThan(right)) {
                // An OR can be fully satisfied locally through one operand even if the other one,
                // such as NoSessionHas, never can.
                return left.isFullySatisfiedLocally(currentTime, monitor) ||
                        right.isFullySatisfiedLocally(currentTime, monitor);
            } else {
                return right.isFullySatisfiedLocally(currentTime, monitor) ||
                        left.isFullySatisfiedLocally(currentTime, monitor);
            }
        }
    }

    /**
     * Satisfied once a fixed instant has passed; the factory builds it in epoch milliseconds. It
     * is the cheapest condition and needs no monitoring.
     */
    @Immutable
    static final class TimeAfter extends Condition {

        private final long theTime;

        TimeAfter(long time) {
            super(1);
            theTime = time;
        }

        long getTime() {
            return theTime;
        }

        @Override
        public boolean isSatisfied(long currentTime, TopicMonitor monitor) {
            // Strictly after: with time 1000, a current time of 1000 fails and 1001 passes.
            return currentTime > theTime;
        }

        @Override
        boolean isFullySatisfiedLocally(long currentTime, TopicMonitor monitor) {
            return currentTime > theTime;
        }

        @Override
        boolean needsRemoteMonitoring() {
            return false;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(theTime);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            TimeAfter other = (TimeAfter) obj;
            return theTime == other.theTime;
        }
    }

    /**
     * Holds a subscription threshold with for and after durations in milliseconds; the downstream
     * flag doubles its cost from 3 to 6.
     */
    @Immutable
    static final class SubscriptionsLessThan extends Condition {

        private final int theNumber;
        private final boolean needsDownstreamMonitoring;
        private final long theForMillis;
        private final long theAfterMillis;

        SubscriptionsLessThan(int number, boolean needsDownstreamMonitoring, long forMillis, long afterMillis) {
            super(needsDownstreamMonitoring ? 6 : 3);
            theNumber = number;
            this.needsDownstreamMonitoring = needsDownstreamMonitoring;
            theForMillis = forMillis;
            theAfterMillis = afterMillis;
        }

        int getNumber() {
            return theNumber;
        }

        long getForMillis() {
            return theForMillis;
        }

        long getAfterMillis() {
            return theAfterMillis;
        }

        @Override
        public boolean isSatisfied(long currentTime, TopicMonitor monitor) {
            // The check is delegated to the topic monitor, which receives only the current time
            // from this call.
            return monitor.checkSubscriptionsLessThan(currentTime);
        }

        @Override
        boolean isFullySatisfiedLocally(long currentTime, TopicMonitor monitor) {
            // Always false, so the result depends on remote monitoring through isSatisfied.
            return false;
        }

        @Override
        boolean needsRemoteMonitoring() {
            return true;
        }

        @Override
        boolean needsDownstreamMonitoring() {
            return needsDownstreamMonitoring;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Long.hashCode(theAfterMillis);
            result = prime * result + Long.hashCode(theForMillis);
            // Every field, including the downstream flag, is hashed, matching the fields compared
            // in equals.
            result = prime * result + theNumber;
            result = prime * result + Boolean.hashCode(needsDownstreamMonitoring);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SubscriptionsLessThan other = (SubscriptionsLessThan) obj;
            return theAfterMillis == other.theAfterMillis
                    && theForMillis == other.theForMillis
                    && theNumber == other.theNumber
                    && needsDownstreamMonitoring == other.needsDownstreamMonitoring;
        }
    }

    /**
     * Holds the no-update for and after durations in milliseconds at cost 2; it is evaluated
     * locally without remote monitoring.
     */
    @Immutable
    static final class NoUpdates extends Condition {

        private final long theForMillis;
        private final long theAfterMillis;

        NoUpdates(long forMillis, long afterMillis) {
            super(2);
            theForMillis = forMillis;
            theAfterMillis = afterMillis;
        }

        long getForMillis() {
            return theForMillis;
        }

        long getAfterMillis() {
            return theAfterMillis;
        }

        @Override
        public boolean isSatisfied(long currentTime, TopicMonitor monitor) {
            // The answer comes from the topic's own TopicRemovalMonitor rather than from this
            // condition's fields.
            return monitor.getTopic().getTopicRemovalMonitor().isUpdateCriteriaSatisfied(currentTime);
        }

        @Override
        boolean isFullySatisfiedLocally(long currentTime, TopicMonitor monitor) {
            // no downstream component
            return isSatisfied(currentTime, monitor);
        }

        @Override
        boolean needsRemoteMonitoring() {
            return false;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Long.hashCode(theAfterMillis);
            result = prime * result + Long.hashCode(theForMillis);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            NoUpdates other = (NoUpdates) obj;
            return theAfterMillis == other.theAfterMillis && theForMillis == other.theForMillis;
        }
    }

    /**
     * Holds a session criteria string with its parsed query, plus a downstream flag and for and
     * after durations in milliseconds. The flag raises its cost from 4 to 8.
     */
    @Immutable
    static final class NoSessionHas extends Condition {

        private final String theQueryString;
        private final Query<SessionProperties> theQuery;
        private final boolean needsDownstreamMonitoring;
        private final long theForMillis;
        private final long theAfterMillis;

        NoSessionHas(
                String queryString,
                Query<SessionProperties> query,
                boolean needsDownstreamMonitoring,
                long forMillis,
                long afterMillis) {
            super(needsDownstreamMonitoring ? 8 : 4);
            theQueryString = queryString;
            theQuery = query;
            this.needsDownstreamMonitoring = needsDownstreamMonitoring;
            theForMillis = forMillis;
            theAfterMillis = afterMillis;
        }

        String getQueryString() {
            return theQueryString;
        }

        Query<SessionProperties> getQuery() {
            return theQuery;
        }

        long getForMillis() {
            return theForMillis;
        }

        long getAfterMillis() {
            return theAfterMillis;
        }

        @Override
        public boolean isSatisfied(long currentTime, TopicMonitor monitor) {
            // Delegated to the topic monitor, like SubscriptionsLessThan; the query itself is not
            // consulted here.
            return monitor.checkNoSessionHas(currentTime);
        }

        @Override
        boolean isFullySatisfiedLocally(long currentTime, TopicMonitor monitor) {
            return false;
        }

        @Override
        boolean needsRemoteMonitoring() {
            return true;
        }

        @Override
        boolean needsDownstreamMonitoring() {
            return needsDownstreamMonitoring;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Long.hashCode(theAfterMillis);
            result = prime * result + Long.hashCode(theForMillis);
            result = prime * result + Boolean.hashCode(needsDownstreamMonitoring);
            // The query text is hashed instead of the Query object, so conditions built from the
            // same text hash alike.
            result = prime * result + theQueryString.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // instanceof works like the getClass checks elsewhere here, because this class is
            // final.
            if (!(obj instanceof NoSessionHas)) {
                return false;
            }
            NoSessionHas other = (NoSessionHas) obj;
            // Equality compares the query string, not the Query object.
            return theAfterMillis == other.theAfterMillis
                    && theForMillis == other.theForMillis
                    && needsDownstreamMonitoring == other.needsDownstreamMonitoring
                    && theQueryString.equals(other.theQueryString);
        }
    }
}
