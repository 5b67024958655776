package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A request for topics that a selector selects within a range of paths, with their values, properties or sizes as asked.
 */
@Immutable
public final class FetchQuery {

    private final String selector;
    private final FetchRange range;
    private final Set<TopicType> topicTypes;
    private final boolean withValues;
    private final boolean withProperties;
    private final boolean withSizes;
    private final boolean withUnpublishedDelayedTopics;
    private final int limit;
    private final int maximumResultSize;
    private final int deepBranchDepth;
    private final int deepBranchLimit;

    /**
     * Constructor.
     *
     * @param selector the selector
     * @param range the range
     * @param topicTypes the topic types
     * @param withValues the with values
     * @param withProperties the with properties
     * @param withSizes the with sizes
     * @param withUnpublishedDelayedTopics the with unpublished delayed topics
     * @param limit the limit
     * @param maximumResultSize the maximum result size
     * @param deepBranchDepth the deep branch depth
     * @param deepBranchLimit the deep branch limit
     */
    public FetchQuery(String selector, FetchRange range, Set<TopicType> topicTypes, boolean withValues, boolean withProperties, boolean withSizes, boolean withUnpublishedDelayedTopics, int limit, int maximumResultSize, int deepBranchDepth, int deepBranchLimit) {
        this.selector = selector;
        this.range = range;
        this.topicTypes = topicTypes;
        this.withValues = withValues;
        this.withProperties = withProperties;
        this.withSizes = withSizes;
        this.withUnpublishedDelayedTopics = withUnpublishedDelayedTopics;
        this.limit = limit;
        this.maximumResultSize = maximumResultSize;
        this.deepBranchDepth = deepBranchDepth;
        this.deepBranchLimit = deepBranchLimit;
    }

    /**
     * @return the selector
     */
    public String getSelector() {
        return selector;
    }

    /**
     * @return the range
     */
    public FetchRange getRange() {
        return range;
    }

    /**
     * @return the topic types
     */
    public Set<TopicType> getTopicTypes() {
        return topicTypes;
    }

    /**
     * @return the with values
     */
    public boolean isWithValues() {
        return withValues;
    }

    /**
     * @return the with properties
     */
    public boolean isWithProperties() {
        return withProperties;
    }

    /**
     * @return the with sizes
     */
    public boolean isWithSizes() {
        return withSizes;
    }

    /**
     * @return the with unpublished delayed topics
     */
    public boolean isWithUnpublishedDelayedTopics() {
        return withUnpublishedDelayedTopics;
    }

    /**
     * @return the limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * @return the maximum result size
     */
    public int getMaximumResultSize() {
        return maximumResultSize;
    }

    /**
     * @return the deep branch depth
     */
    public int getDeepBranchDepth() {
        return deepBranchDepth;
    }

    /**
     * @return the deep branch limit
     */
    public int getDeepBranchLimit() {
        return deepBranchLimit;
    }

    @Override
    public String toString() {
        return "FetchQuery[" + "selector=" + selector + ", " + "range=" + range + ", " + "topicTypes=" + topicTypes + ", " + "withValues=" + withValues + ", " + "withProperties=" + withProperties + ", " + "withSizes=" + withSizes + ", " + "withUnpublishedDelayedTopics=" + withUnpublishedDelayedTopics + ", " + "limit=" + limit + ", " + "maximumResultSize=" + maximumResultSize + ", " + "deepBranchDepth=" + deepBranchDepth + ", " + "deepBranchLimit=" + deepBranchLimit + ']';
    }
}
