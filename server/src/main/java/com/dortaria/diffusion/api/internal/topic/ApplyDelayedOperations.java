/*
 * Forwards drained delayed operations, keyed by topic id, to the configured DelayedTopicServices
 * after resolving each id through the TopicTree. Publish, update and delta operations are
 * forwarded at once, while removals are collected in removalBatch and handed over together when
 * flush is called. setDelayedTopicServices must be called before any operation on an existing
 * topic, since the forwarding calls dereference that field.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.delay.store.DelayQueueDrain;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies delayed topic operations.
 */
@ThreadSafe
public final class ApplyDelayedOperations implements DelayQueueDrain {

    private static final Logger LOG = LoggerFactory.getLogger(ApplyDelayedOperations.class);

    private final TopicTree topicTree;
    /**
     * Volatile so that a value set on one thread is seen by the draining threads without further
     * locking.
     */
    private volatile DelayedTopicServices delayedTopicServices;
    /**
     * Guarded by its own monitor because remove and flush may run on different threads; it holds
     * the topics waiting for a single delayedRemove call.
     */
    @GuardedBy("removalBatch")
    private final List<DerivedReferenceTopic<?>> removalBatch = new ArrayList<>();

    /**
     * @param topicTree the {@link TopicTree}
     */
    public ApplyDelayedOperations(TopicTree topicTree) {
        this.topicTree = topicTree;
    }

    /**
     * @param delayedTopicServices the {@link DelayedTopicServices}
     */
    public void setDelayedTopicServices(DelayedTopicServices delayedTopicServices) {
        this.delayedTopicServices = delayedTopicServices;
    }

    @Override
    public void add(int topicId) {
        DerivedReferenceTopic<?> topic = findTopic(topicId);
        logTopic("add", topicId, topic);
        // When the lookup yields null, the operation is only logged and then dropped.
        if (topic != null) {
            delayedTopicServices.delayedPublish(topic);
        }
    }

    @Override
    public void remove(int topicId) {
        DerivedReferenceTopic<?> topic = findTopic(topicId);
        logTopic("remove", topicId, topic);
        if (topic != null) {
            synchronized (removalBatch) {
                removalBatch.add(topic);
            }
        }
    }

    @Override
    public void update(int topicId, IBytes value) {
        DerivedReferenceTopic<?> topic = findTopic(topicId);
        logTopic("update", topicId, topic);
        if (topic != null) {
            delayedTopicServices.delayedUpdate(topic, value);
        }
    }

    @Override
    public void applyDelta(int topicId, IBytes delta) {
        DerivedReferenceTopic<?> topic = findTopic(topicId);
        logTopic("applyDelta", topicId, topic);
        if (topic != null) {
            delayedTopicServices.delayedApplyDelta(topic, delta);
        }
    }

    private static void logTopic(String op, int topicId, Topic topic) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("{}({}) -> {}", op, topicId, topic);
        }
    }

    private DerivedReferenceTopic<?> findTopic(int topicId) {
        // The cast throws ClassCastException if the id resolves to a topic of another type.
        return (DerivedReferenceTopic<?>) topicTree.getTopicById(topicId);
    }

    @Override
    public void flush() {
        synchronized (removalBatch) {
            if (!removalBatch.isEmpty()) {
                // The same list is passed, and it is cleared only after delayedRemove returns, all
                // under the lock, so concurrent remove calls wait and none of their topics is
                // cleared unsent.
                delayedTopicServices.delayedRemove(removalBatch);
                removalBatch.clear();
            }
        }
    }
}
