package com.dortaria.diffusion.topics.views;

/**
 * Orders topic views: where two views map to the same reference topic path, the view that precedes takes it.
 */
public interface TopicViewPrecedence {

    /**
     * @param view1 a view
     * @param view2 another view
     * @return whether {@code view1} precedes {@code view2}
     */
    boolean precedes(TopicViewModel view1, TopicViewModel view2);
}
