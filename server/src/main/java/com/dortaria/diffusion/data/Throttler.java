package com.dortaria.diffusion.data;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutTask;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;

import java.util.concurrent.TimeUnit;

/**
 * Limits the rate at which a derived topic publishes the updates of its source.
 *
 * @param <V> the value type of the topic
 */
public interface Throttler<V> {

    /**
     * A topic whose updates can be throttled. It is its own throttler when no throttling applies.
     *
     * @param <V> the value type of the topic
     */
    interface ThrottlerCapableTopic<V> extends Throttler<V> {

        /**
         * Schedules a task on the topic's timeout supervisor.
         *
         * @param task the task
         * @param timeout the delay
         * @param unit the unit of the delay
         * @return cancels the task
         */
        Cancellable scheduleTimeout(TimeoutTask task, long timeout, TimeUnit unit);

        /**
         * @return the topic's lock
         */
        Object lock();
    }

    /**
     * Receives a new source value.
     *
     * @param context the evaluation context of the update
     * @param newValue the new value
     */
    void onNewValue(TopicViewEvaluationContextUpdate context, IBytes newValue);

    /**
     * Receives a source delta.
     *
     * @param context the evaluation context of the update
     * @param delta the delta
     * @param newValue the value the delta produces
     */
    void onNewDelta(TopicViewEvaluationContextUpdate context, IBytes delta, IBytes newValue);

    /**
     * Publishes what has been held back, if the throttle period has passed.
     *
     * @param now the current time in milliseconds
     */
    void releaseThrottle(long now);

    /**
     * Stops the throttler; later releases publish nothing.
     */
    void closeThrottler();
}
