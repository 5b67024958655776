package com.dortaria.diffusion.topics.views;

import net.jcip.annotations.Immutable;

/**
 * A request to create a topic view: its name and specification.
 */
@Immutable
public final class NamedTopicViewSpecification {

    private final String theName;
    private final String theSpecification;

    /**
     * Constructor.
     *
     * @param name the view name
     * @param specification the view specification
     */
    public NamedTopicViewSpecification(String name, String specification) {
        theName = name;
        theSpecification = specification;
    }

    /**
     * @return the view name
     */
    public String getName() {
        return theName;
    }

    /**
     * @return the view specification
     */
    public String getSpecification() {
        return theSpecification;
    }

    @Override
    public String toString() {
        return theName + ": " + theSpecification;
    }
}
