/*
 * Records that a topic's evaluation against a view needs a scalar, found by a JSON pointer, at a
 * path where there is no topic yet. When a topic appears there, asValueDependency turns this into
 * a dependency on that topic. Equality and hashing use the identity of the topic and view context,
 * and the value of the pointer.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewContext;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ScalarPathDependency}.
 */
@Immutable
final class ScalarPathDependencyImpl implements ScalarPathDependency {

    private final ReferenceSource theDependentTopic;
    private final TopicViewContext theViewContext;
    private final JSONPointer thePointer;

    /**
     * Constructor.
     *
     * @param dependentTopic the topic whose evaluation needs the scalar
     * @param viewContext the context of the view
     * @param pointer the pointer to the scalar
     */
    ScalarPathDependencyImpl(ReferenceSource dependentTopic, TopicViewContext viewContext, JSONPointer pointer) {
        theDependentTopic = dependentTopic;
        theViewContext = viewContext;
        thePointer = pointer;
    }

    @Override
    public ReferenceSource getDependentTopic() {
        return theDependentTopic;
    }

    @Override
    public TopicViewContext getViewContext() {
        return theViewContext;
    }

    @Override
    public JSONPointer getPointer() {
        return thePointer;
    }

    @Override
    public ScalarValueDependency asValueDependency() {
        // Nothing has been read from the new topic yet, so the previous value and the scalar are
        // both null.
        return new ScalarValueDependencyImpl(theDependentTopic, theViewContext, null, thePointer, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScalarPathDependencyImpl)) {
            return false;
        }
        final ScalarPathDependencyImpl other = (ScalarPathDependencyImpl) obj;
        // The topic and context are compared by identity, so only the same objects match.
        return theDependentTopic == other.theDependentTopic &&
            theViewContext == other.theViewContext &&
            thePointer.equals(other.thePointer);
    }

    @Override
    public int hashCode() {
        // identityHashCode keeps the hash consistent with the identity comparison in equals.
        return Objects.hash(System.identityHashCode(theDependentTopic), System.identityHashCode(theViewContext), thePointer);
    }
}
