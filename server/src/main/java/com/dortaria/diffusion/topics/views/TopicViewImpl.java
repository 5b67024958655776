package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A topic view as reported to clients: its name, specification and the roles with which it evaluates topics.
 */
@Immutable
public final class TopicViewImpl implements TopicView {

    private final String theName;
    private final String theSpecification;
    private final Set<String> theRoles;

    /**
     * Constructor.
     *
     * @param name the view name
     * @param specification the view specification
     * @param roles the roles of the principal that created the view
     */
    public TopicViewImpl(String name, String specification, Set<String> roles) {
        theName = name;
        theSpecification = specification;
        theRoles = Set.copyOf(roles);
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

    /**
     * @return the roles of the principal that created the view
     */
    public Set<String> getRoles() {
        return theRoles;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TopicViewImpl)) {
            return false;
        }
        final TopicViewImpl other = (TopicViewImpl) obj;
        return theName.equals(other.theName) &&
            theSpecification.equals(other.theSpecification) &&
            theRoles.equals(other.theRoles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theName, theSpecification, theRoles);
    }

    @Override
    public String toString() {
        return "TopicView[" + theName + ", " + theSpecification + ", " + theRoles + "]";
    }
}
