package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Set;
import java.util.function.Consumer;

/**
 * Records which reference topics each view created from each source topic, and the scalars and scalar dependencies
 * of the views with foreign path mappings.
 */
public interface ReferenceSourceMappings {

    /**
     * Record a new reference topic.
     *
     * @param referenceTopic the reference topic
     */
    void referenceTopicAdded(ReferenceTopic referenceTopic);

    /**
     * Pass the reference topics created by a view from a source topic to a consumer.
     *
     * @param source the source topic
     * @param viewContext the view context
     * @param referenceTopics the consumer
     */
    void referenceTopicsCreatedByView(
        ReferenceSource source,
        TopicViewContext viewContext,
        Consumer<ReferenceTopic> referenceTopics);

    /**
     * Pass the reference topics created from a source topic that is being removed to a consumer.
     *
     * @param source the source topic
     * @param toRemove the consumer
     */
    void evaluateSourceTopicRemoval(ReferenceSource source, Consumer<ReferenceTopic> toRemove);

    /**
     * Pass the reference topics created by a view that is being removed to a consumer.
     *
     * @param viewName the view name
     * @param toRemove the consumer
     */
    void evaluateTopicViewRemoval(String viewName, Consumer<ReferenceTopic> toRemove);

    /**
     * Pass the reference topics created by a view from a source topic, which the view no longer applies to, to a
     * consumer.
     *
     * @param source the source topic
     * @param viewName the view name
     * @param toRemove the consumer
     */
    void evaluateRemovalOfTopicViewFromTopic(ReferenceSource source, String viewName, Consumer<ReferenceTopic> toRemove);

    /**
     * Notification that a topic has been added, which may satisfy scalar path dependencies.
     *
     * @param topic the topic
     */
    void topicAdded(ReferenceSource topic);

    /**
     * Forget a removed topic.
     *
     * @param topic the topic
     * @return the topics that depended on the topic, with the views to re-evaluate them against
     */
    Set<Pair<ReferenceSource, String>> topicRemoved(ReferenceSource topic);

    /**
     * @param source the topic read
     * @param dependency the dependency
     */
    void addScalarValueDependency(ReferenceSource source, ScalarValueDependency dependency);

    /**
     * @param serverName the remote server name, or {@code null} for this server
     * @param path the path with no topic
     * @param dependency the dependency
     */
    void addScalarPathDependency(String serverName, String path, ScalarPathDependency dependency);

    /**
     * Store the foreign scalars read for a source topic and view.
     *
     * @param source the source topic
     * @param viewName the view name
     * @param scalars the scalars, or {@code null} to forget them
     */
    void storeForeignScalars(ReferenceSource source, String viewName, CborScalar[] scalars);

    /**
     * @param source the source topic
     * @param viewName the view name
     * @return the foreign scalars stored, or {@code null}
     */
    CborScalar[] getForeignScalars(ReferenceSource source, String viewName);
}
