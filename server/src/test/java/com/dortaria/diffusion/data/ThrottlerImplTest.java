/*
 * Checks that a throttler passes only a set number of updates per period and holds the rest. On
 * release it publishes only the latest held update, and always as a full value. A recording topic
 * receives the output: it logs each published update and each timeout the throttler schedules, and
 * it counts cancellations. An early release schedules again, and closing cancels the timer and
 * drops both held and later updates.
 */
package com.dortaria.diffusion.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutTask;
import com.dortaria.diffusion.topics.views.Throttling;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The rate limit that {@link ThrottlerImpl} puts on a derived topic's updates.
 */
class ThrottlerImplTest {

    /**
     * One hour in milliseconds, the period both tests use.
     */
    private static final long HOUR = 3_600_000L;

    /** Records what passes the throttle and the releases it schedules. */
    private static final class Topic implements Throttler.ThrottlerCapableTopic<Object> {
        /**
         * Text of each update that passes, prefixed with value or delta, in the order it was
         * published.
         */
        final List<String> published = new ArrayList<>();
        /**
         * Millisecond delay of each timeout the throttler asks to schedule.
         */
        final List<Long> delays = new ArrayList<>();
        /**
         * Incremented by the Cancellable that each scheduled timeout returns.
         */
        int cancelled;

        @Override
        public Cancellable scheduleTimeout(TimeoutTask task, long timeout, TimeUnit unit) {
            delays.add(unit.toMillis(timeout));
            return () -> cancelled++;
        }

        @Override
        public Object lock() {
            // The throttler's lock object is the topic itself.
            return this;
        }

        @Override
        public void onNewValue(TopicViewEvaluationContextUpdate context, IBytes newValue) {
            // Both callbacks record the full new value, so assertions compare values whatever
            // their form; only the prefix shows which callback ran.
            published.add("value " + new String(newValue.toByteArray()));
        }

        @Override
        public void onNewDelta(TopicViewEvaluationContextUpdate context, IBytes delta, IBytes newValue) {
            published.add("delta " + new String(newValue.toByteArray()));
        }

        @Override
        public void releaseThrottle(long now) {
            // The throttler under test releases.
        }

        @Override
        public void closeThrottler() {
            // The throttler under test closes.
        }
    }

    private final Topic topic = new Topic();

    private Throttler<Object> throttler(int updates, long period, TimeUnit unit) throws Exception {
        // Throttling is made by the topic view parser only.
        final Constructor<Throttling> constructor =
            Throttling.class.getDeclaredConstructor(int.class, long.class, TimeUnit.class);
        // The constructor is reached by reflection and made accessible before the limit of updates
        // per period is built.
        constructor.setAccessible(true);
        return new ThrottlerImpl<>(constructor.newInstance(updates, period, unit), topic);
    }

    private static IBytes bytes(String s) {
        return IBytes.toIBytes(s.getBytes());
    }

    @Test
    void updatesBeyondTheLimitAreHeldAndTheLatestIsReleased() throws Exception {
        // With a limit of 2 per hour, updates 1 and 2 pass, while 3 and 4 are held under a single
        // release timer.
        final Throttler<Object> throttler = throttler(2, 1, TimeUnit.HOURS);
        throttler.onNewValue(null, bytes("1"));
        throttler.onNewDelta(null, bytes("d"), bytes("2"));
        throttler.onNewValue(null, bytes("3"));
        throttler.onNewDelta(null, bytes("d"), bytes("4"));

        assertEquals(List.of("value 1", "delta 2"), topic.published);
        assertEquals(1, topic.delays.size());
        // The scheduled delay must fall within the last minute below an hour, which allows for the
        // time taken between the updates and this check.
        assertTrue(topic.delays.get(0) > HOUR - 60_000 && topic.delays.get(0) <= HOUR, topic.delays.toString());

        // Releasing a full period ahead publishes only the latest held update, 4, and as a value
        // even though it arrived as a delta.
        throttler.releaseThrottle(System.currentTimeMillis() + HOUR);
        assertEquals(List.of("value 1", "delta 2", "value 4"), topic.published);

        // Nothing is held now; a second release publishes nothing.
        throttler.releaseThrottle(System.currentTimeMillis() + 2 * HOUR);
        assertEquals(3, topic.published.size());
    }

    @Test
    void earlyReleaseHoldsAgainAndCloseDropsWhatIsHeld() throws Exception {
        // With a limit of 1 per hour, update 1 passes and update 2 is held under one timer.
        final Throttler<Object> throttler = throttler(1, 1, TimeUnit.HOURS);
        throttler.onNewValue(null, bytes("1"));
        throttler.onNewValue(null, bytes("2"));

        // Releasing now, before the period ends, publishes nothing and schedules a second timer,
        // which gives two delays.
        throttler.releaseThrottle(System.currentTimeMillis());
        assertEquals(List.of("value 1"), topic.published);
        assertEquals(2, topic.delays.size());

        // Closing cancels the outstanding timer once. After that, neither a release nor a new
        // update publishes, so the held 2 and the new 3 are both dropped.
        throttler.closeThrottler();
        assertEquals(1, topic.cancelled);
        throttler.releaseThrottle(System.currentTimeMillis() + HOUR);
        throttler.onNewValue(null, bytes("3"));
        assertEquals(List.of("value 1"), topic.published);
    }
}
