package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Re-evaluates source topics against views in the background. Requests for the same topic and view are combined,
 * keeping the oldest value. A re-evaluation that cannot take the locks it needs is retried after
 * {@link TopicViewReevaluator#DEFAULT_DELAY} milliseconds.
 */
@ThreadSafe
final class TopicReevaluator {

    private final TopicViewServices theTopicViewServices;
    private final ScheduledExecutorService theExecutorService;

    @GuardedBy("this")
    private final Map<Pair<ReferenceSource, String>, IBytes> theRequests = new LinkedHashMap<>();

    @GuardedBy("this")
    private boolean isScheduled;

    /**
     * Constructor.
     *
     * @param topicViewServices the services that re-evaluate
     * @param executorService the executor to run on
     */
    TopicReevaluator(TopicViewServices topicViewServices, ScheduledExecutorService executorService) {
        theTopicViewServices = topicViewServices;
        theExecutorService = executorService;
    }

    /**
     * Queue a request to re-evaluate a source topic against a view.
     *
     * @param topic the source topic
     * @param viewName the view name
     * @param oldValue the value of the topic before the change that needs re-evaluation
     */
    synchronized void queueRequest(ReferenceSource topic, String viewName, IBytes oldValue) {
        theRequests.putIfAbsent(Pair.of(topic, viewName), oldValue);
        if (!isScheduled) {
            isScheduled = true;
            theExecutorService.execute(this::run);
        }
    }

    private void run() {
        final Map<Pair<ReferenceSource, String>, IBytes> requests;
        synchronized (this) {
            requests = new LinkedHashMap<>(theRequests);
            theRequests.clear();
        }

        final Map<Pair<ReferenceSource, String>, IBytes> failed = new LinkedHashMap<>();
        requests.forEach((request, oldValue) -> {
            if (!theTopicViewServices.tryReevaluateTopicAgainstTopicView(
                request.getFirst(), request.getSecond(), oldValue)) {
                failed.put(request, oldValue);
            }
        });

        synchronized (this) {
            // Failed requests are older than any queued meanwhile, so their values take precedence.
            failed.forEach(theRequests::put);
            if (theRequests.isEmpty()) {
                isScheduled = false;
            }
            else {
                theExecutorService.schedule(this::run, TopicViewReevaluator.DEFAULT_DELAY, TimeUnit.MILLISECONDS);
            }
        }
    }
}
