package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.views.ReferenceSource;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Re-evaluates topic views on the background thread pool.
 *
 */
@ThreadSafe
public final class TopicViewReevaluator {

    /**
     * System property specifying number of milliseconds delay before performing reevaluation.
     */
    public static final String DELAY_PROPERTY = "diffusion.topic.view.reevaluate.delay";

    /**
     * Default number of milliseconds delay if {@link #DELAY_PROPERTY} not set.
     */
    static final long DEFAULT_DELAY = 10; // milliseconds

    private final TopicViewServices theTopicViewServices;
    private final TopicViewStore theTopicViewStore;
    private final ScheduledExecutorService theExecutorService;
    private final TopicReevaluator theTopicReevaluator;
    private final long theDelay;

    /**
     * theFuture is non-null while a run is pending, which stops more than one run being scheduled
     * at once.
     */
    @GuardedBy("theViewsToProcess")
    private Future<?> theFuture = null;

    @GuardedBy("theViewsToProcess")
    private final Set<String> theViewsToProcess = new HashSet<>();

    /**
     * Construct.
     *
     * @param topicViewServices   topic view services
     * @param topicViewStore      topic view store
     * @param serverThreadPools the server thread-pools
     */
    TopicViewReevaluator(
            TopicViewServices topicViewServices,
            TopicViewStore topicViewStore,
            ServerThreadPools serverThreadPools) {
        theTopicViewServices = topicViewServices;
        theTopicViewStore = topicViewStore;
        theExecutorService = serverThreadPools.getBackgroundThreadPool();
        // Long.getLong falls back to 10 ms when the property is missing or not a valid number.
        theDelay = Long.getLong(DELAY_PROPERTY, DEFAULT_DELAY);
        theTopicReevaluator = new TopicReevaluator(topicViewServices, theExecutorService);
    }

    /**
     * Request the reevaluation of views against the current contents of the topic tree. We use a delay so
     * multiple close requests can be coalesced.
     *
     * @param viewNames the view names
     */
    void reevaluateViews(Set<String> viewNames) {
        if (!viewNames.isEmpty()) {
            synchronized (theViewsToProcess) {
                // Requests arriving within the delay are merged into one set and share a single
                // scheduled run.
                theViewsToProcess.addAll(viewNames);
                schedule(); // Always schedule after more views to evaluate are added
            }
        }
    }

    /**
     * Request the reevaluation of a topic against a topic view.
     *
     * @param topic     topic to reevaluate
     * @param viewName  name of topic view to reevaluate against
     * @param oldValue  optional byte content to pass to notifyUpdate
     */
    void reevaluateTopicAgainstView(ReferenceSource topic, String viewName, IBytes oldValue) {
        theTopicReevaluator.queueRequest(topic, viewName, oldValue);
    }

    // Must be synchronized on theViewsToProcess
    private void schedule() {
        if (theFuture == null) {
            theFuture = theExecutorService.schedule(this::run, theDelay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * To be run by {@link #theExecutorService}.
     */
    void run() {
        String earliestView;
        // 1) find the "earliest" view in the list of view names to reevaluate
        synchronized (theViewsToProcess) {
            // Views are processed one at a time in store order, earliest first. A null result
            // means none of the pending names is known any more, so the set is cleared and the run
            // chain stops.
            earliestView = theTopicViewStore.findEarliestView(theViewsToProcess);
            if (earliestView == null) {
                theViewsToProcess.clear();
                theFuture = null;
                return;
            }
        }
        // 2) reevaluate it (without holding the lock we need for theViewsToProcess)
        if (theTopicViewServices.tryReevaluateTopicViewForAdds(earliestView)) {
            // A view is only dropped once reevaluation succeeds; on failure it stays in the set
            // and is retried on the next run, after the delay.
            synchronized (theViewsToProcess) {
                theViewsToProcess.remove(earliestView);
            }
        }
        // 3) Execute this method again if there is more work to do
        synchronized (theViewsToProcess) {
            // Cleared before calling schedule, so the next run is actually scheduled.
            theFuture = null;
            if (!theViewsToProcess.isEmpty()) {
                schedule();
            }
        }
    }
}
