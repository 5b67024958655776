package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.time.SystemTime;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * This tracks one topic's subscriber count and its optional removal conditions. An absent
 * condition gets a null monitor whose isSatisfied throws, so callers must only query conditions
 * the policy defines.
 */
@Immutable
final class TopicRemovalMonitorImpl implements TopicRemovalMonitor {

    private final SubscriptionMonitor theSubscriptionMonitor;
    private final UpdateMonitor theUpdateMonitor;

    private volatile int subscriberCount;

    private static final AtomicIntegerFieldUpdater<TopicRemovalMonitorImpl> SUBSCRIBER_COUNT_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(TopicRemovalMonitorImpl.class, "subscriberCount");

    TopicRemovalMonitorImpl(
            TopicRemovalPolicy.SubscriptionsLessThan subscriptionsLessThan,
            long subscriptionsLessThanBaseTime,
            TopicRemovalPolicy.NoUpdates noUpdates,
            long noUpdatesBaseTime) {
        // A base time of 0 makes the condition's delay start at construction. See
        // AbstractMonitorImpl.
        if (subscriptionsLessThan != null) {
            this.theSubscriptionMonitor = new SubscriptionMonitorImpl(
                subscriptionsLessThan,
                subscriptionsLessThanBaseTime);
        } else {
            this.theSubscriptionMonitor = NULL_SUBSCRIPTION_MONITOR;
        }
        if (noUpdates != null) {
            this.theUpdateMonitor = new UpdateMonitorImpl(
                noUpdates,
                noUpdatesBaseTime);
        } else {
            this.theUpdateMonitor = NULL_UPDATE_MONITOR;
        }
    }

    @Override
    public boolean isUpdateCriteriaSatisfied(long currentTime) {
        return theUpdateMonitor.isSatisfied(currentTime);
    }

    @Override
    public boolean isSubscriptionCriteriaSatisfied(long currentTime) {
        return theSubscriptionMonitor.isSatisfied(currentTime);
    }

    @Override
    public void onUpdate() {
        theUpdateMonitor.update();
    }

    @Override
    public void changeSubscriberCount(int delta) {
        int current;
        int next;
        // The compare-and-set loop keeps concurrent deltas from being lost. The monitor then
        // receives the latest count, read under a lock so the last update reflects the final count.
        do {
            current = this.subscriberCount;
            next = current + delta;
        } while (!SUBSCRIBER_COUNT_UPDATER.compareAndSet(this, current, next));
        synchronized (this) {
            theSubscriptionMonitor.update(this.subscriberCount);
        }
    }

    @Override
    public int getCurrentNumberOfSubscribers() {
        return subscriberCount;
    }

    @Override
    public int getSubscriptionsLessThanNumber() {
        // This returns -1 when the policy has no subscription condition.
        return theSubscriptionMonitor.getSubscriptionsLessThanNumber();
    }

    private static abstract class AbstractMonitorImpl {

        /**
         * The time after which the condition may be satisfied.
         */
        private final long theAfterTime;

        /**
         * The last time at which the condition was updated.
         */
        private volatile long theLastUpdatedTime;

        private static final AtomicLongFieldUpdater<AbstractMonitorImpl> LAST_UPDATED =
                AtomicLongFieldUpdater.newUpdater(AbstractMonitorImpl.class, "theLastUpdatedTime");

        protected AbstractMonitorImpl(long afterMillis, long baseTime) {
            // For example, afterMillis 5000 with baseTime 1000 gives theAfterTime 6000. A base
            // time of 0 counts from now instead.
            if (baseTime == 0L) {
                this.theAfterTime = SystemTime.currentTimeMillis() + afterMillis;
            } else {
                this.theAfterTime = baseTime + afterMillis;
            }

            // The start is the after time, not 0. With no updates, the no-updates window runs from
            // theAfterTime. The subscription monitor counts the topic as below its threshold from
            // then until an update resets it.
            theLastUpdatedTime = theAfterTime;
        }

        protected final boolean isAfterSatisfied(long time) {
            // The test is strictly greater, so at exactly theAfterTime the condition is not yet
            // satisfied.
            return time > theAfterTime;
        }

        protected final long getLastUpdated() {
            return theLastUpdatedTime;
        }

        protected final void setLastUpdated(long time) {
            // lazySet is an ordered write that other threads may see late. A concurrent
            // isSatisfied can briefly read the previous value.
            LAST_UPDATED.lazySet(this, time);
        }
    }

    /**
     * Implementation of {@link SubscriptionMonitor}.
     */
    @ThreadSafe
    private static final class SubscriptionMonitorImpl extends AbstractMonitorImpl implements SubscriptionMonitor {

        /**
         * Condition.
         */
        private final TopicRemovalPolicy.SubscriptionsLessThan theCondition;

        private SubscriptionMonitorImpl(TopicRemovalPolicy.SubscriptionsLessThan condition, long baseTime) {
            super(condition.getAfterMillis(), baseTime);
            this.theCondition = condition;
        }

        @Override
        public void update(int numberOfSubscribers) {
            // Zero marks "not below the threshold". Only the first update below the threshold
            // records the time, so staying below keeps the earlier start.
            if (numberOfSubscribers < theCondition.getNumber()) {
                if (getLastUpdated() == 0L) {
                    setLastUpdated(SystemTime.currentTimeMillis());
                }
            } else {
                setLastUpdated(0L);
            }
        }

        @Override
        public boolean isSatisfied(long currentTime) {
            if (isAfterSatisfied(currentTime)) {
                long lastUpdated = getLastUpdated();
                // For example, with theAfterTime 6000, forMillis 2000 and no subscriber ever,
                // lastUpdated stays 6000 and the condition holds once currentTime exceeds 8000.
                return lastUpdated != 0L && currentTime > lastUpdated + theCondition.getForMillis();
            }

            return false;
        }

        @Override
        public int getSubscriptionsLessThanNumber() {
            return theCondition.getNumber();
        }
    }

    /**
     * Implementation of {@link UpdateMonitor}.
     */
    @ThreadSafe
    private static final class UpdateMonitorImpl extends AbstractMonitorImpl implements UpdateMonitor {

        private final long theForMillis;

        private UpdateMonitorImpl(TopicRemovalPolicy.NoUpdates condition, long baseTime) {
            super(condition.getAfterMillis(), baseTime);
            this.theForMillis = condition.getForMillis();
        }

        @Override
        public void update() {
            long currentTime = SystemTime.currentTimeMillis();
            // Updates before the after time are ignored, because lastUpdated already starts at
            // theAfterTime.
            if (isAfterSatisfied(currentTime)) {
                setLastUpdated(currentTime);
            }
        }

        @Override
        public boolean isSatisfied(long currentTime) {
            // For example, with theAfterTime 6000, forMillis 3000 and a last update at 7000, the
            // condition holds once currentTime exceeds 10000.
            return isAfterSatisfied(currentTime) && getLastUpdated() + theForMillis < currentTime;
        }
    }

    /**
     * {@link UpdateMonitor} implementation used when no updates condition is required. Throws if isSatisfied is
     * called.
     */
    private static final UpdateMonitor NULL_UPDATE_MONITOR = new UpdateMonitor() {

        @Override
        public void update() {
        }

        @Override
        public boolean isSatisfied(long currentTime) {
            throw new IllegalStateException("isSatisfied called for null update monitor");
        }
    };

    /**
     * {@link SubscriptionMonitor} implementation used when no subscription count condition is required. Throws if
     * isSatisfied is called.
     */
    private static final SubscriptionMonitor NULL_SUBSCRIPTION_MONITOR = new SubscriptionMonitor() {

        @Override
        public void update(int numberOfSubscribers) {
        }

        @Override
        public boolean isSatisfied(long currentTime) {
            throw new IllegalStateException("isSatisfied called for null subscription monitor");
        }

        @Override
        public int getSubscriptionsLessThanNumber() {
            // -1 signals that there is no subscriber threshold.
            return -1;
        }
    };

    private interface UpdateMonitor {

        /**
         * Update the monitor to indicate that an update has occurred.
         */
        void update();

        /**
         * Test whether the condition is currently satisfied.
         *
         * @param currentTime The current time.
         * @return Whether the condition is currently satisfied.
         */
        boolean isSatisfied(long currentTime);
    }

    private interface SubscriptionMonitor {

        /**
         * Update the monitor with the latest number of subscribers.
         *
         * @param numberOfSubscribers The latest number of subscribers.
         */
        void update(int numberOfSubscribers);

        /**
         * Test whether the condition is currently satisfied.
         *
         * @param currentTime The current time.
         * @return Whether the condition is currently satisfied.
         */
        boolean isSatisfied(long currentTime);

        /**
         * @return The 'less than' value of the subscriber count this monitor is monitoring.
         */
        int getSubscriptionsLessThanNumber();
    }
}
