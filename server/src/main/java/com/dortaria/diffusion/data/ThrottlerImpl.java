/*
 * Lets up to a set number of updates through to a topic in each period and holds back the rest,
 * keeping only the latest held value and the context that came with it. All state is read and
 * changed while holding the topic's lock. When a value is first held, the topic's releaseThrottle
 * is scheduled for the end of the current period. That release either passes the held value on as
 * a full value or, if the period still has no room, holds it again and schedules another release.
 * Closing drops any held value and cancels a pending release.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.topics.views.Throttling;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Passes at most a number of updates in each period to a topic. Updates beyond that are held
 * back: the latest value replaces any held before it, and is passed on when the period ends.
 *
 * @param <V> the value type of the topic
 */
@ThreadSafe
final class ThrottlerImpl<V> implements Throttler<V> {

    private final int theUpdates;
    private final long thePeriod;
    private final Throttler.ThrottlerCapableTopic<V> theTopic;

    /**
     * Long.MIN_VALUE means no period has started yet, so the first update always opens one.
     */
    @GuardedBy("theTopic.lock()")
    private long thePeriodStart = Long.MIN_VALUE;
    @GuardedBy("theTopic.lock()")
    private int theCount;
    @GuardedBy("theTopic.lock()")
    private TopicViewEvaluationContextUpdate theHeldContext;
    @GuardedBy("theTopic.lock()")
    private IBytes theHeldValue;
    @GuardedBy("theTopic.lock()")
    private Cancellable theRelease;
    @GuardedBy("theTopic.lock()")
    private boolean isClosed;

    /**
     * Constructor.
     *
     * @param throttling the number of updates allowed in each period
     * @param topic the topic to pass updates to
     */
    ThrottlerImpl(Throttling throttling, Throttler.ThrottlerCapableTopic<V> topic) {
        // Both settings are raised to at least 1, so a throttling of zero updates still passes one
        // update per period, and a period is never shorter than one millisecond.
        theUpdates = Math.max(1, throttling.getUpdates());
        thePeriod = Math.max(1, throttling.getPeriodMilliseconds());
        theTopic = topic;
    }

    /** Starts a new period if the current one has ended; returns true if an update may pass. */
    private boolean mayPass(long now) {
        // A period covers the times from its start up to, but not including, start plus length:
        // with a 1000 ms period started at 5000, an update at 5999 counts in that period, while
        // one at 6000 opens a new period and resets the count to 0.
        if (thePeriodStart == Long.MIN_VALUE || now - thePeriodStart >= thePeriod) {
            thePeriodStart = now;
            theCount = 0;
        }
        return theCount < theUpdates;
    }

    private void hold(TopicViewEvaluationContextUpdate context, IBytes newValue, long now) {
        theHeldContext = context;
        theHeldValue = newValue;
        if (theRelease == null) {
            // Only one release is pending at a time, so later holds just replace the value. The
            // delay is what remains of the period: started at 5000 with length 1000, a hold at
            // 5400 schedules the release 600 ms later.
            theRelease = theTopic.scheduleTimeout(
                theTopic::releaseThrottle,
                thePeriodStart + thePeriod - now,
                TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onNewValue(TopicViewEvaluationContextUpdate context, IBytes newValue) {
        synchronized (theTopic.lock()) {
            final long now = SystemTime.currentTimeMillis();
            if (isClosed) {
                return;
            }
            // While a value is held, new updates are held as well, even when the period has room,
            // so none is passed ahead of the held value.
            if (theHeldValue == null && mayPass(now)) {
                theCount++;
                theTopic.onNewValue(context, newValue);
            }
            else {
                hold(context, newValue, now);
            }
        }
    }

    @Override
    public void onNewDelta(TopicViewEvaluationContextUpdate context, IBytes delta, IBytes newValue) {
        synchronized (theTopic.lock()) {
            final long now = SystemTime.currentTimeMillis();
            if (isClosed) {
                return;
            }
            if (theHeldValue == null && mayPass(now)) {
                theCount++;
                theTopic.onNewDelta(context, delta, newValue);
            }
            else {
                // Only the value the delta produces is held; the delta itself is dropped, and the
                // release publishes a full value.
                hold(context, newValue, now);
            }
        }
    }

    @Override
    public void releaseThrottle(long now) {
        synchronized (theTopic.lock()) {
            // Cleared because this release has fired, so that a further hold can schedule a new
            // one.
            theRelease = null;
            if (isClosed || theHeldValue == null) {
                return;
            }
            if (mayPass(now)) {
                final TopicViewEvaluationContextUpdate context = theHeldContext;
                final IBytes value = theHeldValue;
                theHeldContext = null;
                theHeldValue = null;
                theCount++;
                theTopic.onNewValue(context, value);
            }
            else {
                // If the new period is already full, the same value is held again, and a release
                // is scheduled for the end of the current period.
                hold(theHeldContext, theHeldValue, now);
            }
        }
    }

    @Override
    public void closeThrottler() {
        synchronized (theTopic.lock()) {
            // Once closed, updates and releases do nothing.
            isClosed = true;
            theHeldContext = null;
            theHeldValue = null;
            if (theRelease != null) {
                theRelease.cancel();
                theRelease = null;
            }
        }
    }
}
