package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewContext;

import java.util.Objects;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link ScalarValueDependency}. Equality depends on the dependent topic, view and pointer, not on
 * the values read.
 */
@ThreadSafe
final class ScalarValueDependencyImpl implements ScalarValueDependency {

    private final ReferenceSource theDependentTopic;
    private final TopicViewContext theViewContext;
    private final JSONPointer thePointer;

    @GuardedBy("this")
    private IBytes thePreviousValue;
    @GuardedBy("this")
    private CborScalar theScalarValue;

    /**
     * Constructor.
     *
     * @param dependentTopic the topic whose evaluation used the scalar
     * @param viewContext the context of the view
     * @param previousValue the value read, or {@code null}
     * @param pointer the pointer to the scalar
     * @param scalarValue the scalar read, or {@code null}
     */
    ScalarValueDependencyImpl(
        ReferenceSource dependentTopic,
        TopicViewContext viewContext,
        IBytes previousValue,
        JSONPointer pointer,
        CborScalar scalarValue) {
        theDependentTopic = dependentTopic;
        theViewContext = viewContext;
        thePreviousValue = previousValue;
        thePointer = pointer;
        theScalarValue = scalarValue;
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
    public synchronized IBytes getPreviousValue() {
        return thePreviousValue;
    }

    @Override
    public synchronized CborScalar getScalarValue() {
        return theScalarValue;
    }

    @Override
    public synchronized void modify(IBytes value, CborScalar scalarValue) {
        thePreviousValue = value;
        theScalarValue = scalarValue;
    }

    @Override
    public ScalarPathDependency asPathDependency() {
        return new ScalarPathDependencyImpl(theDependentTopic, theViewContext, thePointer);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScalarValueDependencyImpl)) {
            return false;
        }
        final ScalarValueDependencyImpl other = (ScalarValueDependencyImpl) obj;
        return theDependentTopic == other.theDependentTopic &&
            theViewContext == other.theViewContext &&
            thePointer.equals(other.thePointer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(theDependentTopic), System.identityHashCode(theViewContext), thePointer);
    }
}
