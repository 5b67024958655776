/*
 * Finds the topic metrics for a topic by indexing collector runtimes under each path prefix their
 * selectors report, in a hierarchy index. metricsFor walks the index for the topic path, keeps
 * only collectors whose selector selects the full path, and combines their metrics onto the
 * server-wide metrics. addToIndex and removeFromIndex keep the per-prefix sets in step. All three
 * methods synchronize on this instance, which guards the index.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.api.internal.topic.TopicInfo;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

/**
 * Maintains a lookup of the TopicMetrics for a given topic.
 */
@NotThreadSafe
public class TopicMetricCollectorIndexImpl implements TopicMetricCollectorIndex {

    /**
     * Combines two topic metrics objects with CompositeTopicMetrics::compose in metricsFor.
     */
    private final WeakCompositeInternSet<TopicMetrics> internedMetrics =
        WeakCompositeInternSet.create(CompositeTopicMetrics::compose);
    private final TopicMetrics serverTopicMetrics;
    /**
     * Built without its own thread safety; the synchronized methods serialize all access.
     */
    @GuardedBy("this")
    private final HierarchyIndex<ImmutableSet<CollectorRuntime>> collectorsBySelectorPrefix =
        new HierarchyIndexBuilder<ImmutableSet<CollectorRuntime>>()
            .withThreadSafety(false)
            .withParentLinks(true)
            .build();

    /**
     * Constructor.
     *
     * @param topicMetrics the whole-server topic metrics
     */
    public TopicMetricCollectorIndexImpl(TopicMetrics topicMetrics) {
        this.serverTopicMetrics = topicMetrics;
    }

    /**
     * Find and return all the TopicMetrics to apply to a topic with given information.
     *
     * @param topic the topic information
     * @return TopicMetrics to apply
     */
    @Override
    public synchronized TopicMetrics metricsFor(TopicInfo topic) {
        String path = topic.getPath();
        // A prefix match alone does not prove selection, so each collector's selector is checked
        // against the full path. The server metrics are the starting value, and are returned if no
        // collector selects the topic.
        return collectorsBySelectorPrefix.reverseReduce(
            path,
            serverTopicMetrics,
            (x, p, cs) -> cs
                .stream()
                .filter(c -> c.getSelector().selects(path))
                .map(c -> c.metricsFor(topic))
                .reduce(x, internedMetrics::internComposite));
    }

    @Override
    @GuardedBy("caller")
    public synchronized void addToIndex(CollectorRuntime c) {
        // Adds c to the set at every prefix, creating a one-element set where none exists.
        c
            .getSelector()
            .forEachPathPrefix(
                p -> collectorsBySelectorPrefix.compute(
                    p,
                    cs -> cs == null
                        ? ImmutableSet.of(c)
                        : cs.with(c)));
    }

    @Override
    @GuardedBy("caller")
    public synchronized void removeFromIndex(CollectorRuntime c) {
        c
            .getSelector()
            .forEachPathPrefix(
                p -> collectorsBySelectorPrefix.compute(
                    p,
                    cs -> {
                        // An emptied set is returned as null instead of being stored.
                        ImmutableSet<CollectorRuntime> result = cs.without(c);
                        return result.isEmpty() ? null : result;
                    }));
    }
}
