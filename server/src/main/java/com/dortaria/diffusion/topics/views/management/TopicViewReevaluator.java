package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Service for reevaluating topic views against the topic tree.
 *
 */
@ThreadSafe
public final class TopicViewReevaluator {

    /**
     * System property to control the delay before reevaluation of topic views (in milliseconds).
     */
    public static final String DELAY_PROPERTY = "diffusion.topic.view.reevaluate.delay";

    /**
     * Default value for {@link #DELAY_PROPERTY}.
     */
    /* package */ static final long DEFAULT_DELAY = 10L;

    /**
     * The topic view services.
     */
    private final TopicViewServices theTopicViewServices;

    /**
     * The topicViewStore.
     */
    private final TopicViewStore theTopicViewStore;

    /**
     * The executor service to use.
     */
    private final ScheduledExecutorService theExecutorService;

    /**
     * The service for reevaluating topics against views.
     */
    private final TopicReevaluator theTopicReevaluator;

    /**
     * The delay (in milliseconds) before starting the next topic view reevaluation.
     */
    private final long theDelay;

    /**
     * The future for the currently scheduled run.
     */
    @GuardedBy("theViewsToProcess")
    private Future<?> theFuture = null;

    /**
     * The views to reevaluate.
     */
    @GuardedBy("theViewsToProcess")
    private final Set<String> theViewsToProcess = new HashSet<>();

    /**
     * Constructor.
     *
     * @param topicViewServices the {@link TopicViewServices}
     * @param topicViewStore the {@link TopicViewStore}
     * @param serverThreadPools the {@link ServerThreadPools}
     */
    /* package */ TopicViewReevaluator(
        TopicViewServices topicViewServices,
        TopicViewStore topicViewStore,
        ServerThreadPools serverThreadPools) {
        theTopicViewServices = topicViewServices;
        theTopicViewStore = topicViewStore;
        theExecutorService = serverThreadPools.getBackgroundThreadPool();
        // The delay is in milliseconds and defaults to 10 when the property is unset.
        theDelay = ConfigurationUtils.getLongSystemProperty(DELAY_PROPERTY, DEFAULT_DELAY);
        theTopicReevaluator = new TopicReevaluator(topicViewServices, theExecutorService);
    }


    /**
     * Reevaluates a set of views.
     * <p>
     * The views are added to the internal set of views to evaluate and a run is
     * scheduled if one is not already scheduled.
     *
     * @param viewNames
     *     the names of the views to reevaluate
     */
    /* package */ void reevaluateViews(Set<String> viewNames) {
        // An empty set never schedules a run.
        if (viewNames.isEmpty()) {
            return;
        }

        // theFuture and the set share this monitor. Adding and scheduling under one lock keeps at
        // most one run pending.
        synchronized (theViewsToProcess) {
            theViewsToProcess.addAll(viewNames);
            schedule();
        }
    }

    /* package */ void reevaluateTopicAgainstView(ReferenceSource topic, String viewName, IBytes oldValue) {
        theTopicReevaluator.queueRequest(topic, viewName, oldValue);
    }

    /**
     * Schedules {@link #run()} if there is not already a {@link #theFuture scheduled run}.
     */
    private void schedule() {
        // A non-null future means a run is already pending, and that run will pick up the newly
        // added views.
        if (theFuture == null) {
            theFuture = theExecutorService.schedule(
                this::run,
                theDelay,
                TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Performs reevaluation of one topic view.
     * Removes the chosen topic view from the views to process, reevaluates the chosen topic view
     * and re-enqueues it if not successful. At the end of the run if there are more topic views
     * to process, then another run is scheduled.
     */
    /* package */ void run() {
        String earliestView;

        synchronized (theViewsToProcess) {
            // Each run processes only the earliest queued view by store order. Three queued views
            // therefore need three runs, each delayed by theDelay milliseconds.
            earliestView = theTopicViewStore.findEarliestView(theViewsToProcess);
            // If the store finds no earliest view, all queued names are discarded and no further
            // run is scheduled.
            if (earliestView == null) {
                theViewsToProcess.clear();
                theFuture = null;
                return;
            }
            theViewsToProcess.remove(earliestView);
        }

        // Reevaluation runs outside the lock so that new requests can queue meanwhile. A failed
        // attempt is put back for a later run.
        if (!theTopicViewServices.tryReevaluateTopicViewForAdds(earliestView)) {
            synchronized (theViewsToProcess) {
                theViewsToProcess.add(earliestView);
            }
        }

        synchronized (theViewsToProcess) {
            // The future is cleared before schedule() so that a follow-up run is actually
            // scheduled. Until this point, concurrent requests only add to the set.
            theFuture = null;
            if (!theViewsToProcess.isEmpty()) {
                schedule();
            }
        }
    }
}
