package com.dortaria.diffusion.topics.views.management;

import com.carrotsearch.hppc.ObjectHashSet;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Set;

/**
 * The scalar dependencies of topics evaluated against views on the scalars of other topics.
 */
public interface ScalarDependencies {

    /**
     * Record a dependency on a topic that exists.
     *
     * @param source the topic read
     * @param dependency the dependency
     */
    void addValueDependency(ReferenceSource source, ScalarValueDependency dependency);

    /**
     * Record a dependency on a path with no topic.
     *
     * @param serverName the remote server name, or {@code null} for this server
     * @param path the path
     * @param dependency the dependency
     */
    void addPathDependency(String serverName, String path, ScalarPathDependency dependency);

    /**
     * Turn the path dependencies on the path of a new topic into dependencies on the topic.
     *
     * @param topic the topic added
     */
    void topicAdded(ReferenceSource topic);

    /**
     * Forget the dependencies of and on removed topics.
     *
     * @param toRemove the topics removed
     * @return the topics that depended on removed topics, with the views to re-evaluate them against
     */
    Set<Pair<ReferenceSource, String>> topicsRemoved(ObjectHashSet<ReferenceSource> toRemove);

    /**
     * @return whether there are no dependencies
     */
    boolean isEmpty();
}
