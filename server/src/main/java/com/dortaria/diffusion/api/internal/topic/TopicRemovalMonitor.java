package com.dortaria.diffusion.api.internal.topic;

/**
 * Tracks the updates and subscribers of a topic against the conditions of its removal policy.
 */
public interface TopicRemovalMonitor {

    /**
     * The monitor of a topic whose removal policy has no condition on updates or subscriptions:
     * no such condition is ever satisfied, nothing is tracked, and there is no subscriber threshold.
     */
    TopicRemovalMonitor NULL_TOPIC_REMOVAL_MONITOR = new TopicRemovalMonitor() {
        @Override
        public boolean isUpdateCriteriaSatisfied(long currentTime) {
            return false;
        }

        @Override
        public boolean isSubscriptionCriteriaSatisfied(long currentTime) {
            return false;
        }

        @Override
        public void onUpdate() {
            // A topic without a removal policy has no update condition to track
        }

        @Override
        public void changeSubscriberCount(int delta) {
            // A topic without a removal policy has no subscription condition to track
        }

        @Override
        public int getCurrentNumberOfSubscribers() {
            return 0;
        }

        @Override
        public int getSubscriptionsLessThanNumber() {
            // -1: no subscriber threshold
            return -1;
        }
    };

    /**
     * @param currentTime the current time in milliseconds
     * @return true if the policy's condition on updates holds at the given time
     */
    boolean isUpdateCriteriaSatisfied(long currentTime);

    /**
     * @param currentTime the current time in milliseconds
     * @return true if the policy's condition on subscriptions holds at the given time
     */
    boolean isSubscriptionCriteriaSatisfied(long currentTime);

    /**
     * Records an update of the topic.
     */
    void onUpdate();

    /**
     * Records a change in the number of subscribers.
     *
     * @param delta the change, negative for unsubscriptions
     */
    void changeSubscriberCount(int delta);

    /**
     * @return the number of subscribers
     */
    int getCurrentNumberOfSubscribers();

    /**
     * @return the number of subscribers below which the policy's subscription condition holds, or
     *         -1 if it has none
     */
    int getSubscriptionsLessThanNumber();
}
