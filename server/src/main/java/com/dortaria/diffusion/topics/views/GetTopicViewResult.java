package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import net.jcip.annotations.Immutable;

/**
 * The result of looking up a topic view by name.
 */
@Immutable
public final class GetTopicViewResult {

    /**
     * The result when there is no view with the name.
     */
    public static final GetTopicViewResult NO_SUCH_VIEW = new GetTopicViewResult(null);

    private final TopicView theView;

    /**
     * Constructor.
     *
     * @param view the view, or {@code null} if there is none
     */
    public GetTopicViewResult(TopicView view) {
        theView = view;
    }

    /**
     * @return the view, or {@code null} if there is none
     */
    public TopicView getView() {
        return theView;
    }

    @Override
    public String toString() {
        return "GetTopicViewResult[" + theView + "]";
    }
}
