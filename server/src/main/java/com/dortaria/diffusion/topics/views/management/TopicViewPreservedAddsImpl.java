/*
 * Applies queued additions and updates of preserved reference topics on an executor, away from the
 * callers' locks. Callers queue operations by path under this object's monitor, and a single run
 * task does the work. The run snapshots the queue, applies each operation without holding the
 * monitor and removes those that succeeded. It then either reschedules itself after a delay or
 * clears the scheduled flag once the queue is empty.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link TopicViewPreservedAdds}. Queued operations are keyed by path, so only the latest for each
 * path is applied. An operation that cannot take the topics lock is retried after
 * {@link TopicViewReevaluator#DEFAULT_DELAY} milliseconds.
 */
@ThreadSafe
final class TopicViewPreservedAddsImpl implements TopicViewPreservedAdds {

    private final TopicViewTopicServices theTopicServices;
    private final ScheduledExecutorService theExecutorService;

    /**
     * Insertion-ordered by path; replacing the entry for a path keeps that path's original
     * position, so a run applies paths in the order they were first queued.
     */
    @GuardedBy("this")
    private final Map<String, PreservedAdd> thePending = new LinkedHashMap<>();

    /**
     * True from when a run is first submitted until a run finds the queue empty. While it is true,
     * queue calls rely on the current or next scheduled run instead of submitting another, so at
     * most one run is outstanding.
     */
    @GuardedBy("this")
    private boolean isScheduled;

    /**
     * Constructor.
     *
     * @param topicServices the services that add and update reference topics
     * @param executorService the executor to run on
     */
    TopicViewPreservedAddsImpl(TopicViewTopicServices topicServices, ScheduledExecutorService executorService) {
        theTopicServices = topicServices;
        theExecutorService = executorService;
    }

    @Override
    public synchronized void queueAddOrUpdate(
        String path,
        ReferenceSource matchedTopic,
        TopicSpecification specification,
        TopicViewModel topicView,
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes value) {
        // Replaces any operation already pending for the path, so only the latest value for that
        // path is applied.
        thePending.put(
            path,
            new PreservedAdd(path, matchedTopic, specification, topicView, currentEvaluationContext, value));
        if (!isScheduled) {
            isScheduled = true;
            theExecutorService.execute(this::run);
        }
    }

    @Override
    public synchronized boolean queueUpdateIfPending(
        String path,
        ReferenceSource matchedTopic,
        TopicSpecification specification,
        TopicViewModel topicView,
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes value) {
        // No run is submitted here, because a pending entry means isScheduled is still true and a
        // run will reach the replacement.
        if (!thePending.containsKey(path)) {
            return false;
        }
        thePending.put(
            path,
            new PreservedAdd(path, matchedTopic, specification, topicView, currentEvaluationContext, value));
        return true;
    }

    private void run() {
        final List<PreservedAdd> adds;
        synchronized (this) {
            // The snapshot is taken under the lock so the operations can be applied without
            // holding it; entries queued after this point wait for the next run.
            adds = new ArrayList<>(thePending.values());
        }

        for (PreservedAdd add : adds) {
            // A false result leaves the operation in the queue, to be tried again on a later run.
            if (add.apply(theTopicServices)) {
                // PreservedAdd does not override equals, so the two-argument remove matches only
                // this very instance. For example, if A for path x is applied while B replaced it,
                // x still maps to B after this step.
                synchronized (this) {
                    // A newer operation queued meanwhile stays pending.
                    thePending.remove(add.thePath, add);
                }
            }
        }

        synchronized (this) {
            // This check holds the same lock the queue calls take, so a concurrently queued
            // operation is either seen here or finds isScheduled false and submits its own run.
            if (thePending.isEmpty()) {
                isScheduled = false;
            }
            else {
                // What remains is failed operations or operations queued during this run; they are
                // retried after the delay rather than immediately.
                theExecutorService.schedule(this::run, TopicViewReevaluator.DEFAULT_DELAY, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * A queued addition or update.
     */
    @Immutable
    private static final class PreservedAdd {
        private final String thePath;
        private final ReferenceSource theMatchedTopic;
        private final TopicSpecification theSpecification;
        private final TopicViewModel theTopicView;
        private final TopicViewEvaluationContextUpdate theEvaluationContext;
        private final IBytes theValue;

        PreservedAdd(
            String path,
            ReferenceSource matchedTopic,
            TopicSpecification specification,
            TopicViewModel topicView,
            TopicViewEvaluationContextUpdate evaluationContext,
            IBytes value) {
            thePath = path;
            theMatchedTopic = matchedTopic;
            theSpecification = specification;
            theTopicView = topicView;
            theEvaluationContext = evaluationContext;
            theValue = value;
        }

        /**
         * The run loop treats true as done and false as still pending.
         */
        boolean apply(TopicViewTopicServices topicServices) {
            return topicServices.tryAddOrUpdatePreservedReferenceTopic(
                thePath,
                theMatchedTopic,
                theTopicView,
                theSpecification,
                theEvaluationContext,
                theValue);
        }
    }
}
