package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewContext;

/**
 * Records that the evaluation of a topic against a view used a scalar read from another topic, so that the topic is
 * re-evaluated when that scalar changes.
 */
public interface ScalarDependency {

    /**
     * @return the topic whose evaluation used the scalar
     */
    ReferenceSource getDependentTopic();

    /**
     * @return the context of the view that read the scalar
     */
    TopicViewContext getViewContext();

    /**
     * @return the pointer to the scalar in the value of the topic read
     */
    JSONPointer getPointer();
}
