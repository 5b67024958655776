package com.dortaria.diffusion.client.features.control.topics.views;

import java.util.Set;

/**
 * A topic view: topics made from other topics by a specification.
 */
public interface TopicView {

    /**
     * @return the name of the view
     */
    String getName();

    /**
     * @return the specification of the view
     */
    String getSpecification();

    /**
     * @return the roles with which the view evaluates
     */
    Set<String> getRoles();
}
