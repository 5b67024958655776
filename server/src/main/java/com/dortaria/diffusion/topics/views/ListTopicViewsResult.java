package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The topic views of the server.
 */
@Immutable
public final class ListTopicViewsResult {

    private final List<TopicView> theViews;

    /**
     * Constructor.
     *
     * @param views the views
     */
    public ListTopicViewsResult(List<TopicView> views) {
        theViews = List.copyOf(views);
    }

    /**
     * @return the views
     */
    public List<TopicView> getViews() {
        return theViews;
    }

    @Override
    public String toString() {
        return "ListTopicViewsResult" + theViews;
    }
}
